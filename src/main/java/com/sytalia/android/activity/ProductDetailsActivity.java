/*
 * Shows one menu product from a company and lets a logged-in user add it to an order. onCreate
 * reads the company and menu ids from the intent and starts LoadProductDetails, which posts them.
 * It then fills the title, company name, ingredients, weight options and topping checkboxes from
 * the "details" object of the reply. When ordering is shown and at least one weight exists, the
 * order button reads the checked weight and toppings and calls addOrderFromCompleteMenu, which
 * checks for an auth token before starting AddOrderTask. That task posts the item and, on success,
 * shows a dialog given a runnable that opens AddOrderActivity for the new order id. companyId and
 * menuId are set once in onCreate and read by both tasks on their worker threads.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sytalia.android.R;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends BaseActivity {

	private static String TAG = "PRODUCT_DETAILS_ACTIVITY";
	private ListView mListView;
	private MyApp myApp;
	/**
	 * Set from the intent before either task starts; both requests send it as "idcmp".
	 */
	private String companyId;
	/**
	 * Sent as "idmeniu" only by the details request.
	 */
	private String menuId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	mzLog.i(TAG, "onCreate");
		setContentView(R.layout.activity_product_details);
		setPageTitle(getResources().getString(
				R.string.product_details_activity));
		myApp = (MyApp) getApplication();

		companyId = getIntent().getStringExtra("INTENT_EXTRA_COMPANY_ID");
		menuId = getIntent().getStringExtra("INTENT_EXTRA_MENU_ID");

		// Both ids are required; without either the screen closes before any request is made.
		if ( Utils.isEmpty(companyId) || Utils.isEmpty(menuId)) {
    		mzLog.d(TAG,"companyId or menuId are empty");
			finish();
			return;
		}

		new LoadProductDetails().execute();
	}

	/**
	 * Entry point for the order button: a missing auth token shows the not-logged error dialog
	 * instead of sending anything. toppings is a comma-joined list of topping ids and may be
	 * empty.
	 */
	public void addOrderFromCompleteMenu(String details, String price,
			String toppings, String ambalaj) {
		if (Utils.isEmpty(myApp.getAuthToken())) {
			DialogUtils.buildErrorDialog(this,
					getString(R.string.not_logged)).show();
		} else {
			new AddOrderTask(details, price, toppings, ambalaj).execute();
		}
	}

	/**
	 * Posts one product line on a background thread and reacts to the JSON reply on the UI thread;
	 * the values come through the constructor, and the execute() parameters are not used.
	 */
	private class AddOrderTask extends AsyncTask<String, String, String> {
		private String details;
		private String price;
		private String toppings;
		private String ambalaj;

		public AddOrderTask(String detailsString, String priceString,
				String toppingsString, String ambalajString) {
			details = detailsString;
			price = priceString;
			toppings = toppingsString;
			ambalaj = ambalajString;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			MyHttpClient http = MyHttpClient
					.newInstance(ProductDetailsActivity.this);
			// Stays null when the request throws, so onPostExecute then does nothing.
			String response = null;

			try {
				http.addPostParam("idcmp", companyId);
				http.addPostParam("details", details);
				http.addPostParam("price", price);

				// Optional fields are left out of the request entirely rather than sent empty.
				if (!Utils.isEmpty(toppings)) {
					http.addPostParam("toppings", toppings);
				}

				if (!Utils.isEmpty(ambalaj)) {
					http.addPostParam("ambalaj", ambalaj);
				}

				http.addPostParam("order_type", "2");

				response = http.doPost("https://api.food-orders.example/order/additem");
			} catch (Exception e) {
        		mzLog.e(TAG,"Error sending POST: " + ((e.getMessage() != null) ? e.getMessage() : "UNKNOWN"), e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (!Utils.isEmpty(result)) {
        		mzLog.d(TAG,"result: " + result);

				try {
					JSONObject resultObj = new JSONObject(result);

					// The new order id is nested as details.order.id; a missing key throws into
					// the catch below, so no dialog appears.
					if (Utils.isSuccess(resultObj)) {
						JSONObject orderDetails = resultObj
								.getJSONObject("details");
						final String orderId = orderDetails.getJSONObject(
								"order").getString("id");

						// Handed to the dialog; it opens the saved order in AddOrderActivity,
						// flagged as already saved, with the company and order ids.
						Runnable myRunnable = new Runnable() {
							public void run() {
								Intent addOrder = new Intent(
										ProductDetailsActivity.this,
										AddOrderActivity.class);
								addOrder.putExtra(
										"INTENT_EXTRA_ADD_ORDER_ALREADY_SAVED",
										true);
								addOrder.putExtra(
										"INTENT_EXTRA_ADD_ORDER_COMPANY_ID",
										companyId);
								addOrder.putExtra("INTENT_EXTRA_ADD_ORDER_ID",
										orderId);
								startActivity(addOrder);
							}
						};

						DialogUtils.buildCustomDialog(
								ProductDetailsActivity.this, "",
								getString(R.string.order_added_continue),
								getString(R.string.order_added_done),
								getString(R.string.order_added_more),
								myRunnable).show();

					} else {
						// A reply that fails isSuccess must carry "message"; an empty one shows
						// nothing.
						String message = resultObj.getString("message");

						if (!Utils.isEmpty(message)) {
							DialogUtils
									.buildErrorDialog(
											ProductDetailsActivity.this,
											message).show();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Fetches the product for companyId and menuId and builds the dynamic parts of the layout from
	 * the reply.
	 */
	private class LoadProductDetails extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... params) {
			MyHttpClient http = MyHttpClient
					.newInstance(ProductDetailsActivity.this);
			String response = null;

			try {
				http.addPostParam("idcmp", companyId);
				http.addPostParam("idmeniu", menuId);

				response = http
						.doPost("https://api.food-orders.example/index/productdetails");
			} catch (Exception e) {
        		mzLog.e(TAG,"Error sending POST: " + ((e.getMessage() != null) ? e.getMessage() : "UNKNOWN"), e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null or empty response leaves the layout as inflated, with no error shown.
			if (!Utils.isEmpty(result)) {
				try {
					JSONObject resultObj = new JSONObject(result);

					if (Utils.isSuccess(resultObj)) {
						final JSONObject productObj = resultObj
								.getJSONObject("details");

						TextView mTitle = (TextView) findViewById(R.id.productDetailsTitle);
						mTitle.setText(productObj.getString("title"));

						TextView mSubtitle = (TextView) findViewById(R.id.productDetailsSubtitle);
						mSubtitle.setText(productObj.getString("cmp_name"));

						TextView mIngredientsTitle = (TextView) findViewById(R.id.productDetailsIngredientsTitle);
						TextView mIngredients = (TextView) findViewById(R.id.productDetailsIngredients);
						String ingredientsString = productObj
								.getString("ingredients");

						// Empty ingredients hide both the heading and the text.
						if (Utils.isEmpty(ingredientsString)) {
							mIngredientsTitle.setVisibility(View.GONE);
							mIngredients.setVisibility(View.GONE);
						} else {
							mIngredients.setText(ingredientsString);
						}

						// Flags arrive as strings; only the exact value "1" counts as true.
						final boolean orderButton = productObj.getString(
								"show_order_button").equals("1");
						final boolean orderEnabled = productObj.getString(
								"order_enabled").equals("1");
						final String orderToast = productObj
								.getString("order_toast");

						final TextView mOrder = (TextView) findViewById(R.id.productDetailsOrder);
						TextView mWeight = (TextView) findViewById(R.id.productDetailsWeight);
						final LinearLayout mWeightLayout = (LinearLayout) findViewById(R.id.productDetailsWeightLayout);

						// Created even when unused so the order click listener can capture it.
						final RadioGroup radioGroup = new RadioGroup(
								ProductDetailsActivity.this);
						JSONArray weightArr = productObj.getJSONArray("weight");
						int weightNr = weightArr.length();

						if (weightNr > 0) {
							JSONObject weightObj;

							// With ordering on, each weight becomes a selectable radio button;
							// otherwise all weights are listed as read-only lines.
							if (orderButton) {
								int selectedWeight = 0;
								RadioButton[] radioButtons = new RadioButton[weightNr];
								radioGroup.setOrientation(RadioGroup.VERTICAL);

								for (int i = 0; i < weightNr; i++) {
									weightObj = weightArr.getJSONObject(i);

									radioButtons[i] = new RadioButton(
											ProductDetailsActivity.this);
									radioButtons[i].setText(weightObj
											.getString("title")
											+ " ("
											+ weightObj
													.getString("price_value")
											+ " "
											+ weightObj
													.getString("price_currency")
											+ ")");
									radioButtons[i]
											.setTextColor(getResources()
													.getColor(
															R.color.dark_grey_text));
									radioButtons[i].setTextSize(
											TypedValue.COMPLEX_UNIT_SP, 13);
									// the button id doubles as the index into the "weight" array
									radioButtons[i].setId(i);

									// Only index 0 is ever selected here, so the first weight is
									// checked by default.
									if (i == 0) {
										selectedWeight = i;
									}

									radioGroup.addView(radioButtons[i]);
								}

								radioGroup.check(selectedWeight);
								mWeightLayout.addView(radioGroup);
								mWeightLayout.setVisibility(View.VISIBLE);
							} else {
								String weightString = "";

								for (int i = 0; i < weightNr; i++) {
									weightObj = weightArr.getJSONObject(i);

									weightString += weightObj
											.getString("title")
											+ " ("
											+ weightObj
													.getString("price_value")
											+ " "
											+ weightObj
													.getString("price_currency")
											+ ")";

									// Entries are joined with <br> and no trailing break; two
									// weights give "A (5 EUR)<br>B (8 EUR)", shown as two lines
									// through Html.fromHtml.
									if (i < (weightNr - 1)) {
										weightString += "<br>";
									}
								}

								mWeight.setVisibility(View.VISIBLE);
								mWeight.setText(Html.fromHtml(weightString));
							}
						}

						JSONArray toppingsArr = productObj
								.getJSONArray("toppings");
						int toppingsNr = toppingsArr.length();
						// Both lists are filled in the same loop, so index i of one matches index
						// i of the other; the order click handler relies on that pairing.
						final ArrayList<CheckBox> checkboxesList = new ArrayList<CheckBox>();
						final ArrayList<JSONObject> toppingsList = new ArrayList<JSONObject>();

						if (toppingsNr > 0) {
							final TextView mAddToppings = (TextView) findViewById(R.id.productDetailsAddToppings);
							mAddToppings.setText("+ "
									+ getString(R.string.add_toppings));

							final LinearLayout mToppingsLayout = (LinearLayout) findViewById(R.id.productDetailsToppingsLayout);
							mAddToppings.setVisibility(View.VISIBLE);

							// Toggles the toppings panel, with the + or - prefix on the label
							// showing which way the next tap goes.
							mAddToppings.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (mToppingsLayout.getVisibility() == View.VISIBLE) {
										mToppingsLayout.setVisibility(View.GONE);
										mAddToppings.setText("+ "
												+ getString(R.string.add_toppings));
									} else {
										mToppingsLayout
												.setVisibility(View.VISIBLE);
										mAddToppings.setText("- "
												+ getString(R.string.add_toppings));
									}
								}

							});

							JSONObject toppingObj;
							JSONObject toppingObjValue;

							for (int i = 0; i < toppingsNr; i++) {
								toppingObj = toppingsArr.getJSONObject(i);
								toppingObjValue = toppingObj
										.getJSONObject("value");

								toppingsList.add(toppingObj);

								CheckBox checkBox = new CheckBox(
										ProductDetailsActivity.this);
								// The checkbox id comes from the topping's idmeniu, parsed as an
								// integer.
								checkBox.setId(Integer.valueOf(toppingObj
										.getString("idmeniu")));
								checkBox.setText(toppingObjValue
										.getString("name")
										+ " ("
										+ toppingObjValue.getString("price")
										+ " "
										+ toppingObjValue.getString("currency")
										+ ")");
								mToppingsLayout.addView(checkBox);
								checkboxesList.add(checkBox);
							}
						}

						// a product without weights has nothing to order
						if (orderButton && weightNr > 0) {
							mOrder.setVisibility(View.VISIBLE);
							// A disabled order still shows the button, in its inactive look;
							// tapping it then shows orderToast instead of ordering.
							mOrder.setBackgroundResource((orderEnabled) ? R.drawable.clickable_order_button
									: R.drawable.order_button_inactive);

							mOrder.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									if (orderEnabled) {
										// Because button ids were set to array positions, the
										// checked id is also the index of the weight object read
										// further down.
										int weightIndex = radioGroup
												.getCheckedRadioButtonId();
										RadioButton radioWeightButton = (RadioButton) radioGroup
												.findViewById(weightIndex);
										String weightString = radioWeightButton
												.getText().toString();

										// label format: "<title> (<price> <currency>)", split on
										// the last "(" as the title may hold one
										String[] weightValues = weightString
												.split("\\((?=[^(]*$)");

										// Example: the label "Large (12.50 EUR)" splits into
										// "Large " and "12.50 EUR)", giving price "12.50 EUR" and,
										// below, details "<product title>|Large".
										String productPrice = weightValues[1]
												.replace(")", "");
										productPrice = productPrice.trim();

										ArrayList<String> toppingsSelected = new ArrayList<String>();

										// Collects the idmeniu of each checked topping in list
										// order; TextUtils.join below turns ids 7 and 9 into
										// "7,9", or an empty string when none is checked.
										if (checkboxesList.size() > 0) {
											for (int i = 0; i < checkboxesList
													.size(); i++) {
												if (checkboxesList.get(i)
														.isChecked()) {
													try {
														toppingsSelected
																.add(toppingsList
																		.get(i)
																		.getString(
																				"idmeniu"));
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
										}

										try {
											JSONArray weightArr = productObj
													.getJSONArray("weight");
											String detailsString = productObj
													.getString("title")
													+ "|"
													+ weightValues[0].trim();
											JSONObject weightObj = weightArr
													.getJSONObject(weightIndex);
											// ambalaj_value is read from the chosen weight entry,
											// not from the product itself.
											String productAmbalaj = weightObj
													.getString("ambalaj_value");

											addOrderFromCompleteMenu(
													detailsString,
													productPrice, TextUtils
															.join(",",
																	toppingsSelected),
													productAmbalaj);
										} catch (JSONException e) {
											e.printStackTrace();
										}
									} else {
										Toast.makeText(
												ProductDetailsActivity.this,
												orderToast, Toast.LENGTH_LONG)
												.show();
									}
								}
							});
						}
					} else {
			    		// A reply that fails isSuccess closes the screen.
			    		mzLog.d(TAG,"response unsuccessfull");
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
