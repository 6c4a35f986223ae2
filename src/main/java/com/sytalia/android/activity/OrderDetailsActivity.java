/*
 * Shows one order passed in through the launching intent and, while the order is active, lets the
 * user change item counts, delete items or the whole order, fill in delivery data and send it.
 * onCreate reads the order, the time intervals and the address history from the intent, then
 * updateInterface rebuilds every section of the screen from the order object and those shared
 * fields. Each server action posts to an endpoint, updates the order or the views only when the
 * response reports success, and sets orderChanged, which onBackPressed turns into RESULT_OK for
 * the caller. loadOrder and checkOrder fetch fresh details, replace order, timeIntervals and
 * addressHistory, then rerun updateInterface and rebuild the options menu.
 */
package com.sytalia.android.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.adapter.AddressHistorySpinnerAdapter;
import com.sytalia.android.adapter.TimeIntervalsSpinnerAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.Order;
import com.sytalia.android.object.TimeInterval;
import com.sytalia.android.object.User;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderDetailsActivity extends BaseActivity {

    /**
     * Log tag passed to every mzLog call in this activity.
     */
    private static String TAG = "ORDER_DETAILS_ACTIVITY";

    /**
     * Full-screen loading dialog behind showProgressBar and hideProgressBar; it is only created
     * when onCreate receives an order, so it stays null if the activity finishes early.
     */
    private Dialog dLoader;

    /**
     * Order being shown; it starts as the intent extra and is replaced whole by loadOrder and
     * checkOrder.
     */
    private Order order;
    /**
     * activeOrder is recomputed at the start of every updateInterface and is also read by
     * onCreateOptionsMenu; orderChanged is only ever set to true and decides whether onBackPressed
     * reports RESULT_OK.
     */
    private boolean activeOrder, orderChanged;
    private LinearLayout itemsLayout;
    /**
     * Position 0 always holds a placeholder interval with key "0", so the waiting-time spinner
     * built from this list and the index read in sendOrder stay aligned.
     */
    private ArrayList<TimeInterval> timeIntervals;
    /**
     * Previously used addresses offered in the address spinner; the list is cleared and refilled
     * in place by loadOrder and checkOrder when the response has a profile.
     */
    private ArrayList<String> addressHistory;

    private EditText mPhone, mAddress, mMentions;
    private Spinner mWaitingTime, mAddressHistory;
    private TextView mSendOrder;
    private LinearLayout addressHistoryLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_order_details);

        setPageTitle(getResources().getString(R.string.my_order_details));

        // Without an order the screen has nothing to show, so the activity finishes and none of
        // the views or fields below are initialised.
        order = getIntent().getParcelableExtra("INTENT_EXTRA_ORDER");

        if (order == null) {
            mzLog.d(TAG, "my order is null");
            finish();
        } else {
            if (getIntent().getBooleanExtra("INTENT_EXTRA_FROM_NOTIFICATION", false)) {
                // Opening from a notification counts as a change from the start, so going back
                // always returns RESULT_OK and the caller refreshes.
                orderChanged = true;
            }

            /*
            Loader
             */
            dLoader = new Dialog(this);
            dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dLoader.setContentView(R.layout.loading);
            ((TextView) dLoader.findViewById(R.id.loadingText)).setText(R.string.please_wait);
            // Transparent background plus match-parent size make the loader cover the whole screen
            // while only its own layout is drawn.
            dLoader.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

            /*
            Contact info
             */
            timeIntervals = getIntent().getParcelableArrayListExtra("INTENT_EXTRA_TIME_INTERVALS");

            // Adds the placeholder "unknown waiting time" entry at index 0, the same step
            // loadOrder and checkOrder repeat after parsing a fresh list.
            timeIntervals.add(0, new TimeInterval("0", getString(R.string.waiting_time_unknown)));

            addressHistory = getIntent().getStringArrayListExtra("INTENT_EXTRA_ADDRESS_HISTORY");
            // A missing extra becomes an empty list, so the size checks in updateInterface and the
            // clear calls in the reload handlers never meet null.
            if (addressHistory == null) {
                addressHistory = new ArrayList<String>();
            }
            mzLog.d(TAG, "addressHistory size from intent: "+addressHistory.size());

            mPhone = (EditText) findViewById(R.id.ODUserPhone);
            mAddress = (EditText) findViewById(R.id.ODUserAddress);
            mMentions = (EditText) findViewById(R.id.ODUserMentions);
            mWaitingTime = (Spinner) findViewById(R.id.ODWaitingTime);
            mSendOrder = (TextView) findViewById(R.id.ODSendOrder);
            addressHistoryLayout = (LinearLayout) findViewById(R.id.ODAddressHistoryLayout);
            mAddressHistory = (Spinner) findViewById(R.id.ODAddressHistory);

            // The views above must be looked up first because updateInterface and updateSummary
            // use the field references, for example mSendOrder.
            updateInterface();
        }
    }

    /**
     * Rebuilds every section of the screen from the current order; it runs once from onCreate and
     * again after each reload, so it clears containers before refilling them and reassigns
     * listeners each time.
     */
    public void updateInterface() {

        // Only status id "1" counts as active; every editing control, the order info and the
        // delivery data depend on this flag.
        activeOrder = order.getStatusId().equals("1");

//Restaurant info
        String green = Integer.toHexString(getResources().getColor(R.color.green));
        // Drops the alpha byte of the ARGB color for the HTML font tag, which needs a six-digit
        // hex string, that is an opaque color: for example 0xFF00AA00 becomes "ff00aa00" and then
        // "#00aa00".
        final String greenColorStr = "#" + green.substring(2);

        String restaurantName = getString(R.string.place_name);
        restaurantName += ": <font color='" + greenColorStr + "'><b>" + order.getName() + "</b></font>";

        TextView mRestaurantName = (TextView) findViewById(R.id.ODRestaurantName);
        mRestaurantName.setText(Html.fromHtml(restaurantName));
        mRestaurantName.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent(OrderDetailsActivity.this, CompanyActivity.class);
                i.putExtra("INTENT_EXTRA_CHECK_ORDER", true);
                i.putExtra("INTENT_EXTRA_COMPANY_ID", order.getCompanyId());
                i.putExtra("INTENT_EXTRA_COMPANY_NAME", order.getName());
                // Request code REQUEST_CHECK_ORDER is matched in onActivityResult, which then calls checkOrder to
                // see whether the order is still active.
                startActivityForResult(i, Extras.REQUEST_CHECK_ORDER);
            }
        });

