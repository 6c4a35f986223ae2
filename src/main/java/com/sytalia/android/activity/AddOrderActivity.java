/*
 * Screen that creates or reopens a pending order, lists its items and price summary, and collects
 * delivery details before submitting it. onCreate picks one of two start-up requests: addOrder
 * posts a new item when nothing is saved yet, and loadOrder fetches an existing order by id. Both
 * parse the same "details" shape and pass the resulting Order and address history to
 * updateInterface, which reveals the hidden main layout and wires every button. Quantity changes
 * go through changeItemsNumber, which patches the shared order's summary fields and redraws only
 * the summary. The order field, the timeIntervals list and the loading dialog are shared by all
 * callbacks, so sendOrder, deleteOrder and checkOrder rely on an earlier successful load having
 * set order.
 */
package com.sytalia.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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

public class AddOrderActivity extends BaseActivity {

    private static String TAG = "ADD_ORDER_ACTIVITY";


    /**
     * Switches the screen between an editable order and a read-only one; when true the quantity
     * buttons, discount and share block, delivery form, send button and delete menu item are
     * shown, otherwise they are hidden. Nothing in this class assigns it after construction.
     */
    private boolean activeOrder = true;

    private MyApp myApp;

    /**
     * Kept GONE from onCreate until updateInterface runs, so a failed or rejected start-up request
     * leaves the screen without order content.
     */
    private LinearLayout mainLayout;
    private LinearLayout itemsLayout;


    /**
     * Read from the start intent; only addOrder sends it. updateInterface uses the company id from
     * the loaded order instead.
     */
    private String companyId;
    private String orderId;
    /**
     * details, price and type are filled only on the new-order path and are posted unchanged by
     * addOrder.
     */
    private String details;
    private String price;
    private String type;

