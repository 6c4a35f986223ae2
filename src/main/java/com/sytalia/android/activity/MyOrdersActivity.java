/*
 * Lists the user's orders under two tabs, sending type 1 or 2 to the server. Each tab click sets
 * the type, hides the list behind the empty placeholder and reloads. loadOrders drops replies for
 * a tab that is no longer selected. Otherwise it keeps the time intervals and address history from
 * the reply for the details screen and passes the orders to MyOrdersLoaded, which rebuilds the
 * adapter. When started from a notification, the first load containing the given order id opens
 * that order's details once. A details screen returning OK triggers a reload.
 */
package com.sytalia.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.adapter.MyOrdersAdapter;
import com.sytalia.android.object.Order;
import com.sytalia.android.object.TimeInterval;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyOrdersActivity extends BaseActivity{

	private static String TAG = "MY_ORDERS_ACTIVITY";
	private TextView tabNewOrders;
	private TextView tabOldOrders;

	private ListView ordersListView;
	private ArrayList<Order> ordersList;

	/**
	 * 1 selects the new-orders tab, 2 the old-orders tab; sent as the "type" parameter.
	 */
	private int type;

	/**
	 * Refreshed on each successful load and passed unchanged to every details screen.
	 */
	private ArrayList<TimeInterval> timeIntervals;
	private ArrayList<String> addressHistory;

	private boolean fromNotification;
	private boolean viewedOrder;
	private String orderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");

		setContentView(R.layout.activity_my_orders);

		setPageTitle(getResources().getString(R.string.orders_activity));

		tabNewOrders = (TextView) findViewById(R.id.tabNewOrders);
		tabOldOrders = (TextView) findViewById(R.id.tabOldOrders);
		ordersListView = (ListView) findViewById(R.id.ordersList);

		ordersList = new ArrayList<Order>();
		timeIntervals = new ArrayList<TimeInterval>();
		addressHistory = new ArrayList<String>();

		tabNewOrders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabNewOrders.setSelected(true);
				tabOldOrders.setSelected(false);
				setType(1);
				// The placeholder stays visible until MyOrdersLoaded finds at least one order.
				ordersListView.setVisibility(View.GONE);
				findViewById(R.id.noOrders).setVisibility(View.VISIBLE);
				loadOrders();
			}
		});

		tabOldOrders.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tabNewOrders.setSelected(false);
				tabOldOrders.setSelected(true);
				setType(2);
				ordersListView.setVisibility(View.GONE);
				findViewById(R.id.noOrders).setVisibility(View.VISIBLE);
				loadOrders();
			}
		});

		// The initial tab comes from the intent; new orders are the default.
		if(getIntent().getBooleanExtra("INTENT_EXTRA_OLD_ORDERS", false)){
			tabOldOrders.setSelected(true);
			setType(2);
		}
		else{
			tabNewOrders.setSelected(true);
			setType(1);
		}
		
		// Guards the notification auto-open so it happens at most once, even though loadOrders
		// runs again after each details screen.
		viewedOrder = false;
		fromNotification = getIntent().getBooleanExtra("INTENT_EXTRA_FROM_NOTIFICATION", false);
		if(fromNotification){

			orderId = getIntent().getStringExtra("INTENT_EXTRA_ORDER_ID");
			mzLog.d(TAG, "we have come from notification, orderId: " + orderId);
		}
		
		loadOrders();
	}

	private void loadOrders(){

		// Captured so the reply can be compared with the tab selected when it arrives.
		final int requestType = getType();
		RequestParams params = getApp().getDefaultParams();
		params.put("type", requestType);

		mzLog.d(TAG, "loadOrders url: https://api.foodorders.example/order/myorders?" + params.toString());
		getAsyncHttpClient().post("https://api.foodorders.example/order/myorders", params,
				new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A reply for a tab that is no longer selected is dropped, so switching tabs
				// quickly never shows one tab's orders under the other.
				if (requestType != getType())
					return;
				String response = new String(responseBody);
				mzLog.d(TAG, response);
				try {
					JSONObject json = new JSONObject(response);
					// Starts empty so a non-success reply still reaches MyOrdersLoaded and shows
					// the empty placeholder.
					JSONArray orders = new JSONArray();
					if( Utils.isSuccess(json) ){

						orders = json.getJSONArray("orders");
						// On a non-success reply timeIntervals and addressHistory keep their
						// previous values.
						timeIntervals = Utils.parseTimeIntervals(json.getJSONArray("timeintervals"));

						JSONArray addresses = json.getJSONObject("profile").getJSONArray("address_history");
						
						// Cleared before refilling so repeated loads do not duplicate entries.
						addressHistory.clear();
						if(addresses.length() > 0)
							for(int i=0;i<addresses.length();i++)
								addressHistory.add(addresses.get(i).toString());
					}
					MyOrdersLoaded(orders);
				}
				catch(Exception e){
					mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
				}

			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mzLog.d(TAG, "onFailure [loadOrders]");
			}
		});

	}

	/**
	 * list my orders
	 */
	private void MyOrdersLoaded(JSONArray orders){

		// Replaced on every load, so the adapter always gets a fresh list.
		ordersList = new ArrayList<Order>();

		int nr = orders.length();
		if(nr > 0) {

			ordersListView.setVisibility(View.VISIBLE);
			findViewById(R.id.noOrders).setVisibility(View.GONE);

			for(int i=0; i<nr; i++){
				try {

					Order myOrder = new Order().fromJSON(orders.getJSONObject(i));
					ordersList.add(myOrder);

					// Example: started from a notification with orderId "42"; the first parsed
					// order with id "42" opens its details and sets viewedOrder, so later loads do
					// not open it again.
					if(fromNotification && !viewedOrder && myOrder.getId().equals(orderId)){
						
						viewedOrder = true;
						
						Intent intent = new Intent(this, OrderDetailsActivity.class);
						intent.putExtra("INTENT_EXTRA_ORDER", myOrder);
						intent.putParcelableArrayListExtra("INTENT_EXTRA_TIME_INTERVALS", timeIntervals);
						intent.putStringArrayListExtra("INTENT_EXTRA_ADDRESS_HISTORY", addressHistory);
						intent.putExtra("INTENT_EXTRA_FROM_NOTIFICATION", true);
						// REQUEST_VIEW_ORDER makes onActivityResult reload the list when the details screen
						// returns OK.
						startActivityForResult(intent, Extras.REQUEST_VIEW_ORDER);
						
					}

				} catch (JSONException e) {
					// An order that fails to parse is skipped; the others are still listed.
					e.printStackTrace();
				}
			}
			
			MyOrdersAdapter ordersAdapter = new MyOrdersAdapter(this, ordersList);
			ordersListView.setAdapter(ordersAdapter);
		}
		else{
			ordersListView.setVisibility(View.GONE);
			findViewById(R.id.noOrders).setVisibility(View.VISIBLE);
		}

	}


	/**
	 * Opens details with the same time intervals and address history held from the last load; a
	 * RESULT_OK return makes onActivityResult reload.
	 */
	public void goToOrderDetails(Order order) {

		Intent i = new Intent(this, OrderDetailsActivity.class);
		i.putExtra("INTENT_EXTRA_ORDER", order);
		i.putParcelableArrayListExtra("INTENT_EXTRA_TIME_INTERVALS", timeIntervals);
		i.putStringArrayListExtra("INTENT_EXTRA_ADDRESS_HISTORY", addressHistory);
		startActivityForResult(i, Extras.REQUEST_VIEW_ORDER);
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//called when some other activity finishes
		mzLog.d(TAG, "Result code: " + resultCode);
		if(resultCode == Activity.RESULT_OK){
			mzLog.d(TAG, "Request code: " + requestCode);
			switch(requestCode){
			case Extras.REQUEST_VIEW_ORDER:
				//coming back from order details
				//must reload list
				mzLog.d(TAG, "must reload orders");
				loadOrders();
				break;
			}
		}
	}

	@Override
	public void onBackPressed(){
		
		mzLog.d(TAG, "onBackPressed");
		
		// A screen opened from a notification goes to HomeActivity on back instead of the previous
		// screen.
		if(fromNotification){
			
			Intent i = new Intent(this, HomeActivity.class);
			startActivity(i);
			finish();
		}
		else
			super.onBackPressed();
	}


	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