//Order status
        TextView mOrderStatus = (TextView) findViewById(R.id.ODOrderStatus);
        // Active orders show no status line; any other status is shown as HTML in the color
        // supplied by the order.
        if (order.getStatusId().equals("1")) {
            mOrderStatus.setVisibility(View.GONE);
        } else {
            mOrderStatus.setVisibility(View.VISIBLE);
            String orderStatusStr = getString(R.string.order_status);
            mOrderStatus.setText(Html.fromHtml(orderStatusStr + ": <font color='" + order.getStatusColor() + "'><b>" + order.getStatusMessage() + "</b></font>"));
        }

//Action result (status id = 3 => estimated time / status id = 4 => rejected reason)
        TextView mActionResult = (TextView) findViewById(R.id.ODActionResult);
        // The result line is shown only for status "3" with an estimated time or status "4" with
        // a reject reason; otherwise it is hidden, so a refresh leaves no stale line.
        mActionResult.setVisibility(View.GONE);
        if (order.getStatusId().equals("3")) {
            if (!Utils.isEmpty(order.getEstimatedTime())) {
                mActionResult.setText(Html.fromHtml(order.getEstimatedTime()));
                mActionResult.setVisibility(View.VISIBLE);
            }
        } else if (order.getStatusId().equals("4")) {
            if (!Utils.isEmpty(order.getRejectReason())) {
                mActionResult.setText(Html.fromHtml(order.getRejectReason()));
                mActionResult.setVisibility(View.VISIBLE);
            }
        }