    /**
     * Null until addOrder, loadOrder or checkOrder gets a successful response; sendOrder,
     * deleteOrder and checkOrder read its id, and changeItemsNumber overwrites its summary fields
     * in place.
     */
    private Order order;
    private LinearLayout addressHistoryLayout;
    private EditText mAddress;
    private EditText mMentions;
    private EditText mPhone;
    private Spinner mAddressHistory;
    private Dialog dLoader;
    private Spinner mWaitingTime;
    private TextView mSendOrder;
    /**
     * Index 0 is always the "unknown waiting time" entry inserted after parsing, so spinner
     * positions line up with list indexes when sendOrder reads the choice.
     */
    private ArrayList<TimeInterval> timeIntervals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_order_details);

        setPageTitle(getResources().getString(R.string.add_order_activity));

        myApp = (MyApp) getApplication();

        mainLayout = (LinearLayout) findViewById(R.id.ODMainLayout);
        // Hidden until a response fills in the order, so the user never sees empty placeholders.
        mainLayout.setVisibility(View.GONE);
        addressHistoryLayout = (LinearLayout) findViewById(R.id.ODAddressHistoryLayout);

        mPhone = (EditText) findViewById(R.id.ODUserPhone);
        mAddress = (EditText) findViewById(R.id.ODUserAddress);
        mMentions = (EditText) findViewById(R.id.ODUserMentions);
        mWaitingTime = (Spinner) findViewById(R.id.ODWaitingTime);
        mAddressHistory = (Spinner) findViewById(R.id.ODAddressHistory);
        mSendOrder = (TextView) findViewById(R.id.ODSendOrder);

        timeIntervals = new ArrayList<>();

        // Full-screen, untitled dialog with a transparent background, used as the blocking loader
        // by the item, send and delete requests; the two start-up requests do not show it.
        dLoader = new Dialog(this);
        dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dLoader.setContentView(R.layout.loading);
        ((TextView) dLoader.findViewById(R.id.loadingText)).setText(R.string.please_wait);
        dLoader.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        companyId = getIntent().getStringExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID");
        // The "already saved" flag decides the start-up request: true reloads the order by its id,
        // false (also the default when the extra is absent) creates it from the details, price and
        // type extras.
        if (getIntent().getBooleanExtra("INTENT_EXTRA_ADD_ORDER_ALREADY_SAVED", false)) {
            orderId = getIntent().getStringExtra("INTENT_EXTRA_ADD_ORDER_ID");
            mzLog.d(TAG, "order already saved, orderId: " + orderId);

            // load order details
            loadOrder();
        }
        else {
            details = getIntent().getStringExtra("INTENT_EXTRA_ADD_ORDER_DETAILS");
            price = getIntent().getStringExtra("INTENT_EXTRA_ADD_ORDER_PRICE");
            type = getIntent().getStringExtra("INTENT_EXTRA_ADD_ORDER_TYPE");

            mzLog.d(TAG, "companyId: " + companyId + ", details: " + details + ", price: " + price + ", type: " + type);

            addOrder();
        }
    }

    private void addOrder() {
        // Every request starts from the application's default parameters, and the
        // endpoint-specific keys are added on top.
        RequestParams params = getApp().getDefaultParams();
        params.put("idcmp", companyId);
        params.put("details", details);
        params.put("price", price);
        params.put("order_type", type);

        String url = "https://api.orders-app.example/order/additem";
        mzLog.d(TAG, "addOrder url: " + url + "?" + params.toString());

        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset before parsing it as JSON.
                String response = new String(responseBody);
                mzLog.d(TAG, response);


                try {
                    JSONObject json = new JSONObject(response);
                    // On success the "details" object must contain "timeintervals" and "order";
                    // "profile" is optional. A missing required key throws and ends up in the
                    // catch below, which only logs it, so the screen stays hidden.
                    if (Utils.isSuccess(json)) {
                        JSONObject details = json.getJSONObject("details");
                        timeIntervals = Utils.parseTimeIntervals(details.getJSONArray("timeintervals"));
                        // Prepends the "unknown" choice with key "0"; e.g. two parsed intervals
                        // become three spinner entries, and position 0 sends "0" as max_pending.
                        timeIntervals.add(0, new TimeInterval("0", getString(R.string.waiting_time_unknown)));

                        // update order info
                        order = new Order().fromJSON(details.getJSONObject("order"));

                        ArrayList<String> addressHistory = new ArrayList<>();
                        // Address history is read only when a profile is present; each array
                        // element is turned into a string with toString, and an absent profile
                        // leaves the list empty, which hides the history spinner.
                        if (details.has("profile")) {
                            JSONArray addresses = details.getJSONObject("profile").getJSONArray("address_history");
                            if (addresses.length() > 0) {
                                for (int i = 0; i < addresses.length(); i++) {
                                    addressHistory.add(addresses.get(i).toString());
                                }
                            }
                        }
                        updateInterface(order, addressHistory);
                    }
                    else {
                        // On a rejected request the error dialog gets a callback that leaves the
                        // screen; when the message is empty no dialog is shown and the user stays
                        // on the hidden screen.
                        Runnable goBack = new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        };

                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(AddOrderActivity.this, message, goBack).show();
                        }
                    }
                }
                catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [addOrder]");
            }
        });
    }

    /**
     * Reopens an order that is already saved; the response is handled exactly like addOrder's, but
     * the time intervals are read before the order object.
     */
    private void loadOrder() {
        RequestParams params = getApp().getDefaultParams();
        params.put("id", orderId);

        String url = "https://api.orders-app.example/order/orderdetails";
        mzLog.d(TAG, "loadOrder url: " + url + "?" + params.toString());

        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);


                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        // Parsed and given its "unknown" entry before anything else is read, so a
                        // later parse error still leaves timeIntervals replaced.
                        timeIntervals = Utils.parseTimeIntervals(json.getJSONObject("details").getJSONArray("timeintervals"));
                        timeIntervals.add(0, new TimeInterval("0", getString(R.string.waiting_time_unknown)));

                        JSONObject details = json.getJSONObject("details");

                        // update order info
                        order = new Order().fromJSON(details.getJSONObject("order"));

                        ArrayList<String> addressHistory = new ArrayList<>();
                        if (details.has("profile")) {
                            JSONArray addresses = details.getJSONObject("profile").getJSONArray("address_history");
                            if (addresses.length() > 0) {
                                for (int i = 0; i < addresses.length(); i++) {
                                    addressHistory.add(addresses.get(i).toString());
                                }
                            }
                        }
                        updateInterface(order, addressHistory);
                    }
                    else {
                        Runnable goBack = new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        };

                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(AddOrderActivity.this, message, goBack).show();
                        }
                    }
                }
                catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [loadOrder]");
            }
        });
    }

    @SuppressLint("SetTextI18n")
    public void updateSummary(Order order) {
		TextView mSummaryMenu = (TextView) findViewById(R.id.ODSummaryMenu);
		mSummaryMenu.setText(order.getSummaryMenu());
		TextView mSummaryMenuPrice = (TextView) findViewById(R.id.ODSummaryMenuPrice);
		mSummaryMenuPrice.setText(order.getSummaryMenuPrice());
		
		TextView mSummaryDiscount = (TextView) findViewById(R.id.ODSummaryDiscount);
        mSummaryDiscount.setText(order.getSummaryDiscount());

        TextView mPachetAmbalaj = (TextView) findViewById(R.id.ODSummaryPackaging);
        mPachetAmbalaj.setText(order.getSummaryPackaging());
		TextView mPachetAmbalajPrice = (TextView) findViewById(R.id.ODSummaryPackagingPrice);
		mPachetAmbalajPrice.setText(order.getSummaryPackagingPrice());
		
		LinearLayout mSummaryDeliveryLayout = (LinearLayout) findViewById(R.id.ODSummaryDeliveryLayout);
		// The delivery row is shown only when the delivery summary text is non-empty; otherwise
		// its whole layout is collapsed.
		if (!TextUtils.isEmpty(order.getSummaryDelivery())) {
			mSummaryDeliveryLayout.setVisibility(View.VISIBLE);
			
			TextView mSummaryDelivery = (TextView) findViewById(R.id.ODSummaryDelivery);
			mSummaryDelivery.setText(order.getSummaryDelivery());
			TextView mSummaryDeliverPrice = (TextView) findViewById(R.id.ODSummaryDeliveryPrice);
			mSummaryDeliverPrice.setText(order.getSummaryDeliveryPrice());
		}
		else {
			mSummaryDeliveryLayout.setVisibility(View.GONE);
		}
		
		TextView mSummaryTotalPrice = (TextView) findViewById(R.id.ODSummaryTotal);
		// Prefixes the server's total string with the localized "total" label and a space.
		mSummaryTotalPrice.setText(getString(R.string.my_order_total) + " " + order.getSummaryTotalPrice());

        TextView mBelowMinOrderMessage = (TextView) findViewById(R.id.ODBelowMinOrderMessage);
        // An order under the minimum shows the server's explanation and hides the send button, so
        // sendOrder cannot be triggered until a quantity change lifts it over the minimum.
        if (order.isBelowMinOrder()) {
            mBelowMinOrderMessage.setVisibility(View.VISIBLE);
            mBelowMinOrderMessage.setText(order.getBelowMinOrderMessage());

            mSendOrder.setVisibility(View.GONE);
        }
        else {
            mBelowMinOrderMessage.setVisibility(View.GONE);
            mSendOrder.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Builds the whole order screen and wires every listener. It can run more than once
     * (checkOrder calls it again), so it clears the item rows before redrawing them and re-sets
     * adapters and listeners each time.
     */
    public void updateInterface(Order order, ArrayList<String> addressHistory) {
        mainLayout.setVisibility(View.VISIBLE);

        // Converts the ARGB colour into an HTML hex colour by dropping the alpha byte; e.g. an
        // opaque 0xFF4CAF50 gives "ff4caf50", and removing the first two characters leaves
        // "#4caf50".
        String greenColor = Integer.toHexString(ContextCompat.getColor(this, R.color.green));
        String greenColorStr = "#" + greenColor.substring(2);

        // order company name
        String restaurantName = getString(R.string.place_name);
                restaurantName += ": <font color='" + greenColorStr + "'><b>"
                        + order.getName() + "</b></font>";
        TextView mRestaurantName = (TextView) findViewById(R.id.ODRestaurantName);
        mRestaurantName.setText(Html.fromHtml(restaurantName));
        // Local final copies are needed because the click listener captures them; they come from
        // the loaded order, not the companyId field.
        final String companyId = order.getCompanyId();
        final String companyName = order.getName();
        mRestaurantName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddOrderActivity.this, CompanyActivity.class);
                i.putExtra("INTENT_EXTRA_CHECK_ORDER", true);
                i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
                i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
                // Request code REQUEST_CHECK_ORDER is the one onActivityResult checks to re-fetch the order when
                // the company screen returns RESULT_OK.
                startActivityForResult(i, Extras.REQUEST_CHECK_ORDER);
            }
        });

        // order status
        TextView mOrderStatus = (TextView) findViewById(R.id.ODOrderStatus);
        String orderStatusId = order.getStatusId();
        // Status "1" is the same value checkOrder treats as still active; for it the status line
        // is hidden, and every other status is shown with the server's colour and message.
        if (orderStatusId.equals("1")) {
            // hide
            mOrderStatus.setVisibility(View.GONE);
        }
        else {
            // show order status
            mOrderStatus.setVisibility(View.VISIBLE);

            String orderStatusStr = getString(R.string.order_status);
            mOrderStatus.setText(Html.fromHtml(orderStatusStr + ": <font color='" + order.getStatusColor() + "'><b>"
                    + order.getStatusMessage() + "</b></font>"));
        }

        // items
        itemsLayout = (LinearLayout) findViewById(R.id.ODItems);
        // Clears rows from a previous call so repeated refreshes do not duplicate items.
        itemsLayout.removeAllViews();

			JSONArray orderItems = order.getItems();
			int itemsNr = orderItems.length();
			if (itemsNr > 0) {
				for (int i = 0; i < itemsNr; i++) {
					try {
						// A row whose JSON lacks any of the read keys throws, is skipped by the
						// catch below, and the remaining rows are still added.
						JSONObject item = orderItems.getJSONObject(i);

						LinearLayout itemLayout = (LinearLayout) getLayoutInflater()
                                .inflate(R.layout.order_item, itemsLayout, false);

                        final String itemId = item.getString("id");
                        String itemName = item.getString("name");
						TextView mItemName = (TextView) itemLayout.findViewById(R.id.orderItemName);
                        if (!Utils.isEmpty(itemName)) {
                            mItemName.setText(itemName);
                        }
                        else {
                            mItemName.setVisibility(View.GONE);
                        }
						TextView mItemDetails = (TextView) itemLayout.findViewById(R.id.orderItemDetails);
						// Shows each comma-separated detail on its own line; e.g. "rice, salad"
						// becomes "rice" and "salad" on two lines.
						mItemDetails.setText(item.getString("details").replace(", ", "\n"));
						String number = item.getString("buc");
						final TextView mItemNumber = (TextView) itemLayout.findViewById(R.id.orderItemNumber);
                        mItemNumber.setText(number);

                        final ImageView mItemMinus = (ImageView) itemLayout.findViewById(R.id.orderItemMinus);
                        final ImageView mItemPlus = (ImageView) itemLayout.findViewById(R.id.orderItemPlus);
                        ImageView mItemDelete = (ImageView) itemLayout.findViewById(R.id.orderItemDelete);

                        final LinearLayout finalItemLayout = itemLayout;
                        // The minus, plus and delete handlers capture this row's id, count view
                        // and layout, so each change updates or removes only this row.
                        if (activeOrder) {
                            mItemMinus.setVisibility(View.VISIBLE);
                            mItemMinus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mzLog.d(TAG, "clicked on minus");

                                    decreaseItemsNumber(itemId, mItemNumber, finalItemLayout);
                                }
                            });

                            mItemPlus.setVisibility(View.VISIBLE);
                            mItemPlus.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mzLog.d(TAG, "clicked on plus");

                                    increaseItemsNumber(itemId, mItemNumber, finalItemLayout);
                                }
                            });

                            // delete button
                            mItemDelete.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mzLog.d(TAG, "deleting menu item");

                                    // Deleting is the same request as setting the count to "0",
                                    // run only after the user confirms in the dialog; a successful
                                    // response removes the row.
                                    Runnable deleteMenuItem = new Runnable() {
                                        @Override
                                        public void run() {
                                            changeItemsNumber(itemId, "0", mItemNumber, finalItemLayout);
                                        }
                                    };

                                    DialogUtils.buildCustomDialog(AddOrderActivity.this, getString(R.string.delete_menu_item_title),
                                            getString(R.string.delete_menu_item_text), getString(R.string.button_yes),
                                            getString(R.string.button_no), deleteMenuItem)
                                            .show();
                                }
                            });
                        }
                        else {
                            // hide buttons
                            mItemMinus.setVisibility(View.INVISIBLE);
                            // INVISIBLE rather than GONE keeps the space the buttons take, so
                            // read-only rows stay aligned with editable ones.
                            mItemPlus.setVisibility(View.INVISIBLE);
                            mItemDelete.setVisibility(View.INVISIBLE);
                        }

						TextView mItemPrice = (TextView) itemLayout.findViewById(R.id.orderItemPrice);
						mItemPrice.setText(item.getString("price"));

						itemsLayout.addView(itemLayout);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		
		updateSummary(order);
		
		LinearLayout mOrderInfo = (LinearLayout) findViewById(R.id.ODInfo);
		if (activeOrder) {
			mOrderInfo.setVisibility(View.VISIBLE);
			
			TextView mOrderDiscountTitle = (TextView) findViewById(R.id.ODInfoDiscountTitle);
			LinearLayout mOrderDiscount = (LinearLayout) findViewById(R.id.ODInfoDiscount);
			mOrderDiscount.removeAllViews();
			// Each discount line is expected as "name - amount"; e.g. "Menu - 10%" is shown as " -
			// Menu - " followed by "10%" and the localized discount word in green. A line without
			// " - " throws an index exception that this JSONException catch does not handle.
			JSONArray discountsArr = order.getDiscounts();
			if (discountsArr.length() > 0) {
				mOrderDiscountTitle.setVisibility(View.VISIBLE);
				mOrderDiscount.setVisibility(View.VISIBLE);
				
				for (int i = 0; i < discountsArr.length(); i++) {
					try {
						String discountLine = discountsArr.get(i).toString();
							String[] tmpArr = discountLine.split(" - ");

							TextView discountItem = (TextView) getLayoutInflater()
                                    .inflate(R.layout.discount_item, mOrderDiscount, false);
							discountItem.setText(Html.fromHtml(" - " + tmpArr[0] + " - <font color='" + greenColorStr
                                    + "'>" + tmpArr[1] + " " + getString(R.string.discount) + "</font>"));
							mOrderDiscount.addView(discountItem);
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			else {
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
					share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_link_title));
					// Shares the text currently in the link view as plain text, with a localized
					// subject, through the system chooser.
					share.putExtra(Intent.EXTRA_TEXT, mShareLink.getText());

					startActivity(Intent.createChooser(share, "Share link!"));
					
				}
			});
		}
		else {
			mOrderInfo.setVisibility(View.GONE);
		}
		
		// Fields are refilled from the app's stored user on every call, so a refresh after
		// checkOrder replaces typed phone or address text whenever the stored value is non-empty.
		User user = myApp.getCurrentUser();
		
		LinearLayout mOrderDeliveryData = (LinearLayout) findViewById(R.id.ODDeliveryData);
		if (activeOrder) {
			mOrderDeliveryData.setVisibility(View.VISIBLE);
			
			((TextView) findViewById(R.id.ODUserName)).setText(user.getName());
            if (!Utils.isEmpty(user.getPhone())) {
                mPhone.setText(user.getPhone());
            }
            if (!Utils.isEmpty(user.getAddress())) {
                mAddress.setText(user.getAddress());
            }

            // set time intervals for the spinner
            TimeIntervalsSpinnerAdapter timeIntervalAdapter = new TimeIntervalsSpinnerAdapter(this, timeIntervals);
            mWaitingTime.setAdapter(timeIntervalAdapter);

            // The history spinner appears only with at least two saved addresses; with zero or one
            // it is hidden and the address field keeps the profile value.
            if (addressHistory.size() > 1) {
                addressHistoryLayout.setVisibility(View.VISIBLE);

                AddressHistorySpinnerAdapter spinnerAdapter = new AddressHistorySpinnerAdapter(this, addressHistory);
                mAddressHistory.setAdapter(spinnerAdapter);
                mAddressHistory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        String selected = addressHistory.get(i);
                        // Choosing an empty history entry leaves the address field as it is
                        // instead of clearing it.
                        if (!TextUtils.isEmpty(selected)) {
                            mAddress.setText(selected);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });
            }
            else {
                addressHistoryLayout.setVisibility(View.GONE);
            }

            mSendOrder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // send order
                    sendOrder();
                }
            });
		}
		else {
			mOrderDeliveryData.setVisibility(View.GONE);
		}
    }

	/**
	 * Derives the new count from the text shown in the row; e.g. "2" sends "1", and "1" sends "0",
	 * which removes the row like a delete.
	 */
	public void decreaseItemsNumber(String itemId, TextView itemNumber, LinearLayout itemLayout) {
        int newNumber = Integer.valueOf(itemNumber.getText().toString()) - 1;
		mzLog.d(TAG, "decrease - new number: " + newNumber);

        changeItemsNumber(itemId, String.valueOf(newNumber), itemNumber, itemLayout);
	}
	
	/**
	 * Same as decreaseItemsNumber but adds one; e.g. "2" sends "3". The displayed text changes
	 * only after the server confirms.
	 */
	public void increaseItemsNumber(String itemId, TextView itemNumber, LinearLayout itemLayout) {
        int newNumber = Integer.valueOf(itemNumber.getText().toString()) + 1;
		mzLog.d(TAG, "increase - new number: " + newNumber);

        changeItemsNumber(itemId, String.valueOf(newNumber), itemNumber, itemLayout);
	}

    /**
     * Posts the new quantity for one item; on success it updates or removes the row and copies the
     * server's fresh summary into the shared order before redrawing the summary. The delivery
     * fields are not part of this response, so the delivery row keeps its earlier values.
     */
    private void changeItemsNumber(String id, final String nr, final TextView itemNumber, final LinearLayout itemLayout) {
        showProgressBar();

        RequestParams params = getApp().getDefaultParams();
        params.put("id", id);
        params.put("nr", nr);

        String url = "https://api.orders-app.example/order/changeitemsnr";
        mzLog.d(TAG, "changeItemsNumber url: " + url + "?" + params.toString());

        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        // A quantity above zero just updates the counter; zero removes the row
                        // from the items layout.
                        if (Integer.valueOf(nr) > 0) {
                            itemNumber.setText(nr);
                        }
                        else {
                            // remove view
                            itemsLayout.removeView(itemLayout);
                        }

                        // Keys arrive under the server's own names; below_minorder is treated as
                        // true only when it equals "1".
                        JSONObject summaryObj = json.getJSONObject("sumar");
                        order.setSummaryMenu(summaryObj.getString("sumar_meniuri"));
                        order.setSummaryMenuPrice(summaryObj.getString("sumar_meniuri_price"));
                        order.setSummaryDiscount(summaryObj.getString("sumar_discount"));
                        order.setSummaryPackaging(summaryObj.getString("sumar_ambalaj"));
                        order.setSummaryPackagingPrice(summaryObj.getString("sumar_ambalaj_price"));
                        order.setSummaryTotalPrice(summaryObj.getString("sumar_total_price"));
                        order.setBelowMinOrder(summaryObj.getString("below_minorder").equals("1"));
                        order.setBelowMinOrderMessage(summaryObj.getString("below_minorder_msg"));

                        // update summary
                        updateSummary(order);
                    }
                }
                catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                // Called after the try/catch so the loader is dismissed even when the response is
                // rejected or cannot be parsed.
                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [changeItemsNumber]");

                hideProgressBar();
            }
        });
    }
	
	/**
	 * Deletes the loaded order and leaves the screen only on success; rejection or failure just
	 * dismisses the loader.
	 */
	private void deleteOrder() {
        showProgressBar();

        RequestParams params = getApp().getDefaultParams();
        params.put("id", order.getId());

        String url = "https://api.orders-app.example/order/deleteorder";
        mzLog.d(TAG, "deleteOrder url: " + url + "?" + params.toString());

        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        // go back
                        onBackPressed();
                    }
                }
                catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [deleteOrder]");

                hideProgressBar();
            }
        });
	}

    /**
     * Submits the order with the phone, address and notes as typed, plus the key of the chosen
     * waiting time; position 0 sends the "unknown" key "0".
     */
    private void sendOrder() {
        showProgressBar();

        RequestParams params = getApp().getDefaultParams();
        params.put("id", order.getId());
        params.put("phone", mPhone.getText().toString());
        params.put("address", mAddress.getText().toString());
        params.put("mentiuni", mMentions.getText().toString());
        // selected waiting time
        params.put("max_pending", timeIntervals.get(mWaitingTime.getSelectedItemPosition()).getKey());


        String url = "https://api.orders-app.example/order/sendorder";
        mzLog.d(TAG, "sendOrder url: " + url + "?" + params.toString());

        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    // On success the screen closes: after the success dialog when the server sends
                    // a message, or right away when the message is empty.
                    if (Utils.isSuccess(json)) {
                        // back listener
                        Runnable goBack = new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        };

                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildSuccessDialog(AddOrderActivity.this, message, goBack).show();
                        }
                        else {
                            // go back
                            goBack.run();
                        }
                    }
                    else {
                        // show error
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            // Rejection shows an error dialog without a back callback, so the user
                            // stays here and can correct the form.
                            DialogUtils.buildErrorDialog(AddOrderActivity.this, message).show();
                        }
                    }
                }
                catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [sendOrder]");

                hideProgressBar();
            }
        });
    }

    /**
     * Re-fetches the order after returning from the company screen. Status "1" rebuilds the whole
     * interface with fresh intervals and history; any other status leaves the screen, since the
     * order can no longer be edited.
     */
    private void checkOrder() {
        RequestParams params = getApp().getDefaultParams();
        params.put("id", order.getId());

        String url = "https://api.orders-app.example/order/orderdetails";
        mzLog.d(TAG, "checkOrder url: " + url + "?" + params.toString());

        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);
                    if (Utils.isSuccess(json)) {
                        JSONObject details = json.getJSONObject("details");
                        // Replaces the shared order before checking its status, so the new object
                        // is kept even when the screen is about to close.
                        order = new Order().fromJSON(details.getJSONObject("order"));
                        mzLog.d(TAG, "order status: " + order.getStatusId());
                        if (order.getStatusId().equals("1")) {
                            mzLog.d(TAG, "order still active, refresh");

                            timeIntervals = Utils.parseTimeIntervals(json.getJSONObject("details").getJSONArray("timeintervals"));
                            timeIntervals.add(0, new TimeInterval("0", getString(R.string.waiting_time_unknown)));

                            ArrayList<String> addressHistory = new ArrayList<>();
                            if (details.has("profile")) {
                                JSONArray addresses = details.getJSONObject("profile").getJSONArray("address_history");
                                if (addresses.length() > 0) {
                                    for (int i = 0; i < addresses.length(); i++) {
                                        addressHistory.add(addresses.get(i).toString());
                                    }
                                }
                            }
                            updateInterface(order, addressHistory);
                        }
                        else {
                            mzLog.d(TAG, "order not active");
                            onBackPressed();
                        }
                    }
                    else {
                        Runnable goBack = new Runnable() {
                            @Override
                            public void run() {
                                onBackPressed();
                            }
                        };

                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(AddOrderActivity.this, message, goBack).show();
                        }
                    }
                }
                catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [checkOrder]");
            }
        });
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.order, menu);
		
        // The delete item is made visible only for an editable order.
        if (activeOrder) {
            menu.findItem(R.id.action_delete_order).setVisible(true);
        }
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        // Home goes straight to the superclass back handling.
	        case android.R.id.home:
	            // app icon in action bar clicked; go back
	            super.onBackPressed();
	            break;

	        case R.id.action_delete_order:
                // Deletion runs only after the user confirms in the yes/no dialog.
                Runnable deleteOrder = new Runnable() {
                    @Override
                    public void run() {
                        deleteOrder();
                    }
                };

                DialogUtils.buildCustomDialog(this, getString(R.string.delete_order_title), getString(R.string.delete_order_text),
                        getString(R.string.button_yes), getString(R.string.button_no), deleteOrder)
                        .show();
	        	break;

			default:
		        break;
        }

        // Returns true for every item, including ones this switch does not handle.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mzLog.d(TAG, "Result code: " + resultCode);
        // Results other than RESULT_OK are ignored, so cancelling the company screen leaves this
        // screen unchanged.
        if (resultCode == Activity.RESULT_OK) {
            mzLog.d(TAG, "Request code: " + requestCode);
            switch (requestCode) {
                case Extras.REQUEST_CHECK_ORDER:
                    mzLog.d(TAG, "request check order :)");
                    // check order
                    if (order != null) {
                        checkOrder();
                    }
                    else {
                        onBackPressed();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void showProgressBar() {
        if (dLoader != null) {
            dLoader.show();
        }
    }

    private void hideProgressBar() {
        // Checks isShowing so the dismissal only runs while the loader is actually displayed.
        if (dLoader != null && dLoader.isShowing()) {
            dLoader.dismiss();
        }
    }
}
