/*
 * Shows one company's page: it reads the company id and display options from the launching intent,
 * fetches the company's details in the background, and builds one tab for each section of the
 * response that has content. Parsed data sits in fields with public getters, and each section
 * starts as an empty JSON container until the response replaces it. Adding or removing a favorite
 * flips the menu flags, rebuilds the menu, and marks a result that is returned to the caller when
 * Back is pressed. Orders from the daily menu open the order screen directly, while orders from
 * the complete menu are posted first and the screen opens only after that.
 */
package com.sytalia.android.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sytalia.android.R;
import com.sytalia.android.adapter.CompanyTabsAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tabs and pages stay in step both ways: this class is the tab listener that moves the ViewPager,
 * and a page-change listener set in setupTabs moves the selected action-bar tab.
 */
public class CompanyActivity extends BaseActivity implements ActionBar.TabListener {
	public static final String TAG = "COMPANY_ACTIVITY";

	private MyApp myApp;
	private ViewPager viewPager;
	/**
	 * This list and tabLayouts are parallel: the same index describes the same tab, with its
	 * visible title here and its layout key there. The layout keys are what CompanyTabsAdapter
	 * receives.
	 */
	public ArrayList<String> tabs;
	public ArrayList<String> tabLayouts;
	/**
	 * These hold each section's page position, assigned in the order sections are added during
	 * loading. A section that is absent keeps its initial 0.
	 */
	private int tabIndexDailyMenu = 0;
	private int tabIndexCompleteMenu = 0;
	private int tabIndexAbout = 0;
	private int tabIndexOrders = 0;
	private int tabIndexMap = 0;
	private int tabIndexGallery = 0;

	private String companyId, companyName, companyAddress, companyUrl;
	private double companyLatitude, companyLongitude;
	/**
	 * Flags read by onCreateOptionsMenu; a change shows only after supportInvalidateOptionsMenu
	 * rebuilds the menu.
	 */
	private boolean showShare, showAddFavorite, showRemoveFavorite;
	private JSONObject tabDataCompany;
	private JSONArray tabDataDailyMenu;
	private JSONArray tabDataCompleteMenu;
	private JSONObject tabDataAbout;
	private JSONObject tabDataOrders;
	private JSONArray tabDataGallery;
	/**
	 * Position passed by the caller, or -1 when not given; it is returned unchanged in the Back
	 * result so the caller can locate its item.
	 */
	private int adapterPosition;
	/**
	 * Set only after a successful favorite add or remove; onBackPressed then returns a result, and
	 * refreshIsFavorite carries the latest favorite state.
	 */
	private boolean refreshHomeCards;
	private boolean refreshIsFavorite;
	/**
	 * Order settings parsed from the "mz_order_settings" and "alacarte_order_settings" objects;
	 * this class only stores them and exposes them through getters.
	 */
	private boolean orderButtonDailyMenu;
	private boolean orderButtonCompleteMenu;
	private boolean orderEnabledDailyMenu;
	private boolean orderEnabledCompleteMenu;
	private String orderToastDailyMenu;
	private String orderToastCompleteMenu;
	private boolean fixMenu;
	private JSONArray toppings;