//Order items
        itemsLayout = (LinearLayout) findViewById(R.id.ODItems);
        // Removing the old rows keeps repeated calls from updateInterface from duplicating the
        // item list.
        itemsLayout.removeAllViews();

        JSONArray orderItems = order.getItems();
        int itemsNr = orderItems.length();
        if (itemsNr > 0) {
            for (int i = 0; i < itemsNr; i++) {
                try {
                    // A JSONException on any field skips only that item: the row is never added
                    // and the loop goes on with the next one.
                    JSONObject item = orderItems.getJSONObject(i);

                    final LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.order_item, itemsLayout, false);

                    final String itemId = item.getString("id");
                    String itemName = item.getString("name");

                    TextView mItemName = (TextView) itemLayout.findViewById(R.id.orderItemName);
                    if (!Utils.isEmpty(itemName)) {
                        mItemName.setText(itemName);
                    } else {
                        mItemName.setVisibility(View.GONE);
                    }

                    TextView mItemDetails = (TextView) itemLayout.findViewById(R.id.orderItemDetails);
                    String details = item.getString("details");
                    // Shows each detail on its own line, for example "Large, Extra cheese" becomes
                    // "Large" and "Extra cheese".
                    details = details.replace(", ", "\n");
                    mItemDetails.setText(details);

                    // The count text set here is what decreaseItemsNumber and increaseItemsNumber
                    // parse later, so it must stay a plain integer.
                    String number = item.getString("buc");
                    final TextView mItemNumber = (TextView) itemLayout.findViewById(R.id.orderItemNumber);
                    mItemNumber.setText(number);

                    ImageView mItemMinus = (ImageView) itemLayout.findViewById(R.id.orderItemMinus);
                    ImageView mItemPlus = (ImageView) itemLayout.findViewById(R.id.orderItemPlus);
                    ImageView mItemDelete = (ImageView) itemLayout.findViewById(R.id.orderItemDelete);
                    // Active orders get minus, plus and delete controls that act on this row;
                    // inactive ones switch to a read-only layout showing for example "2 x" and the
                    // price.
                    if (activeOrder) {
                        mItemMinus.setVisibility(View.VISIBLE);
                        mItemMinus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                decreaseItemsNumber(itemId, mItemNumber, itemLayout);
                            }
                        });
                        mItemPlus.setVisibility(View.VISIBLE);
                        mItemPlus.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                increaseItemsNumber(itemId, mItemNumber, itemLayout);
                            }
                        });
                        mItemDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Runnable deleteMenuItem = new Runnable() {
                                    public void run() {
                                        // Setting the count to "0" makes changeItemsNumber remove
                                        // the row once the server confirms it.
                                        changeItemsNumber(itemId, "0", mItemNumber, itemLayout);
                                    }
                                };
                                Dialog dialog = DialogUtils.buildCustomDialog(
                                        OrderDetailsActivity.this,
                                        getString(R.string.delete_menu_item_title),
                                        getString(R.string.delete_menu_item_text),
                                        getString(R.string.button_yes),
                                        getString(R.string.button_no),
                                        deleteMenuItem);
                                dialog.show();
                            }
                        });
                        TextView mItemPrice = (TextView) itemLayout.findViewById(R.id.orderItemPrice);
                        mItemPrice.setText(item.getString("price"));
                    } else {
                        itemLayout.findViewById(R.id.orderItemActiveLayout).setVisibility(View.GONE);
                        itemLayout.findViewById(R.id.orderItemInactiveLayout).setVisibility(View.VISIBLE);

                        TextView inactiveOrderItemNumber = (TextView) itemLayout.findViewById(R.id.inactiveOrderItemNumber);
                        inactiveOrderItemNumber.setText(number + " x");

                        TextView inactiveOrderItemPrice = (TextView) itemLayout.findViewById(R.id.inactiveOrderItemPrice);
                        inactiveOrderItemPrice.setText(item.getString("price"));
                    }

                    itemsLayout.addView(itemLayout);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

//Summary
        updateSummary(order);

