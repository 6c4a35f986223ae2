/*
 * Base for the app's screens. onCreate forces portrait, sets up the action bar and analytics, and
 * loads the city name, language and language list. setContentView places every subclass layout
 * inside a shared layout that contains the navigation drawer. onResume registers a connectivity
 * receiver, which onPause unregisters, and rebuilds the drawer from the current login state and
 * user type. A subclass must set showNavigationDrawer before onResume for the drawer to unlock.
 * Otherwise it stays locked closed and the home button acts as Back.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.loopj.android.http.AsyncHttpClient;
import com.sytalia.android.R;
import com.sytalia.android.adapter.DrawerAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.callback.OnDrawerItemClickListener;
import com.sytalia.android.object.DrawerItem;
import com.sytalia.android.object.User;
import com.sytalia.android.util.NetworkStateReceiver;
import com.sytalia.android.util.Utils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class BaseActivity extends AppCompatActivity {

	@SuppressWarnings("unused")
	private static final String TAG = "BASE_ACTIVITY";

	private MyApp mApp;
	private AsyncHttpClient asyncHttpClient;
	private NetworkStateReceiver mReceiver = new NetworkStateReceiver();
	private DrawerAdapter navDrawerAdapter;
	private DrawerLayout navDrawerLayout;
	private ActionBarDrawerToggle navDrawerToggle;
	private Tracker mTracker;
	private String cityName;
	private String language;
	/**
	 * Parallel arrays filled together by setLanguages: display labels and the short codes they
	 * were looked up from, index for index.
	 */
	private String[] languages;
	private String[] languagesShort;
	private boolean playServicesAvailable;

	/**
	 * Read by setupNavigationDrawer, onKeyDown, onOptionsItemSelected and onBackPressed. It
	 * decides whether the drawer can be opened.
	 */
	protected boolean showNavigationDrawer = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setElevation(0);
		}

		mApp = (MyApp) getApplication();

		if (getApp().isPlayServicesAvailable()) {
			setPlayServicesAvailable(true);
		} else {
			setPlayServicesAvailable(false);
		}

		GoogleAnalytics mGoogleAnalytics = GoogleAnalytics.getInstance(this);
		mGoogleAnalytics.enableAutoActivityReports(getApplication());
		mTracker = getApp().getDefaultTracker();
		mTracker.enableAdvertisingIdCollection(true);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// An unset city preference becomes an empty name.
		setCityName(prefs.getString("PREF_CITY_NAME", ""));
		setLanguage(getApp().getApplicationLanguage());

		try {
			// A stored language list that does not parse is logged here, and both language arrays
			// keep their previous (initially unset) values.
			JSONArray languagesArr = new JSONArray(prefs.getString("PREF_LANGUAGES", ""));
			setLanguages(languagesArr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created on first use and reused for the life of this activity instance, with library logging
	 * turned off.
	 */
	protected AsyncHttpClient getAsyncHttpClient() {
		if (asyncHttpClient == null) {
			asyncHttpClient = new AsyncHttpClient();
			asyncHttpClient.setLoggingEnabled(false);
		}

		return asyncHttpClient;
	}

	protected MyApp getApp() {
		return mApp;
	}

	/**
	 * Every layout ID passed in is inflated into content_frame of activity_main rather than
	 * becoming the root view. Inflating with attachToRoot false and then calling addView attaches
	 * it exactly once.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(R.layout.activity_main);
		ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
		View v = getLayoutInflater().inflate(layoutResID, contentFrame, false);
		contentFrame.addView(v);
	}

	/**
	 * Runs on every resume, so the drawer is rebuilt from scratch each time and reflects logins,
	 * logouts and language changes. The list's adapter is detached and emptied first. Items are
	 * then re-added with positions taken from the running index i.
	 */
	protected void setupNavigationDrawer() {
		navDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		if (!showNavigationDrawer) {
			navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		} else {
			ListView navDrawerList = (ListView) findViewById(R.id.nav_drawer_list);
			navDrawerList.setAdapter(null);

			if (navDrawerAdapter == null) {
				navDrawerAdapter = new DrawerAdapter(this);
			} else {
				navDrawerAdapter.clear();
				navDrawerAdapter.notifyDataSetChanged();
			}

			int i = -1;
			final String authToken = getApp().getAuthToken();
			User user = getApp().getCurrentUser();
			// A logged-in company user gets only the optional language block, the type-3 item and,
			// further down, logout.
			if (!Utils.isEmpty(authToken) && user != null && user.isCompany()) {
				// Language items are added only when more than one language is configured. The
				// selected entry is the current code's index in the short-code array, and indexOf
				// yields -1 when the code is absent.
				if (getLanguages().length > 1) {
					navDrawerAdapter.addItem(++i, 1, getString(R.string.nav_drawer_settings), R.drawable.settings_grey, null);
					navDrawerAdapter.addItem(++i, 2, getString(R.string.limba), getLanguagesShort(), getLanguages(), Arrays.asList(getLanguagesShort()).indexOf(getLanguage()),
							null);
				}
				navDrawerAdapter.addItem(++i, 3);
			} else {
				navDrawerAdapter.addItem(++i, 0, getString(R.string.application_title), R.drawable.drawer_icon_menu, new OnDrawerItemClickListener() {
					@Override
					public void OnClick(DrawerItem item) {
						closeNavigationDrawer();
						Intent i = new Intent(BaseActivity.this, HomeActivity.class);
						// Clearing the task and finishing makes HomeActivity the only activity
						// left in the back stack.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						finish();
					}
				});
				navDrawerAdapter.addItem(++i, 0, getString(R.string.restaurante), R.drawable.drawer_icon_restaurants, new OnDrawerItemClickListener() {
					@Override
					public void OnClick(DrawerItem item) {
						closeNavigationDrawer();
						Intent i = new Intent(BaseActivity.this, PlacesActivity.class);
						i.putExtra("INTENT_EXTRA_PLACES_RESTAURANTS", true);
						startActivity(i);
					}
				});

				// This entry appears only when MyApp reports that a complete menu exists.
				if (getApp().existsCompleteMenu()) {
					navDrawerAdapter.addItem(++i, 0, getString(R.string.complete_menu_activity), R.drawable.drawer_icon_complete_menu, new OnDrawerItemClickListener() {
						@Override
						public void OnClick(DrawerItem item) {
							closeNavigationDrawer();
							Intent i = new Intent(BaseActivity.this, CompleteMenuActivity.class);
							startActivity(i);
						}
					});
				}

				if (Utils.isEmpty(authToken)) {
					if (getLanguages().length > 1) {
						navDrawerAdapter.addItem(++i, 1, getString(R.string.nav_drawer_settings), R.drawable.settings_grey, null);
						navDrawerAdapter.addItem(++i, 2, getString(R.string.limba), getLanguagesShort(), getLanguages(), Arrays.asList(getLanguagesShort()).indexOf(getLanguage()),
								null);
					}
					navDrawerAdapter.addItem(++i, 3);
				} else {
					navDrawerAdapter.addItem(++i, 0, getString(R.string.my_account_activity), R.drawable.settings_grey, new OnDrawerItemClickListener() {
						@Override
						public void OnClick(DrawerItem item) {
							closeNavigationDrawer();
							Intent i = new Intent(BaseActivity.this, MyAccountActivity.class);
							startActivity(i);
						}
					});

					navDrawerAdapter.addItem(++i, 3);
				}
			}

			// Logged-in users get a logout entry. Everyone else gets sign-in and sign-up entries.
			if (!Utils.isEmpty(authToken)) {
				navDrawerAdapter.addItem(++i, 0, getString(R.string.logout), new OnDrawerItemClickListener() {
					@Override
					public void OnClick(DrawerItem item) {
						closeNavigationDrawer();
						getApp().logout(BaseActivity.this);
					}
				});
			} else {
				navDrawerAdapter.addItem(++i, 0, getString(R.string.sign_in_activity), new OnDrawerItemClickListener() {
					@Override
					public void OnClick(DrawerItem item) {
						closeNavigationDrawer();
						Intent i = new Intent(BaseActivity.this, SignInActivity.class);
						startActivity(i);
					}
				});
				navDrawerAdapter.addItem(i + 1, 0, getString(R.string.sign_up_activity), new OnDrawerItemClickListener() {
					@Override
					public void OnClick(DrawerItem item) {
						closeNavigationDrawer();
						Intent i = new Intent(BaseActivity.this, SignUpActivity.class);
						startActivity(i);
					}
				});
			}

			// A tap closes the drawer and runs whatever listener was stored with the item at that
			// position.
			navDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
					closeNavigationDrawer();
					DrawerItem item = navDrawerAdapter.getItem(position);
					item.onClick();
				}
			});

			navDrawerList.setAdapter(navDrawerAdapter);
			navDrawerAdapter.notifyDataSetChanged();

			// The two zero arguments pass no open or close description strings.
			navDrawerToggle = new ActionBarDrawerToggle(this, /* host Activity */
					navDrawerLayout, /* DrawerLayout object */
					0, 0);

			navDrawerLayout.setDrawerListener(navDrawerToggle);
			navDrawerToggle.syncState();

			// Unlocked only after the adapter and toggle are in place. The other branch locks the
			// drawer closed instead.
			navDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	/**
	 * Does nothing until setupNavigationDrawer has found the drawer layout.
	 */
	public void closeNavigationDrawer() {
		if (navDrawerLayout != null) {
			navDrawerLayout.closeDrawers();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toggle exists only when the drawer was set up, so screens without a drawer skip
		// this.
		if (navDrawerToggle != null) {
			navDrawerToggle.syncState();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (navDrawerToggle != null) {
			navDrawerToggle.onConfigurationChanged(newConfig);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The hardware menu key toggles the left drawer when it is enabled. The key is consumed in
		// either case, so it never reaches the default menu handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (showNavigationDrawer) {
				if (navDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
					navDrawerLayout.closeDrawer(Gravity.LEFT);
				} else {
					navDrawerLayout.openDrawer(Gravity.LEFT);
				}
			}

			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter f = new IntentFilter();
		f.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Paired with unregisterReceiver in onPause, so the receiver only listens while the
		// activity is in the foreground.
		registerReceiver(mReceiver, f);

		setupNavigationDrawer();

		// Each resume sends one screen-view hit named after the activity title.
		mTracker = getApp().getDefaultTracker();
		if (mTracker != null) {
			mTracker.setScreenName(getTitle().toString());
			mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mReceiver);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;

		// The drawer toggle gets the first chance at the item. Home then falls back to Back only
		// when there is no usable drawer, and the event is consumed either way.
		if (navDrawerToggle != null && navDrawerToggle.onOptionsItemSelected(item)) {
			result = true;
		} else {
			int itemId = item.getItemId();
			if (itemId == android.R.id.home) {
				if (!showNavigationDrawer || navDrawerToggle == null) {
					onBackPressed();
				}

				result = true;
			} else {
				result = super.onOptionsItemSelected(item);
			}
		}

		return result;
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer before it ever leaves the activity.
		if (showNavigationDrawer && navDrawerLayout != null && navDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
			navDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	public void setPageTitle(String title) {
		// An empty title is ignored and the current one stays.
		if (title.length() > 0) {
			if (getSupportActionBar() != null) {
				getSupportActionBar().setTitle(title);
			}
		}
	}

	/**
	 * restart the application from the beginning
	 */
	public void restartActivity() {
		Intent intent = new Intent(this, SplashActivity.class);
		// Starts the splash screen without a transition animation and finishes this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
		finish();
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	public boolean playServicesAvailable() {
		return playServicesAvailable;
	}

	public void setPlayServicesAvailable(boolean playServicesAvailable) {
		this.playServicesAvailable = playServicesAvailable;
	}

	/**
	 * Each entry is a short code, looked up as a string resource of that name in this package to
	 * get its label. For a code such as "en", the label is the string resource named en. The
	 * fields are assigned only after the whole loop succeeds, so a JSON error leaves the old
	 * arrays in place.
	 */
	public void setLanguages(JSONArray languagesArr) {
		try {
			String[] tmpLanguages;
			String[] tmpLanguagesShort;

			int nr = languagesArr.length();
			tmpLanguages = new String[nr];
			tmpLanguagesShort = new String[nr];
			for (int i = 0; i < nr; i++) {
				String shortLanguage = languagesArr.get(i).toString();
				tmpLanguagesShort[i] = shortLanguage;
				int resId = getResources().getIdentifier(shortLanguage, "string", getPackageName());
				tmpLanguages[i] = getString(resId);
			}

			languages = tmpLanguages;
			languagesShort = tmpLanguagesShort;
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String[] getLanguages() {
		return languages;
	}

	public String[] getLanguagesShort() {
		return languagesShort;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with reportActivityStop in onStop, so analytics sees each visible period of the
		// activity.
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

}
