/*
 * Shows one order to the business that received it and lets staff act on it. onCreate reads the
 * company and order ids from the launching intent, then loadBizOrderDetails posts them to the
 * order-details endpoint. On success it stores the order, the customer profile and the delivery
 * time intervals, and updateInterface fills the layout from them. Depending on the order's status
 * id, the screen offers confirm and reject buttons, a mark-delivered button, or shows the reject
 * reason. confirmOrder, rejectOrder and setDelivered each post the same two ids to their own
 * endpoint while the loading dialog is up, and close the screen with RESULT_OK when the server
 * reports success.
 */
package com.sytalia.android.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.adapter.TimeIntervalsSpinnerAdapter;
import com.sytalia.android.object.TimeInterval;
import com.sytalia.android.object.User;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BizOrderDetailsActivity extends BaseActivity {
    /**
     * Log tag passed to every mzLog call in this activity.
     */
    private static String TAG = "BIZ_ORDER_DETAILS_ACTIVITY";
    /**
     * Both come from intent extras in onCreate, which finishes the activity if either is empty, so
     * every request method runs with both set.
     */
    private String companyId, orderId;
    /**
     * Full-screen transparent loading dialog. It is built only after both ids are found, so it
     * stays null when onCreate finishes early; showProgressBar and hideProgressBar check for that.
     */
    private Dialog dLoader;
    /**
     * The details.order object from the details response; updateInterface reads every order field
     * from it.
     */
    private JSONObject orderObj;
    /**
     * Starts empty and is replaced after a successful load by the parsed intervals plus a
     * placeholder at index 0. List positions must match spinner positions, because confirmOrder
     * indexes this list with the spinner's selected position.
     */
    private ArrayList<TimeInterval> timeIntervals;
    /**
     * Customer profile parsed from details.profile; supplies the name, phone and address rows.
     */
    private User tmpUser;

    private Spinner mEstimatedTime;
    private EditText mRejectReason;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_biz_order_details);

        setPageTitle(this.getResources().getString(R.string.biz_order_details_activity));

        // The company id is checked before the order id is read, so a missing company id ends the
        // screen without looking at the order id.
        companyId = this.getIntent().getStringExtra("INTENT_EXTRA_COMPANY_ID");
        if(Utils.isEmpty(companyId)){
            mzLog.d(TAG, "no companyId");
            finish();
        } else {
            orderId = this.getIntent().getStringExtra("INTENT_EXTRA_ORDER_ID");
            if (Utils.isEmpty(orderId)) {
                mzLog.d(TAG, "no orderId");
                finish();
            } else {
                // The dialog is prepared here but shown only by the action methods; the initial
                // details load runs without it.
                dLoader = new Dialog(this);
                dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dLoader.setContentView(R.layout.loading);
                ((TextView) dLoader.findViewById(R.id.loadingText)).setText(R.string.please_wait);
                dLoader.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                // The spinner and reject field are looked up once here because the listeners and
                // request methods read them later.
                mEstimatedTime = ((Spinner) findViewById(R.id.BODEstimatedTime));
                timeIntervals=new ArrayList<>();
                mRejectReason = ((EditText) findViewById(R.id.BODRejectReason));
                loadBizOrderDetails();
            }
        }
    }

    /**
     * Posts the ids to the order-details endpoint and parses details.order, details.profile and
     * details.timeintervals. A missing key throws inside the try, is logged, and leaves the screen
     * unfilled.
     */
    private void loadBizOrderDetails() {
        // Starts from the app's default request params and adds this order's keys to them.
        RequestParams params = this.getApp().getDefaultParams();
        params.put("idcmp", companyId);
        params.put("id", orderId);
        String url = "https://api.foodorders.example/company-order/orderdetails";
        mzLog.d(TAG, "loadBizOrderDetails url: " + url + "?" + params.toString());

        this.getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Decodes the body with the platform default charset before JSON parsing.
                String response = new String(responseBody);
                mzLog.d(TAG, response);
                try{
                    JSONObject json = new JSONObject(response);

                    orderObj = json.getJSONObject("details").getJSONObject("order");
                    tmpUser = new User().fromJSON(json.getJSONObject("details").getJSONObject("profile"));
                    timeIntervals = Utils.parseTimeIntervals(json.getJSONObject("details").getJSONArray("timeintervals"));
                    // Inserts a prompt entry with key "0" at position 0, so the spinner opens on
                    // the prompt. If the server sends three intervals, the list holds four, and
                    // spinner position 2 maps to the second server interval.
                    timeIntervals.add(0, new TimeInterval("0",  getString(R.string.biz_order_choose_delivery_time)));

                    // updateInterface runs only when both parsed values are non-null; it is called
                    // inside this try, so any non-JSON exception it throws is also caught and
                    // logged here.
                    if(orderObj != null && tmpUser != null){
                        updateInterface();
                    }
                } catch (Exception e){
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request is only logged; no dialog appears and the screen stays
                // unfilled.
                mzLog.d(TAG, "onFailure [loadBizOrderDetails]");
            }
        });
    }

    /**
     * Rebuilds the screen from orderObj and tmpUser. The outer try means a missing summary or
     * status key stops everything after it. The inner try around each item only skips that one
     * item.
     */
    public void updateInterface(){
        LinearLayout itemsLayout = ((LinearLayout) findViewById(R.id.BODItems));
        // Clears earlier rows so a repeated call does not duplicate the item list.
        itemsLayout.removeAllViews();
        JSONObject item;
        String itemName, number;

        try {
            JSONArray orderItems = orderObj.getJSONArray("items");
            int itemsNr = orderItems.length();
            if (itemsNr > 0) {
                for (int i = 0; i < itemsNr; i++) {
                    try {
                        item = orderItems.getJSONObject(i);
                        // Inflated without attaching; the row is added at the end of the
                        // iteration, so an item that throws partway through is never shown
                        // half-filled.
                        LinearLayout itemLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.biz_order_item, itemsLayout, false);

                        itemName = item.getString("name");
                        TextView mItemName = ((TextView) itemLayout.findViewById(R.id.bizOrderItemName));
                        if(!Utils.isEmpty(itemName)){
                            mItemName.setText(itemName);
                        } else {
                            // An empty name hides its view instead of leaving a blank line.
                            mItemName.setVisibility(View.GONE);
                        }
                        ((TextView) itemLayout.findViewById(R.id.bizOrderItemDetails)).setText(item.getString("details").replace(", ", "\n"));

                        // The "buc" value is shown with a suffix, so "2" appears as "2 x".
                        number = item.getString("buc");
                        ((TextView) itemLayout.findViewById(R.id.bizOrderItemNumber)).setText(number + " x");

                        ((TextView) itemLayout.findViewById(R.id.bizOrderItemPrice)).setText(item.getString("price"));

                        itemsLayout.addView(itemLayout);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            ((TextView) findViewById(R.id.BODSummaryMenu)).setText(orderObj.getString("sumar_meniuri"));
            ((TextView) findViewById(R.id.BODSummaryMenuPrice)).setText(orderObj.getString("sumar_meniuri_price"));

            ((TextView) findViewById(R.id.BODSummaryDiscount)).setText(orderObj.getString("sumar_discount"));

            ((TextView) findViewById(R.id.BODSummaryPackaging)).setText(orderObj.getString("sumar_ambalaj"));
            ((TextView) findViewById(R.id.BODSummaryPackagingPrice)).setText(orderObj.getString("sumar_ambalaj_price"));

            // The delivery row is shown only when sumar_transport is non-empty; otherwise the
            // whole layout is hidden, including its price.
            LinearLayout mSummaryDeliveryLayout = ((LinearLayout) findViewById(R.id.BODSummaryDeliveryLayout));
            if (!TextUtils.isEmpty(orderObj.getString("sumar_transport"))) {
                mSummaryDeliveryLayout.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.BODSummaryDelivery)).setText(orderObj.getString("sumar_transport"));
                ((TextView) findViewById(R.id.BODSummaryDeliveryPrice)).setText(orderObj.getString("sumar_transport_price"));
            } else {
                mSummaryDeliveryLayout.setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.BODSummaryTotal)).setText(getString(R.string.my_order_total) + " " + orderObj.getString("sumar_total_price"));

            ((TextView) findViewById(R.id.BODUserName)).setText(tmpUser.getName());
            // Phone and address are set only when non-empty; otherwise their views keep whatever
            // the layout defines.
            if (!Utils.isEmpty(tmpUser.getPhone())) {
                ((TextView) findViewById(R.id.BODUserPhone)).setText(tmpUser.getPhone());
            }
            if (!Utils.isEmpty(tmpUser.getAddress())) {
                ((TextView) findViewById(R.id.BODUserAddress)).setText(tmpUser.getAddress());
            }
            ((TextView) findViewById(R.id.BODUserMentions)).setText(orderObj.getString("mentiuni"));

            // The status id is compared as a string. "2" shows the action panel, "3" shows the
            // estimated time and the delivered button, and "4" shows the reject reason. Any other
            // value shows none of these.
            String statusId = orderObj.getString("status_id");
            mzLog.d(TAG, "statusId: " + statusId);
            if (statusId.equals("2")) {

                // Action panel with the time spinner, the reject reason field, and the confirm and
                // reject buttons.
                findViewById(R.id.BODActions).setVisibility(View.VISIBLE);

                String maxPending = orderObj.getString("max_pending");
                if (!Utils.isEmpty(maxPending)) {
                    TextView mMaxWaiting = ((TextView) findViewById(R.id.BODMaxWaiting));
                    // max_pending is rendered as HTML, and the view is shown only when the text is
                    // non-empty.
                    mMaxWaiting.setText(Html.fromHtml(maxPending));
                    mMaxWaiting.setVisibility(View.VISIBLE);
                }

                // The adapter is built from timeIntervals after parsing, so its positions match
                // the list that confirmOrder reads.
                mEstimatedTime.setAdapter(new TimeIntervalsSpinnerAdapter(this,timeIntervals));

                findViewById(R.id.BODConfirmOrder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mzLog.d(TAG, "confirming order");
                        confirmOrder();
                    }
                });
                findViewById(R.id.BODRejectOrder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mzLog.d(TAG, "rejecting order");
                        rejectOrder();
                    }
                });
            } else {
                // One result view is shared by statuses "3" and "4"; it stays in its layout state
                // when the matching text is empty.
                TextView mActionResult = ((TextView) findViewById(R.id.BODActionResult));
                if (statusId.equals("3")) {
                    String estimatedTime = orderObj.getString("estimated_time");
                    if (!Utils.isEmpty(estimatedTime)) {
                        mActionResult.setText(Html.fromHtml(estimatedTime));
                        mActionResult.setVisibility(View.VISIBLE);
                    }

                    // The mark-delivered button is revealed and wired only for status "3".
                    TextView mSetDelivered = ((TextView) findViewById(R.id.BODSetDelivered));
                    mSetDelivered.setVisibility(View.VISIBLE);
                    mSetDelivered.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mzLog.d(TAG, "setting order as delivered");
                            setDelivered();
                        }
                    });
                } else if (statusId.equals("4")) {
                    String rejectReason = orderObj.getString("reject_reason");
                    if (!Utils.isEmpty(rejectReason)) {
                        mActionResult.setText(Html.fromHtml(rejectReason));
                        mActionResult.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the key of the interval selected in the spinner as "estimated". Leaving the prompt
     * selected sends "0".
     */
    private void confirmOrder() {
        showProgressBar();
        RequestParams params = this.getApp().getDefaultParams();
        params.put("idcmp", companyId);
        params.put("id", orderId);
        params.put("estimated", timeIntervals.get(mEstimatedTime.getSelectedItemPosition()).getKey());
        String url = "https://api.foodorders.example/company-order/confirmorder";
        mzLog.d(TAG, "confirmOrder url: " + url + "?" + params.toString());

        this.getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);
                try {
                    JSONObject json = new JSONObject(response);
                    // Utils.isSuccess decides the outcome. On success the screen closes, either
                    // after the success dialog is dismissed through goBack or at once when there
                    // is no message.
                    if (Utils.isSuccess(json)) {

                        Runnable goBack=new Runnable() {
                            @Override
                            public void run() {
                                finishThisActivity();
                            }
                        };

                        // A response without a "message" key throws here; the catch logs it and
                        // the activity stays open with no dialog.
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildSuccessDialog(BizOrderDetailsActivity.this, message, goBack).show();
                        } else {
                            goBack.run();
                        }
                    } else {
                        // On a reported failure the activity stays open, so the user can change
                        // the input and try again; the error dialog appears only for a non-empty
                        // message.
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(BizOrderDetailsActivity.this, message).show();
                        }
                    }
                } catch (Exception e){
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
                // Placed after the try/catch, so the loading dialog closes on parse errors as well
                // as on normal results.
                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [confirmOrder]");
                // A network failure only hides the dialog and logs; the user gets no message.
                hideProgressBar();
            }
        });
    }

    /**
     * Sends the trimmed contents of the reject field; an empty field is sent as an empty string
     * with no local check.
     */
    private void rejectOrder() {
        showProgressBar();
        RequestParams params = this.getApp().getDefaultParams();
        params.put("idcmp", companyId);
        params.put("id", orderId);
        // Trimming drops leading and trailing whitespace, so input of only spaces is sent as "".
        params.put("reject_reason", mRejectReason.getText().toString().trim());
        String url = "https://api.foodorders.example/company-order/rejectorder";
        mzLog.d(TAG, "rejectOrder url: " + url + "?" + params.toString());

        this.getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);
                try {
                    JSONObject json = new JSONObject(response);
                    // The success and failure handling is the same as in confirmOrder: finish with
                    // RESULT_OK on success, show an error dialog on failure.
                    if (Utils.isSuccess(json)) {

                        Runnable goBack=new Runnable() {
                            @Override
                            public void run() {
                                finishThisActivity();
                            }
                        };

                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildSuccessDialog(BizOrderDetailsActivity.this, message, goBack).show();
                        } else {
                            goBack.run();
                        }
                    } else {
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(BizOrderDetailsActivity.this, message).show();
                        }
                    }
                } catch (Exception e){
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
                // Closes the loading dialog whatever the parse result was.
                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [rejectOrder]");
                hideProgressBar();
            }
        });
    }

    /**
     * Posts only the two ids to the deliver endpoint; the response handling is the same as in
     * confirmOrder.
     */
    private void setDelivered() {
        showProgressBar();
        RequestParams params = this.getApp().getDefaultParams();
        params.put("idcmp", companyId);
        params.put("id", orderId);
        String url = "https://api.foodorders.example/company-order/deliver";
        mzLog.d(TAG, "setDelivered url: " + url + "?" + params.toString());

        this.getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);
                try {
                    JSONObject json = new JSONObject(response);
                    // On success the screen closes after the optional success dialog; on failure
                    // it stays open.
                    if (Utils.isSuccess(json)) {

                        Runnable goBack=new Runnable() {
                            @Override
                            public void run() {
                                finishThisActivity();
                            }
                        };

                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildSuccessDialog(BizOrderDetailsActivity.this, message, goBack).show();
                        } else {
                            goBack.run();
                        }
                    } else {
                        String message = json.getString("message");
                        if (!Utils.isEmpty(message)) {
                            DialogUtils.buildErrorDialog(BizOrderDetailsActivity.this, message).show();
                        }
                    }
                } catch (Exception e){
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
                // Runs after the try/catch so the dialog never stays up after a response.
                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                mzLog.d(TAG, "onFailure [setDelivered]");
                hideProgressBar();
            }
        });
    }

    /**
     * Sets RESULT_OK with an empty intent before finishing, so the caller's result callback can
     * tell that an action succeeded.
     */
    public void finishThisActivity(){
        Intent i = new Intent();
        // When this activity is embedded in a parent, the result is set on the parent, because the
        // parent's result is the one its caller receives.
        if (this.getParent() == null) {
            setResult(Activity.RESULT_OK, i);
        } else {
            this.getParent().setResult(Activity.RESULT_OK, i);
        }
        finish();
    }

    /**
     * Does nothing when the dialog was never built.
     */
    private void showProgressBar(){
        if(dLoader != null){
            dLoader.show();
        }
    }

    private void hideProgressBar(){
        // Dismisses only a dialog that exists and is showing, so extra calls after a response are
        // harmless.
        if(dLoader!= null && dLoader.isShowing()) {
            dLoader.dismiss();
        }
    }
}