//Order info
        LinearLayout mOrderInfo = (LinearLayout) findViewById(R.id.ODInfo);
        if (activeOrder) {
            mOrderInfo.setVisibility(View.VISIBLE);
            TextView mOrderDiscountTitle = (TextView) findViewById(R.id.ODInfoDiscountTitle);
            LinearLayout mOrderDiscount = (LinearLayout) findViewById(R.id.ODInfoDiscount);
            // Cleared first so that a refresh does not append the discount lines a second time.
            mOrderDiscount.removeAllViews();
            JSONArray discountsArr = order.getDiscounts();
            if (discountsArr.length() > 0) {
                mOrderDiscountTitle.setVisibility(View.VISIBLE);
                mOrderDiscount.setVisibility(View.VISIBLE);
                for (int i = 0; i < discountsArr.length(); i++) {
                    try {
                        // each line has the form "<name> - <percentage>"
                        String discountLine = discountsArr.get(i).toString();
                        String[] tmpArr = discountLine.split(" - ");
                        TextView discountItem = (TextView) getLayoutInflater().inflate(R.layout.discount_item, mOrderDiscount, false);
                        // A line such as "Lunch - 10%" splits into "Lunch" and "10%" and is shown
                        // as " - Lunch - " followed by "10%" and the discount string in green; a
                        // line without " - " throws an index error that the JSONException catch
                        // does not handle.
                        discountItem.setText(Html.fromHtml(" - " + tmpArr[0] + " - <font color='" + greenColorStr + "'>" + tmpArr[1] + " " + getString(R.string.discount) + "</font>"));
                        mOrderDiscount.addView(discountItem);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mOrderDiscountTitle.setVisibility(View.GONE);
                mOrderDiscount.setVisibility(View.GONE);
            }

            final TextView mShareLink = (TextView) findViewById(R.id.ODShareLink);
            mShareLink.setText(order.getShareLink());
            mShareLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("text/plain");
                    // With this flag the app that receives the share is cleared from the task when
                    // the task is reset, instead of staying on top of this app.
                    share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_link_title));
                    share.putExtra(Intent.EXTRA_TEXT, mShareLink.getText());
                    startActivity(Intent.createChooser(share, "Share link!"));
                }
            });
        } else {
            mOrderInfo.setVisibility(View.GONE);
        }