	/**
	 * Initializes state synchronously before starting the load task, so the tab lists and section
	 * data exist, empty, while the request is in flight.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mzLog.i(TAG, "onCreate");

		setContentView(R.layout.activity_company);

		myApp = (MyApp)getApplication();

		// extra
		String pageTitle = getIntent().getStringExtra("INTENT_EXTRA_COMPANY_NAME");
		if(pageTitle != null) {
			setPageTitle(pageTitle);
		}
		// -1 stands for "no position" when the caller passed none.
		setAdapterPosition(getIntent().getIntExtra("INTENT_EXTRA_POSITION", -1));
		setShowShare(false);
		setShowAddFavorite(false);
		setShowRemoveFavorite(false);
		// Missing id key yields "", which is still sent as idcmp in every request.
		setCompanyId(getIntent().getExtras().getString("INTENT_EXTRA_COMPANY_ID", ""));

		// Created empty here; LoadCompanyDetailsTask appends one entry per non-empty section.
		tabs = new ArrayList<String>();
		tabLayouts = new ArrayList<String>();

		// Empty containers mean the getters return empty data rather than null until the response
		// replaces them.
		setTabDataCompany(new JSONObject());
		setTabDataDailyMenu(new JSONArray());
		setTabDataCompleteMenu(new JSONArray());
		setTabDataAbout(new JSONObject());
		setTabDataOrders(new JSONObject());
		setTabDataGallery(new JSONArray());

		// load details
		new LoadCompanyDetailsTask().execute();
	}

	/**
	 * POST /index/getcompany (idcmp, lang)
	 */
	private class LoadCompanyDetailsTask extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
		}
		/**
		 * Runs off the UI thread and only performs the request; parsing waits for onPostExecute.
		 * Any failure is logged and yields null, which onPostExecute treats as nothing to show.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;

			MyHttpClient http = MyHttpClient.newInstance(CompanyActivity.this);
			try {
				// language
				http.addPostParam("lang", myApp.getApplicationLanguage());
				// company id
				http.addPostParam("idcmp", getCompanyId());

				// REST service
				result = http.doPost("https://api.service.example/index/getcompany");
			} catch (Exception e) {
				// getMessage() can be null, so "UNKNOWN" is logged instead.
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null?e.getMessage():"UNKNOWN"), e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(!Utils.isEmpty(result)) {
				try {
					// process result and populate menus
					if(Utils.isSuccess(result)) {
						JSONObject resultObj = new JSONObject(result);
						JSONObject details = resultObj.getJSONObject("details");

						// company details
						setTabDataCompany(details.getJSONObject("company"));

						// An empty company object skips this block, so the name, address and URL
						// stay null and the coordinates stay 0, which later excludes the map tab.
						if(getTabDataCompany().length() > 0) {
							// company name
							setCompanyName(getTabDataCompany().getString("name"));
							// address
							setCompanyAddress(getTabDataCompany().getString("address"));
							// latitude
							setCompanyLatitude(getTabDataCompany().getDouble("lat"));
							// longitude
							setCompanyLongitude(getTabDataCompany().getDouble("lng"));
							// url
							setCompanyUrl(getTabDataCompany().getString("cmp_url"));

							// order settings (daily menu)
							JSONObject dmOrderSettings = getTabDataCompany().getJSONObject("mz_order_settings");

							// Flags arrive as strings; only "1" counts as true, and "0" or any
							// other value is false.
							setOrderButtonDailyMenu(dmOrderSettings.getString("show_order_button").equals("1"));
							setOrderEnabledDailyMenu(dmOrderSettings.getString("order_enabled").equals("1"));
							setOrderToastDailyMenu(dmOrderSettings.getString("order_toast"));

							// order settings (complete menu)
							JSONObject cmOrderSettings = getTabDataCompany().getJSONObject("alacarte_order_settings");

							setOrderButtonCompleteMenu(cmOrderSettings.getString("show_order_button").equals("1"));
							setOrderEnabledCompleteMenu(cmOrderSettings.getString("order_enabled").equals("1"));
							setOrderToastCompleteMenu(cmOrderSettings.getString("order_toast"));
					
							// fix menu
							setFixMenu(getTabDataCompany().getString("fixMenu").equals("1"));
							
							// toppings
							setToppings(getTabDataCompany().getJSONArray("toppings"));

							// show share?
							if(!Utils.isEmpty(getCompanyUrl())) {
								setShowShare(true);
							}

							// show add/remove favorite?
							String isFavorite = null;
							// Read in its own try so a missing "is_favorite" does not abort the
							// outer parse. In that case isFavorite stays null and the add-favorite
							// item is shown.
							try {
								isFavorite = getTabDataCompany().getString("is_favorite");
							} catch(Exception e) {
								e.printStackTrace();
							}
							// "1" shows the remove item; anything else, including null, shows the
							// add item, so exactly one of the two flags is set.
							if(isFavorite != null && isFavorite.equals("1")) {
								setShowRemoveFavorite(true);
							} else {
								setShowAddFavorite(true);
							}

							// add/remove favorite button
							supportInvalidateOptionsMenu();
						}

						// tabs (daily/complete menus, about, orders, map, gallery)
						JSONObject tabs = details.getJSONObject("tabs");
						
						// Starts at -1 so the pre-increment gives the first added tab index 0.
						// Example: with no daily menu but a complete menu and an about section,
						// complete gets 0 and about gets 1.
						int tabs_count = -1;
						// daily menu
						setTabDataDailyMenu(tabs.getJSONArray("daily_menu"));
						if(getTabDataDailyMenu().length() > 0) {
							// The local variable named tabs shadows the field, so the field is
							// reached through CompanyActivity.this.
							CompanyActivity.this.tabs.add(getString(R.string.tab_daily_menu));
							CompanyActivity.this.tabLayouts.add("tab_daily_menu");
							tabIndexDailyMenu = ++tabs_count;
						}
						// a la carte
						setTabDataCompleteMenu(tabs.getJSONArray("a_la_carte_menu"));
						if(getTabDataCompleteMenu().length() > 0) {
							CompanyActivity.this.tabs.add(getString(R.string.tab_complete_menu));
							CompanyActivity.this.tabLayouts.add("tab_complete_menu");
							tabIndexCompleteMenu = ++tabs_count;
						}
						// info
						setTabDataAbout(tabs.getJSONObject("about"));
						if(getTabDataAbout().length() > 0) {
							CompanyActivity.this.tabs.add(getString(R.string.tab_about));
							CompanyActivity.this.tabLayouts.add("tab_about");
							tabIndexAbout = ++tabs_count;
						}
						// orders
						setTabDataOrders(tabs.getJSONObject("orders"));
						if(getTabDataOrders().length() > 0) {
							CompanyActivity.this.tabs.add(getString(R.string.tab_orders));
							CompanyActivity.this.tabLayouts.add("tab_orders");
							tabIndexOrders = ++tabs_count;
						}
						// map
						if(getCompanyLatitude() != 0 && getCompanyLongitude() != 0) {
							if (playServicesAvailable()) {
								CompanyActivity.this.tabs.add(getString(R.string.tab_map));
								CompanyActivity.this.tabLayouts.add("tab_map");
								tabIndexMap = ++tabs_count;
							}
						}
						// gallery
						setTabDataGallery(tabs.getJSONArray("gallery"));
						if(getTabDataGallery().length() > 0) {
							CompanyActivity.this.tabs.add(getString(R.string.tab_gallery));
							CompanyActivity.this.tabLayouts.add("tab_gallery");
							tabIndexGallery = ++tabs_count;
						}
						// create tabs
						setupTabs(CompanyActivity.this.tabs);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.company, menu);
		// This method only makes items visible and never hides them. If both favorite flags were
		// set, add would win because it is checked first.
		if(getShowShare()) {
			menu.findItem(R.id.action_share_url).setVisible(true);
		}
		if(getShowAddFavorite()) {
			menu.findItem(R.id.action_add_favorite).setVisible(true);
		} else if(getShowRemoveFavorite()) {
			menu.findItem(R.id.action_remove_favorite).setVisible(true);
		}
		if(!getIntent().getBooleanExtra("INTENT_EXTRA_FROM_SEARCH", false)) {
			// don't show the search button if we came from search results
			menu.findItem(R.id.action_search).setVisible(true);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Share, add and remove are consumed and return true. Search starts SearchActivity and then
	 * returns whatever the superclass decides.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.action_share_url:
				shareUrl();
			break;
			case R.id.action_remove_favorite:
				new RemoveFavorite().execute();
			break;
			case R.id.action_add_favorite:
				new AddFavorite().execute();
			break;
			case R.id.action_search:
				Intent searchIntent = new Intent(this, SearchActivity.class);
				startActivity(searchIntent);
				// falls through to the default handling
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	/**
	 * Back pressed
	 */
	@Override
	public void onBackPressed() {
		// Returns a result only when favorites changed or the caller asked for an order check;
		// otherwise Back behaves normally.
		mzLog.d(TAG, "onBackPressed, isRefreshHomeCards: " + isRefreshHomeCards());
		// Check if we need to refresh the home fragment cards.
		if(isRefreshHomeCards()) {
			// Tells the caller which item (by position and company id) changed and whether it is
			// now a favorite.
			Intent i = new Intent();
			i.putExtra("INTENT_EXTRA_IS_FAVORITE", isRefreshIsFavorite());
			i.putExtra("INTENT_EXTRA_POSITION", getAdapterPosition());
			i.putExtra("INTENT_EXTRA_FAVORITE_COMPANY_ID", getCompanyId());
			// When this activity is embedded in a parent, the result is set on the parent so that
			// it reaches the original caller.
			if(getParent() == null) {
				setResult(RESULT_OK, i);
			} else {
				getParent().setResult(RESULT_OK, i);
			}
			finish();
		} else {
			// For the order-check flow, finishes with RESULT_OK and an intent without extras, so
			// the caller learns only that the user returned.
			if(getIntent().getBooleanExtra("INTENT_EXTRA_CHECK_ORDER", false)) {
				Intent i = new Intent();
				if(getParent() == null) {
					setResult(RESULT_OK, i);
				} else {
					getParent().setResult(RESULT_OK, i);
				}
				finish();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Sends the company URL as plain text through the system chooser, and does nothing when the
	 * URL is null or empty.
	 */
	private void shareUrl() {
		if(getCompanyUrl() != null && !getCompanyUrl().equals("")) {
			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_SUBJECT, "Sharing URL");
			i.putExtra(Intent.EXTRA_TEXT, getCompanyUrl());
			startActivity(Intent.createChooser(i, getString(R.string.share_url)));	
		}
	}

	/**
	 * Tabs
	 */
	@SuppressLint("InlinedApi")
	private void setupTabs(ArrayList<String> tabs) {
		// create and set adapter for ViewPager
		CompanyTabsAdapter mAdapter = new CompanyTabsAdapter(getSupportFragmentManager(), tabLayouts);
		// The pager must be assigned before any tab is added, because adding tabs can trigger
		// onTabSelected, which uses viewPager.
		viewPager = (ViewPager)findViewById(R.id.company_pager);
		viewPager.setAdapter(mAdapter);
		// Keeps every page alive off screen. Example: 4 tabs gives a limit of 4; 0 or 1 tabs gives
		// 1, the smallest value used.
		viewPager.setOffscreenPageLimit(tabs.size() > 1 ? tabs.size() : 1);
		// set tabbed navigation
		if (getSupportActionBar() != null) {
			// Tabs mode is needed for addTab below to show tabs.
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
		// setup tabs
		for(String tab_name: tabs) {
			// Each tab gets a custom view whose title is the matching entry of the tabs list.
			RelativeLayout tabView = (RelativeLayout)getLayoutInflater().inflate(R.layout.tab_custom, null);
			TextView tabTextView = (TextView)tabView.findViewById(R.id.tab_title);
			tabTextView.setText(tab_name);
			getSupportActionBar().addTab(
					getSupportActionBar().newTab()
					.setCustomView(tabView)
					.setTabListener(this));
		}
		// tab listener
		if(getIntent().getBooleanExtra("INTENT_EXTRA_TAB_GALLERY", false) && tabIndexGallery >= 0) {
			// The gallery extra takes precedence over the complete-menu extra; otherwise the first
			// tab is selected.
			getSupportActionBar().setSelectedNavigationItem(tabIndexGallery);
		} else if(getIntent().getBooleanExtra("INTENT_EXTRA_TAB_COMPLETE_MENU", false) && tabIndexCompleteMenu >= 0) {
			getSupportActionBar().setSelectedNavigationItem(tabIndexCompleteMenu);
		} else {
			getSupportActionBar().setSelectedNavigationItem(0);
		}
		// Swiping the pager selects the matching tab; onTabSelected then calls setCurrentItem with
		// the position already showing.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int pos) {
				getSupportActionBar().setSelectedNavigationItem(pos);
			}
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions match pager positions because both come from the same parallel lists.
		viewPager.setCurrentItem(tab.getPosition());
	}
	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Requires a non-empty auth token. It posts nothing itself: it opens AddOrderActivity with the
	 * item details and order type "1".
	 */
	public void addOrderFromDailyMenu(String details, String price) {
		if(Utils.isEmpty(myApp.getAuthToken())) {
			DialogUtils.buildErrorDialog(this, getString(R.string.not_logged)).show();
		} else {
			Intent i = new Intent(this, AddOrderActivity.class);
			i.putExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID", getCompanyId());
			i.putExtra("INTENT_EXTRA_ADD_ORDER_DETAILS", details);
			i.putExtra("INTENT_EXTRA_ADD_ORDER_PRICE", price);
			i.putExtra("INTENT_EXTRA_ADD_ORDER_TYPE", "1");
	
			startActivity(i);
		}
	}

	/**
	 * Unlike the daily-menu path, this one posts the item to the server first, with order type
	 * "2", and opens the order screen only after the server succeeds.
	 */
	public void addOrderFromCompleteMenu(String details, String price, String toppings, String ambalaj) {
		if(Utils.isEmpty(myApp.getAuthToken())) {
			DialogUtils.buildErrorDialog(this, getString(R.string.not_logged)).show();
		} else {
			new AddOrderTask(details, price, toppings, ambalaj).execute();
		}
	}

	/**
	 * POST /order/additem
	 */
	private class AddOrderTask extends AsyncTask<String, String, String> {
		/**
		 * Captured at construction because doInBackground receives no parameters.
		 */
		private String details, price, toppings, ambalaj;

		public AddOrderTask(String details, String price, String toppings, String ambalaj) {
			super();
			this.details = details;
			this.price = price;
			this.toppings = toppings;
			this.ambalaj = ambalaj;
		}

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... params) {
			String result = null;

			MyHttpClient http = MyHttpClient.newInstance(CompanyActivity.this);
			try {
				// text
				http.addPostParam("idcmp", getCompanyId());
				http.addPostParam("details", details);
				http.addPostParam("price", price);
				// Toppings and ambalaj are optional and are sent only when non-empty.
				if(!Utils.isEmpty(toppings)) {
					http.addPostParam("toppings", toppings);
				}
				if(!Utils.isEmpty(ambalaj)) {
					http.addPostParam("ambalaj", ambalaj);
				}
				http.addPostParam("order_type", "2");

				// REST service
				result = http.doPost("https://api.service.example/order/additem");
			} catch (Exception e) {
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null?e.getMessage():"UNKNOWN"), e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			if(!Utils.isEmpty(result)) {
				mzLog.d(TAG, "result: " + result);
				try {
					JSONObject resultObj = new JSONObject(result);
					if(Utils.isSuccess(resultObj)) {
						// get order id
						final String orderId = resultObj.getJSONObject("details").getJSONObject("order").getString("id");

						// show dialog, option to continue to order screen
						Runnable goToOrderDetails = new Runnable() {
							@Override
							public void run() {
								// open order to add details
								Intent i = new Intent(CompanyActivity.this, AddOrderActivity.class);
								// Marks the order as already saved on the server, unlike the
								// daily-menu path, which passes details and price instead.
								i.putExtra("INTENT_EXTRA_ADD_ORDER_ALREADY_SAVED", true);
								i.putExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID", getCompanyId());
								i.putExtra("INTENT_EXTRA_ADD_ORDER_ID", orderId);
	
								startActivity(i);
							}
						};

						// show success
						DialogUtils.buildCustomDialog(
								CompanyActivity.this,
								"",
								getString(R.string.order_added_continue),
								getString(R.string.order_added_done),
								getString(R.string.order_added_more),
								goToOrderDetails)
								.show();
					} else {
						// message
						String message = resultObj.getString("message");
						if(!Utils.isEmpty(message)) {
							DialogUtils.buildErrorDialog(CompanyActivity.this, message)
							.show();
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}	
			}
		}
	}

	/**
	 * Favorites stuff
	 * POST /index/addtofavorites
	 * POST /index/removefromfavorites
	 */
	private class AddFavorite extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
		}
		/**
		 * Sends only the company id; the menu state changes only after a successful response.
		 */
		@Override
		protected String doInBackground(String... params) {
			String result = null;

			MyHttpClient http = MyHttpClient.newInstance(CompanyActivity.this);
			try {
				// text
				http.addPostParam("idcmp", getCompanyId());

				// REST service
				result = http.doPost("https://api.service.example/index/addtofavorites");
			} catch (Exception e) {
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null?e.getMessage():"UNKNOWN"), e);
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// On success, the menu shows remove instead of add, and Back will report the company
			// as a favorite. Any other outcome leaves every flag unchanged.
			if(result != null && !result.equals("")) {
				mzLog.d(TAG, "result: " + result);
				try {
					if(Utils.isSuccess(result)) {
						// success message
						Toast.makeText(CompanyActivity.this, getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
						// flip add/remove favorite button
						setShowAddFavorite(false);
						setShowRemoveFavorite(true);
						supportInvalidateOptionsMenu();
						// mark this for home card refreshing
						setRefreshHomeCards(true);
						setRefreshIsFavorite(true);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private class RemoveFavorite extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String... params) {
			String result = null;

			MyHttpClient http = MyHttpClient.newInstance(CompanyActivity.this);
			try {
				// text
				http.addPostParam("idcmp", getCompanyId());

				// REST service
				result = http.doPost("https://api.service.example/index/removefromfavorites");
			} catch (Exception e) {
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null?e.getMessage():"UNKNOWN"), e);
			}
			return result;
		}
		/**
		 * Mirror of AddFavorite: on success the menu shows add again, and Back will report the
		 * company as no longer a favorite.
		 */
		@Override
		protected void onPostExecute(String result) {
			if(result != null && !result.equals("")) {
				mzLog.d(TAG, "result: " + result);
				try {
					if(Utils.isSuccess(result)) {
						// success message
						Toast.makeText(CompanyActivity.this, getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
						// flip add/remove favorite button
						setShowAddFavorite(true);
						setShowRemoveFavorite(false);
						supportInvalidateOptionsMenu();
						// mark this for home card refreshing
						setRefreshHomeCards(true);
						setRefreshIsFavorite(false);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Set once in onCreate from the intent and sent as idcmp in every request made from this
	 * screen.
	 */
	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getCompanyAddress() {
		return companyAddress;
	}

	public void setCompanyAddress(String companyAddress) {
		this.companyAddress = companyAddress;
	}

	/**
	 * Latitude and longitude stay 0 until the company object loads; at 0 the map tab is skipped.
	 */
	public double getCompanyLatitude() {
		return companyLatitude;
	}

	public void setCompanyLatitude(double companyLatitude) {
		this.companyLatitude = companyLatitude;
	}

	public double getCompanyLongitude() {
		return companyLongitude;
	}

	public void setCompanyLongitude(double companyLongitude) {
		this.companyLongitude = companyLongitude;
	}

	public String getCompanyUrl() {
		return companyUrl;
	}
	public void setCompanyUrl(String companyUrl) {
		this.companyUrl = companyUrl;
	}
	public boolean getShowShare() {
		return showShare;
	}
	public void setShowShare(boolean showShare) {
		this.showShare = showShare;
	}
	public boolean getShowAddFavorite() {
		return showAddFavorite;
	}
	public void setShowAddFavorite(boolean showAddFavorite) {
		this.showAddFavorite = showAddFavorite;
	}
	public boolean getShowRemoveFavorite() {
		return showRemoveFavorite;
	}
	public void setShowRemoveFavorite(boolean showRemoveFavorite) {
		this.showRemoveFavorite = showRemoveFavorite;
	}
	public JSONObject getTabDataCompany() {
		return tabDataCompany;
	}
	public void setTabDataCompany(JSONObject tabDataCompany) {
		this.tabDataCompany = tabDataCompany;
	}
	public JSONArray getTabDataDailyMenu() {
		return tabDataDailyMenu;
	}
	public void setTabDataDailyMenu(JSONArray tabDataDailyMenu) {
		this.tabDataDailyMenu = tabDataDailyMenu;
	}
	public JSONArray getTabDataCompleteMenu() {
		return tabDataCompleteMenu;
	}
	public void setTabDataCompleteMenu(JSONArray tabDataCompleteMenu) {
		this.tabDataCompleteMenu = tabDataCompleteMenu;
	}
	public JSONObject getTabDataAbout() {
		return tabDataAbout;
	}
	public void setTabDataAbout(JSONObject tabDataAbout) {
		this.tabDataAbout = tabDataAbout;
	}
	public JSONObject getTabDataOrders() {
		return tabDataOrders;
	}
	public void setTabDataOrders(JSONObject tabDataOrders) {
		this.tabDataOrders = tabDataOrders;
	}
	public JSONArray getTabDataGallery() {
		return tabDataGallery;
	}
	public void setTabDataGallery(JSONArray tabDataGallery) {
		this.tabDataGallery = tabDataGallery;
	}
	public int getAdapterPosition() {
		return adapterPosition;
	}
	public void setAdapterPosition(int adapterPosition) {
		this.adapterPosition = adapterPosition;
	}
	/**
	 * Read by onBackPressed to decide whether to return a favorite result.
	 */
	public boolean isRefreshHomeCards() {
		return refreshHomeCards;
	}
	public void setRefreshHomeCards(boolean refreshHomeCards) {
		this.refreshHomeCards = refreshHomeCards;
	}
	public boolean isRefreshIsFavorite() {
		return refreshIsFavorite;
	}
	public void setRefreshIsFavorite(boolean refreshIsFavorite) {
		this.refreshIsFavorite = refreshIsFavorite;
	}
	public boolean isOrderButtonDailyMenu() {
		return orderButtonDailyMenu;
	}
	public void setOrderButtonDailyMenu(boolean orderButtonDailyMenu) {
		this.orderButtonDailyMenu = orderButtonDailyMenu;
	}
	public boolean isOrderButtonCompleteMenu() {
		return orderButtonCompleteMenu;
	}
	public void setOrderButtonCompleteMenu(boolean orderButtonCompleteMenu) {
		this.orderButtonCompleteMenu = orderButtonCompleteMenu;
	}
	public boolean isOrderEnabledDailyMenu() {
		return orderEnabledDailyMenu;
	}
	public void setOrderEnabledDailyMenu(boolean orderEnabledDailyMenu) {
		this.orderEnabledDailyMenu = orderEnabledDailyMenu;
	}
	public boolean isOrderEnabledCompleteMenu() {
		return orderEnabledCompleteMenu;
	}
	public void setOrderEnabledCompleteMenu(boolean orderEnabledCompleteMenu) {
		this.orderEnabledCompleteMenu = orderEnabledCompleteMenu;
	}
	public String getOrderToastDailyMenu() {
		return orderToastDailyMenu;
	}
	public void setOrderToastDailyMenu(String orderToastDailyMenu) {
		this.orderToastDailyMenu = orderToastDailyMenu;
	}
	public String getOrderToastCompleteMenu() {
		return orderToastCompleteMenu;
	}
	public void setOrderToastCompleteMenu(String orderToastCompleteMenu) {
		this.orderToastCompleteMenu = orderToastCompleteMenu;
	}
	public boolean isFixMenu() {
		return fixMenu;
	}
	public void setFixMenu(boolean fixMenu) {
		this.fixMenu = fixMenu;
	}
	/**
	 * Unlike the tab data, toppings is not set in onCreate, so this returns null until the company
	 * object has loaded.
	 */
	public JSONArray getToppings() {
		return toppings;
	}
	public void setToppings(JSONArray toppings) {
		this.toppings = toppings;
	}
}