//Delivery data
        User u = ((MyApp) getApplication()).getCurrentUser();
        LinearLayout mOrderDeliveryData = (LinearLayout) findViewById(R.id.ODDeliveryData);
        if (activeOrder) {
            mOrderDeliveryData.setVisibility(View.VISIBLE);
            TextView mUserName = (TextView) findViewById(R.id.ODUserName);
            mUserName.setText(u.getName());
            if (!Utils.isEmpty(u.getPhone())) {
                mPhone.setText(u.getPhone());
            }
            if (!Utils.isEmpty(u.getAddress())) {
                mAddress.setText(u.getAddress());
            }

            // A new adapter over the current timeIntervals list, so after a reload the spinner
            // positions match the list sendOrder indexes.
            TimeIntervalsSpinnerAdapter dataAdapter = new TimeIntervalsSpinnerAdapter(this, timeIntervals);
            mWaitingTime.setAdapter(dataAdapter);

            // The address spinner appears only when there are at least two stored addresses; one
            // or none hides it.
            if (addressHistory.size() > 1) {
                addressHistoryLayout.setVisibility(View.VISIBLE);
                AddressHistorySpinnerAdapter spinnerAdapter = new AddressHistorySpinnerAdapter(OrderDetailsActivity.this, addressHistory);
                mAddressHistory.setAdapter(spinnerAdapter);
                mAddressHistory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Spinner reports its initial selection too, so the first history entry
                        // can replace the prefilled address unless that entry is empty.
                        String selected = addressHistory.get(i);
                        if (!TextUtils.isEmpty(selected)) {
                            mAddress.setText(selected);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            } else {
                addressHistoryLayout.setVisibility(View.GONE);
            }

            mSendOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendOrder();
                }
            });
        } else {
            mOrderDeliveryData.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the order's summary strings into the summary views and decides whether sending is
     * allowed; it reads mSendOrder, so it needs onCreate to have set that field first.
     */
    public void updateSummary(Order order) {
        TextView mSummaryMenu = (TextView) findViewById(R.id.ODSummaryMenu);
        mSummaryMenu.setText(order.getSummaryMenu());
        TextView mSummaryMenuPrice = (TextView) findViewById(R.id.ODSummaryMenuPrice);
        mSummaryMenuPrice.setText(order.getSummaryMenuPrice());

        TextView mSummaryDiscount = (TextView) findViewById(R.id.ODSummaryDiscount);
        mSummaryDiscount.setText(order.getSummaryDiscount());

        TextView mSummaryPackaging = (TextView) findViewById(R.id.ODSummaryPackaging);
        mSummaryPackaging.setText(order.getSummaryPackaging());
        TextView mSummaryPackagingPrice = (TextView) findViewById(R.id.ODSummaryPackagingPrice);
        mSummaryPackagingPrice.setText(order.getSummaryPackagingPrice());

        LinearLayout mSummaryDeliveryLayout = (LinearLayout) findViewById(R.id.ODSummaryDeliveryLayout);
        // The delivery row is shown only when the order has a delivery summary text.
        if (!TextUtils.isEmpty(order.getSummaryDelivery())) {
            mSummaryDeliveryLayout.setVisibility(View.VISIBLE);
            TextView mSummaryDelivery = (TextView) findViewById(R.id.ODSummaryDelivery);
            mSummaryDelivery.setText(order.getSummaryDelivery());
            TextView mSummaryDeliveryPrice = (TextView) findViewById(R.id.ODSummaryDeliveryPrice);
            mSummaryDeliveryPrice.setText(order.getSummaryDeliveryPrice());
        } else {
            mSummaryDeliveryLayout.setVisibility(View.GONE);
        }

        TextView mSummaryTotal = (TextView) findViewById(R.id.ODSummaryTotal);
        mSummaryTotal.setText(getString(R.string.my_order_total) + " " + order.getSummaryTotalPrice());

        TextView mBelowMinOrderMessage = (TextView) findViewById(R.id.ODBelowMinOrderMessage);
        // An order below the minimum shows the server's message and hides the send button, so
        // sendOrder cannot be started from this screen.
        if (order.isBelowMinOrder()) {
            mBelowMinOrderMessage.setVisibility(View.VISIBLE);
            mBelowMinOrderMessage.setText(order.getBelowMinOrderMessage());

            mSendOrder.setVisibility(View.GONE);
        } else {
            mBelowMinOrderMessage.setVisibility(View.GONE);
            mSendOrder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parses the displayed count and asks for one less, for example "3" becomes "2"; from "1" it
     * sends "0", which removes the row just as the delete button does.
     */
    public void decreaseItemsNumber(String id, TextView itemNumber, LinearLayout itemLayout) {
        int nr = Integer.valueOf(itemNumber.getText().toString());
        nr--;

        mzLog.d(TAG, "decrease - new number: " + nr);
        changeItemsNumber(id, String.valueOf(nr), itemNumber, itemLayout);
    }

    /**
     * Parses the displayed count and asks for one more, for example "2" becomes "3"; the displayed
     * text only changes once the server confirms it.
     */
    public void increaseItemsNumber(String id, TextView itemNumber, LinearLayout itemLayout) {
        int nr = Integer.valueOf(itemNumber.getText().toString());
        nr++;

        mzLog.d(TAG, "increase - new number: " + nr);
        changeItemsNumber(id, String.valueOf(nr), itemNumber, itemLayout);
    }

    /**
     * Posts the new count for one item and changes the screen only on a success response: a
     * positive count updates the number text, "0" removes the row, and the summary fields are
     * replaced from the "sumar" object.
     */
    private void changeItemsNumber(final String id, final String nr, final TextView itemNumber, final LinearLayout itemLayout) {
        showProgressBar();

        RequestParams params = getApp().getDefaultParams();
        params.put("id", id);
        params.put("nr", nr);

        String url = "https://api.food-orders.example/order/changeitemsnr";
        mzLog.d(TAG, "changeItemsNumber url: " + url + "?" + params.toString());
        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        orderChanged = true;

                        // Same check the callers rely on: any count of zero or below means the row
                        // is removed rather than updated.
                        if (Integer.valueOf(nr) > 0) {
                            itemNumber.setText(nr);
                        } else {
                            itemsLayout.removeView(itemLayout);
                        }

                        JSONObject summaryObj = json.getJSONObject("sumar");
                        order.setSummaryMenu(summaryObj.getString("sumar_meniuri"));
                        order.setSummaryMenuPrice(summaryObj.getString("sumar_meniuri_price"));
                        order.setSummaryDiscount(summaryObj.getString("sumar_discount"));
                        order.setSummaryPackaging(summaryObj.getString("sumar_ambalaj"));
                        order.setSummaryPackagingPrice(summaryObj.getString("sumar_ambalaj_price"));
                        order.setSummaryTotalPrice(summaryObj.getString("sumar_total_price"));
                        // The server sends the below-minimum flag as a string, and only "1" counts
                        // as true.
                        order.setBelowMinOrder(summaryObj.getString("below_minorder").equals("1"));
                        order.setBelowMinOrderMessage(summaryObj.getString("below_minorder_msg"));

                        updateSummary(order);
                    }
                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                // Runs after the try block, so the loader is dismissed even when parsing the
                // response throws.
                hideProgressBar();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                mzLog.d(TAG, "onFailure [changeItemsNumber]");
                hideProgressBar();
            }
        });
    }

    /**
     * Posts the delivery data typed by the user together with the chosen waiting time; a success
     * response leads to a full reload through loadOrder, either straight away or after the user
     * closes the success dialog.
     */
    private void sendOrder() {
        showProgressBar();

        RequestParams params = getApp().getDefaultParams();
        params.put("id", order.getId());
        params.put("phone", mPhone.getText().toString());
        params.put("address", mAddress.getText().toString());
        params.put("mentiuni", mMentions.getText().toString());
        // The spinner position indexes timeIntervals directly; position 0 is the placeholder, so
        // leaving the spinner untouched sends key "0".
        params.put("max_pending", timeIntervals.get(mWaitingTime.getSelectedItemPosition()).getKey());

        String url = "https://api.food-orders.example/order/sendorder";
        mzLog.d(TAG, "sendOrder url: " + url + "?" + params.toString());
        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        orderChanged = true;

                        Runnable refresh = new Runnable() {
                            public void run() {
                                loadOrder();
                            }
                        };
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildSuccessDialog(
                                    OrderDetailsActivity.this,
                                    message,
                                    refresh).show();
                        } else {
                            // With no message to show, the reload runs at once instead of waiting
                            // for a dialog.
                            refresh.run();
                        }
                    } else {
                        String message = json.getString("message");
                        // A failure response with an empty message shows nothing, and the loader
                        // is still dismissed below.
                        if (!Utils.isEmpty(message)) {
                            Dialog dialog = DialogUtils.buildErrorDialog(OrderDetailsActivity.this, message);
                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                mzLog.d(TAG, "onFailure [sendOrder]");
                hideProgressBar();
            }
        });
    }

    /**
     * Menu items are only ever made visible here, never hidden; supportInvalidateOptionsMenu after
     * a reload reinflates the menu so it matches the new status.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.order, menu);//inflate menu

        if (activeOrder) {
            menu.findItem(R.id.action_delete_order).setVisible(true);
        }
        // The refresh action is offered for every status except "7".
        if (!order.getStatusId().equals("7")) {
            menu.findItem(R.id.action_refresh_order).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_delete_order:
                mzLog.d(TAG, "delete order");
                // The deletion runs only after the user confirms in the yes/no dialog.
                Runnable deleteOrder = new Runnable() {
                    public void run() {
                        deleteOrder();
                    }
                };
                Dialog dialog = DialogUtils.buildCustomDialog(
                        OrderDetailsActivity.this,
                        getString(R.string.delete_order_title),
                        getString(R.string.delete_order_text),
                        getString(R.string.button_yes),
                        getString(R.string.button_no),
                        deleteOrder);
                dialog.show();
                break;
            case R.id.action_refresh_order:
                loadOrder();
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        mzLog.d(TAG, "onBackPressed");
        // When anything changed, the result is set to RESULT_OK on this activity or, when it is
        // embedded, on its parent, so the caller knows to refresh; otherwise the default back
        // handling applies.
        if (orderChanged) {
            Intent i = new Intent();
            if (getParent() == null) {
                setResult(RESULT_OK, i);
            } else {
                getParent().setResult(RESULT_OK, i);
            }

            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Deletes the whole order on the server and, once the response reports success, leaves the
     * screen through onBackPressed with orderChanged set, so the caller receives RESULT_OK.
     */
    private void deleteOrder() {
        showProgressBar();

        RequestParams params = getApp().getDefaultParams();
        params.put("id", order.getId());

        String url = "https://api.food-orders.example/order/deleteorder";
        mzLog.d(TAG, "deleteOrder url: " + url + "?" + params.toString());
        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        orderChanged = true;

                        onBackPressed();
                    }
                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                mzLog.d(TAG, "onFailure [deleteOrder]");
                hideProgressBar();
            }
        });
    }

    /**
     * Fetches the order details again with the loader shown, replaces order, timeIntervals and,
     * when a profile is present, addressHistory, then rebuilds the screen and the menu.
     */
    private void loadOrder() {
        showProgressBar();

        RequestParams params = getApp().getDefaultParams();
        params.put("id", order.getId());

        String url = "https://api.food-orders.example/order/orderdetails";
        mzLog.d(TAG, "loadOrder url: " + url + "?" + params.toString());
        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        JSONObject details = json.getJSONObject("details");

                        timeIntervals = Utils.parseTimeIntervals(details.getJSONArray("timeintervals"));
                        // A freshly parsed list has no placeholder, so it is inserted again to
                        // keep index 0 meaning "unknown waiting time".
                        timeIntervals.add(0, new TimeInterval("0", getString(R.string.waiting_time_unknown)));

                        order = new Order().fromJSON(details.getJSONObject("order"));

                        // Without a profile in the response the old address history stays as it
                        // was.
                        if (details.has("profile")) {
                            addressHistory.clear();

                            JSONArray addressHistoryArr = details.getJSONObject("profile").getJSONArray("address_history");
                            if (addressHistoryArr.length() > 0) {
                                for (int i = 0; i < addressHistoryArr.length(); i++) {
                                    addressHistory.add(addressHistoryArr.get(i).toString());
                                }
                            }
                        }

                        updateInterface();

                        // Needed because activeOrder and the status may have changed, which
                        // decides the delete and refresh items in onCreateOptionsMenu.
                        supportInvalidateOptionsMenu();
                    } else {
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            Dialog dialog = DialogUtils.buildErrorDialog(OrderDetailsActivity.this, message);
                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                mzLog.d(TAG, "onFailure [loadOrder]");
                hideProgressBar();
            }
        });
    }

    /**
     * Silent variant of loadOrder used after returning from CompanyActivity: no loader is shown, a
     * still-active order is refreshed in place, and any other status or a failure response takes
     * the user back.
     */
    private void checkOrder() {
        RequestParams params = getApp().getDefaultParams();
        params.put("id", order.getId());

        String url = "https://api.food-orders.example/order/orderdetails";
        mzLog.d(TAG, "checkOrder url: " + url + "?" + params.toString());
        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        // The order is replaced before the status check, so the check below tests
                        // the fresh status.
                        order = new Order().fromJSON(json.getJSONObject("details").getJSONObject("order"));

                        mzLog.d(TAG, "order status: " + order.getStatusId());
                        if (order.getStatusId().equals("1")) {
                            mzLog.d(TAG, "order still active, refresh");
                            JSONObject details = json.getJSONObject("details");

                            timeIntervals = Utils.parseTimeIntervals(details.getJSONArray("timeintervals"));
                            timeIntervals.add(0, new TimeInterval("0", getString(R.string.waiting_time_unknown)));

                            if (details.has("profile")) {
                                addressHistory.clear();

                                JSONArray addressHistoryArr = details.getJSONObject("profile").getJSONArray("address_history");
                                if (addressHistoryArr.length() > 0) {
                                    for (int i = 0; i < addressHistoryArr.length(); i++) {
                                        addressHistory.add(addressHistoryArr.get(i).toString());
                                    }
                                }
                            }

                            updateInterface();

                            supportInvalidateOptionsMenu();
                        } else {
                            mzLog.d(TAG, "order not active");
                            // The order left status "1" while the user was away, so it counts as
                            // changed and this screen is closed with RESULT_OK for the caller.
                            orderChanged = true;
                            onBackPressed();
                        }
                    } else {
                        Runnable goBack = new Runnable() {
                            public void run() {
                                onBackPressed();
                            }
                        };
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            // The user goes back only when dismissing the error dialog; a failure
                            // response with an empty message leaves the screen open.
                            Dialog dialog = DialogUtils.buildErrorDialog(OrderDetailsActivity.this, message, goBack);
                            dialog.show();
                        }
                    }
                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] responseBody, Throwable throwable) {
                mzLog.d(TAG, "onFailure [checkOrder]");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mzLog.d(TAG, "Result code: " + resultCode);
        // Only RESULT_OK results are handled, and only for request code REQUEST_CHECK_ORDER set by the
        // restaurant-name click.
        if (resultCode == RESULT_OK) {
            mzLog.d(TAG, "Request code: " + requestCode);

            switch (requestCode) {

                case Extras.REQUEST_CHECK_ORDER:
                    mzLog.d(TAG, "request check order :)");
                    // With no order there is nothing to check, so the screen is left instead.
                    if (order != null) {
                        checkOrder();
                    } else {
                        onBackPressed();
                    }
                    break;

                default:
                    break;
            }
        }
    }

    private void showProgressBar() {
        // The null check covers calls made when dLoader was never created.
        if (dLoader != null) {
            dLoader.show();
        }
    }

    private void hideProgressBar() {
        // Checking isShowing makes extra calls harmless, for example when several handlers finish
        // one after another.
        if (dLoader != null && dLoader.isShowing()) {
            dLoader.dismiss();
        }
    }
}
