/*
 * Shows a paged, scrollable list of home cards fetched from the server for the coordinates stored
 * on the app object, or, when either coordinate is zero, a country dialog followed by a city
 * dialog so the user can pick a place. A manual refresh or a return from location settings asks
 * the network location provider for one fix, posts it to the server and reloads page 1. A
 * five-second timer gives up and hands off to SplashActivity with both coordinates zeroed. The
 * fields page, stopLoading, showFavorites and homeCardsAdapter are shared by loadHomeCards,
 * homeCardsLoaded, the scroll listener and every refresh path. The loader dialog exists only after
 * the first onResume.
 */
package com.sytalia.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.adapter.HomeCardsAdapter;
import com.sytalia.android.object.AvailableCity;
import com.sytalia.android.object.AvailableCountry;
import com.sytalia.android.object.HomeCard;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import cz.msebera.android.httpclient.Header;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself as the list's scroll listener in onCreate, so onScrollStateChanged decides when
 * the next page is requested.
 */
public class HomeActivity extends BaseActivity implements
        OnScrollListener {

    private static String TAG = "HOME_ACTIVITY";
    private ListView homeCardsListView;
    private HomeCardsAdapter homeCardsAdapter;
    /**
     * Set to true once the adapter holds as many cards as the server's total; every path that
     * restarts at page 1 sets it back to false, so paging can run again.
     */
    private boolean stopLoading = false;
    /**
     * page is 1-based and sent with every list request; perPage is the page size sent to the
     * server; threshold is how many rows from the end of the list the last visible row must reach
     * before the next page loads.
     */
    private int page, perPage = 15, threshold = 5;
    private SharedPreferences sharedPreferences;
    private LocationManager locationManager;
    private TextView noHomeCardsView;
    /**
     * showFavorites adds the favorites-only flag to list requests and picks which of the two state
     * menu items is visible; fewResultsShowing stops the few-results banner from being added more
     * than once per activity.
     */
    private boolean showFavorites, fewResultsShowing;
    /**
     * These keep the last non-empty warning text, because loadHomeCards only overwrites them when
     * the response carries the matching key.
     */
    private String fewResultsTitle, fewResultsContent;
    /**
     * Created in onResume, so it is still null during onCreate; showProgressBar and
     * hideProgressBar check for that.
     */
    public Dialog dLoader;
    public Dialog locationDialog;
    /**
     * Written by locationListener and read by the five-second timeout runnable; both run on the
     * main thread, so the runnable sees whether a fix arrived before it fired.
     */
    private boolean locationFound = false;
    /**
     * Read only on the chooser path; showAvailableCountries and showAvailableCities index into it
     * directly.
     */
    private ArrayList<AvailableCountry> availableCountries;
    /**
     * citySelected tells the cities dialog's dismiss listener whether to reopen the countries
     * dialog; dismissed tells the countries dialog's listener whether to finish the activity.
     */
    private boolean citySelected;
    private boolean dismissed;
    /**
     * Set when the user is sent to location settings, then consumed by the next onResume so the
     * location request runs only once on return.
     */
    private boolean tryToEnableLocation = false;

    public HomeActivity() {
        showNavigationDrawer = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");

        setContentView(R.layout.activity_home);
        setPageTitle(getResources().getString(R.string.app_name));

        // Holds the last-refresh timestamp string used by onResume's five-minute check.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // get list of available countries
        availableCountries = getIntent().getParcelableArrayListExtra("INTENT_EXTRA_CHOOSE_COUNTRY_LIST");

        setPage(1);
        setShowFavorites(false);
        setPageTitle(getString(R.string.application_title));
        // Stamping the time here means the first onResume computes a difference near zero and does
        // not trigger an extra reload on top of the one started below.
        resetLastRefresh();

        // Both coordinates must be non-zero to load cards; a zero in either one, such as after a
        // location timeout, sends the user to the country chooser instead.
        if ((getApp().getLatitude() != 0) && (getApp().getLongitude() != 0)) {
            mzLog.d(TAG, "no popup for countries");

            // initialize ListView and TextView
            homeCardsListView = (ListView) findViewById(R.id.homeCardsList);
            homeCardsListView.setOnScrollListener(this);
            // The list and empty view are only looked up on this branch, so on the chooser branch
            // they stay null. The load started next runs before onResume creates dLoader, so no
            // loader dialog appears for it.
            noHomeCardsView = (TextView) findViewById(R.id.noHomeCards);

            // retrieve home cards
            loadHomeCards();

        } else {
            mzLog.d(TAG, "showing popup for countries");

            // show available countries
            showAvailableCountries();
        }
    }

    // show available countries
    public void showAvailableCountries() {
        // Stays true unless a country row is clicked, so closing the dialog any other way (back
        // key or an outside tap) finishes the activity.
        dismissed = true;

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.city_country_layout);

        LinearLayout mLayout = (LinearLayout) dialog.findViewById(R.id.cityCountryLayout);
        TextView mView;
        // Each country becomes one inflated row; the loop index is captured so the click knows
        // which country's cities to show.
        final int countriesNr = availableCountries.size();
        for (int i = 0; i < countriesNr; i++) {

            final AvailableCountry oneCountry = availableCountries.get(i);
            final int index = i;
            mView = (TextView) getLayoutInflater().inflate(R.layout.city_country_item, mLayout, false);
            mView.setText(oneCountry.getName());
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cities dialog is opened first, and dismissed is cleared before this
                    // dialog is dismissed, so the dismiss listener below does not finish the
                    // activity.
                    mzLog.d(TAG, "clicked on country[" + index + "]: " + oneCountry.getName());

                    // show available cities
                    showAvailableCities(index);

                    // this option was clicked
                    dismissed = false;
                    dialog.dismiss();
                }
            });
            mLayout.addView(mView);
        }

        // user has not selected a country
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mzLog.d(TAG, "onDismiss countries popup");

                if (dismissed) {
                    finish();
                }
            }
        });

        dialog.show();

    }

    /**
     * index is the position in availableCountries of the country the user tapped; the dialog lists
     * that country's cities, built the same way as the countries dialog.
     */
    public void showAvailableCities(int index) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        dialog.setContentView(R.layout.city_country_layout);

        LinearLayout mLayout = (LinearLayout) dialog.findViewById(R.id.cityCountryLayout);
        TextView mView;
        AvailableCountry availableCountry = availableCountries.get(index);
        final ArrayList<AvailableCity> availableCities = availableCountry.getCities();
        final int citiesNr = availableCities.size();
        for (int i = 0; i < citiesNr; i++) {

            final AvailableCity oneCity = availableCities.get(i);
            final int which = i;
            mView = (TextView) getLayoutInflater().inflate(R.layout.city_country_item, mLayout, false);
            mView.setText(oneCity.getName());
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mzLog.d(TAG, "clicked on city[" + which + "]: " + oneCity.getName());

                    // save coordinates
                    mzLog.d(TAG, "saving coordinates: lat[" + oneCity.getLatitude() + "], lng[" + oneCity.getLongitude() + "]");
                    // The chosen city's coordinates become the app-wide position that
                    // loadHomeCards will send; citySelected is then set before dismissing, so the
                    // listener below does not reopen the countries dialog.
                    getApp().setLatitude(Double.valueOf(oneCity.getLatitude()));
                    getApp().setLongitude(Double.valueOf(oneCity.getLongitude()));

                    // a city has been selected
                    citySelected = true;

                    // this option was clicked
                    dialog.dismiss();

                    // Hands control to SplashActivity and finishes this instance rather than
                    // loading cards here.
                    Intent i = new Intent(HomeActivity.this, SplashActivity.class);
                    startActivity(i);
                    finish();
                }
            });
            mLayout.addView(mView);
        }

        // user has not selected a city
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mzLog.d(TAG, "onDismiss cities popup");

                // Closing the cities dialog without a choice reopens the countries dialog, and
                // backing out of that one finishes the activity, so the list is never shown
                // without a chosen place.
                if (!citySelected) {
                    // display back the list of countries, so that the user
                    // doesn't get to come back to this page
                    showAvailableCountries();
                } else {
                    mzLog.d(TAG, "citySelected is true, doing nothing");
                }
            }
        });

        dialog.show();

    }

    @Override
    protected void onResume() {
        super.onResume();
        mzLog.i(TAG, "onResume");

        // dialog loader, made once, so a loader showing over a pause is still the one hidden later
        if (dLoader == null) {
            dLoader = new Dialog(this);
            dLoader.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dLoader.setContentView(R.layout.loading);
            // The loader covers the whole window with a transparent background.
            dLoader.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            dLoader.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }

        // check if 5 minutes have passed since the last refresh
        String lastRefresh = getLastRefresh();
        // The preference defaults to an empty string when no refresh has been stamped, and the
        // check is skipped in that case.
        if (!lastRefresh.equals("")) {
            mzLog.d(TAG, "computing lastRefresh difference");
            try {
                // Parses the same pattern that resetLastRefresh writes; a string in any other
                // shape throws ParseException, which is logged below and skips the refresh.
                long lastRefreshTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(lastRefresh).getTime();
                long nowTime = new Date().getTime();

                // toMinutes truncates, so 5 minutes 59 seconds gives 5 and does not refresh, while
                // 6 minutes 0 seconds gives 6 and does.
                long differenceInMinutes = TimeUnit.MILLISECONDS.toMinutes(nowTime - lastRefreshTime);
                long differenceInSeconds = TimeUnit.MILLISECONDS.toSeconds(nowTime - lastRefreshTime);
                mzLog.d(TAG, "differenceInSeconds: " + differenceInSeconds + ", differenceInMinutes: " + differenceInMinutes);
                // with the country chooser showing there is no list to refresh
                if (differenceInMinutes > 5 && homeCardsListView != null) {
                    mzLog.d(TAG, "5 minutes have passed, refreshing cards");
                    // The timestamp is reset before reloading, so the next five-minute window
                    // starts now.
                    resetLastRefresh();
                    miniRefresh();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // True only when the user pressed OK in the refresh dialog and went to location settings.
        if (tryToEnableLocation) {
            mzLog.d(TAG, "tryToEnableLocation");
            // user has returned from LocationSettings, we need to try to acquire the location
            tryToEnableLocation = false;

            // If the provider is still disabled on return, nothing further happens and the current
            // list stays.
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                showProgressBar();
                locationFound = false;
                // A minimum time and distance of zero asks for a fix as soon as one is available;
                // locationListener takes it from there.
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                // give up if there's no location within 5 seconds
                Long timeoutLength = (long) 5 * 1000;
                // The runnable is posted to the main thread's handler and checks locationFound
                // after 5 × 1000 = 5000 ms.
                Handler h = new Handler();
                h.postDelayed(new Runnable() {
                    public void run() {
                        mzLog.d(TAG, "the time has passed");

                        // remove location updates
                        locationManager.removeUpdates(locationListener);

                        // When a fix did arrive, locationListener has already stopped updates and
                        // started updateLocation, so the timer does nothing more.
                        if (locationFound) {
                            mzLog.d(TAG, "location has been found, aborting");
                        } else {
                            // a timeout before location has been found
                            getApp().setLatitude(0.0);
                            getApp().setLongitude(0.0);
                            hideProgressBar();

                            // restart splash activity
                            Intent i = new Intent(HomeActivity.this, SplashActivity.class);
                            startActivity(i);
                            finish();
                        }
                    }
                }, timeoutLength);
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the loader if it is showing, so the dialog is not left open once the activity is
        // destroyed.
        hideProgressBar();
    }

    /**
     * Restarts the list on page 1 of normal (non-favorite) cards. It requires homeCardsListView,
     * which is only set on onCreate's list branch.
     */
    public void miniRefresh() {
        // go back to page 1
        setPage(1);
        stopLoading = false;
        setShowFavorites(false);
        // Rebuilds the menu so onCreateOptionsMenu shows the item matching showFavorites.
        supportInvalidateOptionsMenu();
        // Dropping and detaching the adapter makes homeCardsLoaded create a fresh one, so old
        // cards are not mixed with the reloaded page.
        homeCardsAdapter = null;
        homeCardsListView.setAdapter(null);

        // refresh cards
        loadHomeCards();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);

        // refresh option
        menu.findItem(R.id.action_refresh).setVisible(true);

        // map option
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (resultCode == ConnectionResult.SUCCESS) {
            menu.findItem(R.id.action_map).setVisible(true);
        }

        // what to show - favorites or normal
        if (getShowFavorites()) {
            menu.findItem(R.id.action_showing_favorite_items).setVisible(true);
        } else {
            menu.findItem(R.id.action_showing_normal_items).setVisible(true);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Runs the same network-location flow as onResume when the provider is on; otherwise
            // it asks the user to enable location or go back to picking a city.
            case R.id.action_refresh:
                mzLog.d(TAG, "reloading home items");

                if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    showProgressBar();
                    locationFound = false;
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

                    // give up if there's no location within 5 seconds
                    Long timeoutLength = (long) 5 * 1000;
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            mzLog.d(TAG, "the time has passed");

                            // remove location updates
                            locationManager.removeUpdates(locationListener);

                            if (locationFound) {
                                mzLog.d(TAG, "location has been found, aborting");
                            } else {
                                // a timeout before location has been found
                                getApp().setLatitude(0.0);
                                getApp().setLongitude(0.0);
                                hideProgressBar();

                                // restart splash activity
                                Intent i = new Intent(HomeActivity.this, SplashActivity.class);
                                startActivity(i);
                                finish();
                            }
                        }
                    }, timeoutLength);
                } else {
                    // No location request was started on this branch, so any loader is closed
                    // before the dialog appears.
                    hideProgressBar();

                    // access location dialog
                    AlertDialog.Builder locationBuilder = new AlertDialog.Builder(HomeActivity.this);
                    locationBuilder
                            .setTitle(getString(R.string.refresh_title))
                            .setCancelable(true)
                            .setMessage(getString(R.string.refresh_confirmation))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Picked up by onResume when the user returns from the
                                    // settings screen.
                                    tryToEnableLocation = true;
                                    Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(i);
                                }
                            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mzLog.d(TAG, "refreshing manually");
                            // Cancel zeroes both coordinates and restarts through SplashActivity,
                            // which leads a new HomeActivity to the country chooser.
                            getApp().setLatitude(0.0);
                            getApp().setLongitude(0.0);

                            // refresh the page manually, so it goes back to CITY level
                            Intent i = new Intent(HomeActivity.this, SplashActivity.class);
                            startActivity(i);
                            finish();
                        }
                    });

                    // show location access dialog
                    locationDialog = locationBuilder.create();
                    locationDialog.show();
                }
                return true;

            case R.id.action_search:
                Intent searchIntent = new Intent(this, SearchActivity.class);
                startActivity(searchIntent);

                return true;

            case R.id.action_map:
                Intent mapIntent = new Intent(this, MapActivity.class);
                // Started for a result so onActivityResult can copy favorite changes made on the
                // map back into the list.
                startActivityForResult(mapIntent, Extras.REQUEST_MAP);
                return true;

            // This item is visible while normal cards are shown; selecting it switches to
            // favorites from page 1. The adapter is replaced in homeCardsLoaded because the page
            // is 1.
            case R.id.action_showing_normal_items:
                mzLog.d(TAG, "will show favorite cards");
                // refresh cards from page 1
                setShowFavorites(true);
                supportInvalidateOptionsMenu();
                setPage(1);
                stopLoading = false;
                loadHomeCards();
                return true;

            case R.id.action_showing_favorite_items:
                mzLog.d(TAG, "will show normal cards");
                // refresh cards from page 1
                miniRefresh();
                return true;
        }

        // Unhandled items, such as the search item's siblings defined elsewhere, fall through to
        // BaseActivity.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts a new position to the server and, only when the server reports success, stores it on
     * the app object and reloads page 1 of normal cards. Any other outcome only closes the loader.
     */
    private void updateLocation(final double lat,
                                final double lng) {

        RequestParams params = getApp().getDefaultParams();
        params.put("lat", lat);
        params.put("lng", lng);

        mzLog.d(TAG, "updateLocation url: https://api.lunchbox.example/index/setlocation?" + params.toString());

        // API call
        getAsyncHttpClient().post("https://api.lunchbox.example/index/setlocation", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);

                try {
                    JSONObject json = new JSONObject(response);

                    if (Utils.isSuccess(json)) {

                        mzLog.d(TAG, "reloading home page");
                        // keep the new location, so the list reloads near it
                        getApp().setLatitude(lat);
                        getApp().setLongitude(lng);
                        // reset page back to 1
                        setPage(1);
                        stopLoading = false;
                        setShowFavorites(false);
                        // Detaching the list's adapter before loading means that, because the page
                        // is 1, homeCardsLoaded builds a new adapter instead of appending to the
                        // old one.
                        homeCardsListView.setAdapter(null);
                        if (homeCardsAdapter != null) {
                            homeCardsAdapter.notifyDataSetChanged();
                        }

                        loadHomeCards();
                    } else {
                        // problem with setlocation
                        mzLog.d(TAG, "setlocation did not work");

                        hideProgressBar();
                    }

                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                    hideProgressBar();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mzLog.d(TAG, "onFailure [updateLocation]");
                hideProgressBar();
            }
        });
    }

    /**
     * Requests one page of cards for the stored coordinates using the current page and
     * showFavorites, then passes the parsed cards, the server's total, its optional empty-list
     * message and its redirect flag to homeCardsLoaded.
     */
    private void loadHomeCards() {

        RequestParams params = getApp().getDefaultParams();
        params.put("lat", getApp().getLatitude());
        params.put("lng", getApp().getLongitude());
        params.put("page", getPage());
        params.put("perPage", perPage);
        // The favorites-only flag is sent only while showFavorites is true; otherwise the key is
        // left out.
        if (getShowFavorites()) {
            params.put("onlyfavorites", 1);
        }

        mzLog.d(TAG, "loadHomeCards url: https://api.lunchbox.example/index/mzlist?" + params.toString());

        // The loader is closed in both onSuccess and onFailure below, whatever the response.
        showProgressBar();
        // API call
        getAsyncHttpClient().post("https://api.lunchbox.example/index/mzlist", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if (Utils.isSuccess(json)) {

                        // getJSONObject throws if few_results_warning is missing; the exception is
                        // caught below, so no cards are shown for that response.
                        JSONObject fewResultsObj = json.getJSONObject("few_results_warning");
                        if (fewResultsObj.has("title")) {
                            fewResultsTitle = fewResultsObj.getString("title");
                        }
                        if (fewResultsObj.has("content")) {
                            fewResultsContent = fewResultsObj.getString("content");
                        }

                        // Left empty when absent, so homeCardsLoaded falls back to the built-in
                        // no-cards text.
                        String noResultsMessage = "";
                        if (json.has("no_results_msg")) {
                            noResultsMessage = json.getString("no_results_msg");
                        }

                        boolean redirectToCompleteMenu = false;
                        // Only the exact string "1" turns the redirect on.
                        if (json.has("redir_to_complete")) {
                            redirectToCompleteMenu = json.getString("redir_to_complete").equals("1");
                        }

                        ArrayList<HomeCard> items = new ArrayList<HomeCard>();
                        JSONArray itemsArr = json.getJSONArray("results");
                        int len = itemsArr.length();
                        // Each element of results becomes one HomeCard, in server order.
                        for (int i = 0; i < len; i++) {
                            items.add(new HomeCard().fromJSON(itemsArr.getJSONObject(i)));
                        }
                        // total is the server's count of all matching cards across every page;
                        // homeCardsLoaded compares it with the adapter's count to stop paging.
                        homeCardsLoaded(items, json.getInt("total"), noResultsMessage, redirectToCompleteMenu);
                    }
                } catch (Exception e) {
                    // Malformed JSON and missing required keys (results, total,
                    // few_results_warning) all land here and are only logged.
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }

                hideProgressBar();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mzLog.d(TAG, "onFailure [loadHomeCards]");

                hideProgressBar();
            }
        });

    }

    /**
     * Applies one page of results to the list, then shows the few-results banner and the
     * complete-menu redirect when the server asked for them.
     */
    private void homeCardsLoaded(ArrayList<HomeCard> cards,
                                 int maxCards,
                                 String noResultsMessage,
                                 boolean redirectToCompleteMenu) {

        if (cards.size() > 0) {
            // if there are cards to show
            homeCardsListView.setVisibility(View.VISIBLE);
            noHomeCardsView.setVisibility(View.GONE);

            // A new adapter is created on page 1 even if one exists, so a reload replaces the old
            // cards; later pages append to the current adapter.
            if ((homeCardsAdapter == null) || (getPage() == 1)) {

                // init homeCardsAdapter
                homeCardsAdapter = new HomeCardsAdapter(HomeActivity.this);
                homeCardsListView.setAdapter(homeCardsAdapter);
            }

            homeCardsAdapter.addAll(cards);
            homeCardsAdapter.notifyDataSetChanged();

            // With perPage 15 and a total of 30, the second page brings the count to 30, which
            // equals the total, and paging stops. A count that never equals the total leaves
            // paging on.
            if (homeCardsAdapter.getCount() == maxCards) {
                // loaded all cards, stop loading more
                stopLoading = true;
            }

        } else {
            // no cards to show

            if (getPage() == 1) {
                // An empty first page of favorites shows a message and falls back to normal cards.
                // An empty page after the first changes nothing, stopLoading included.
                if (getShowFavorites()) {
                    Toast.makeText(this, getString(R.string.no_favorites), Toast.LENGTH_LONG).show();
                    // back to all cards, from page 1
                    miniRefresh();

                } else {
                    // first page and no results
                    homeCardsListView.setVisibility(View.GONE);
                    // Uses the server's message when it is non-empty, otherwise the built-in
                    // string.
                    noHomeCardsView.setText(Utils.isEmpty(noResultsMessage) ? getString(R.string.no_home_cards) : noResultsMessage);
                    noHomeCardsView.setVisibility(View.VISIBLE);
                }
            }
        }

        // Shown at most once per activity, when either the stored title or the stored content is
        // non-empty; fewResultsShowing is never cleared in this class.
        if (!fewResultsShowing && ((!Utils.isEmpty(fewResultsTitle)) || (!Utils.isEmpty(fewResultsContent)))) {
            mzLog.d(TAG, "showing fewResultsLayout");
            fewResultsShowing = true;
            RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.homeLayout);
            LinearLayout fewResultsLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.few_results_layout, mainLayout, false);
            if (!Utils.isEmpty(fewResultsTitle)) {
                TextView mTitle = (TextView) fewResultsLayout.findViewById(R.id.fewResultsTitle);
                mTitle.setText(fewResultsTitle);
                mTitle.setVisibility(View.VISIBLE);
            }
            if (!Utils.isEmpty(fewResultsContent)) {
                TextView mContent = (TextView) fewResultsLayout.findViewById(R.id.fewResultsContent);
                mContent.setText(fewResultsContent);
                mContent.setVisibility(View.VISIBLE);
            }
            RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // The banner is pinned to the bottom of the root RelativeLayout, over the list.
            lparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            fewResultsLayout.setLayoutParams(lparams);
            fewResultsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(HomeActivity.this, CompleteMenuActivity.class));
                }
            });
            mainLayout.addView(fewResultsLayout);
        }

        // The redirect is skipped when the app object reports no complete menu.
        if (redirectToCompleteMenu) {
            // open the CompleteMenuActivity
            if (getApp().existsCompleteMenu()) {
                Intent i = new Intent(HomeActivity.this, CompleteMenuActivity.class);
                startActivity(i);
            }
        }
    }

    // infinite scroll related
    @Override
    public void onScroll(AbsListView view,
                         int firstVisibleItem,
                         int visibleItemCount,
                         int totalItemCount) {
    }

    // infinite scroll related
    @Override
    public void onScrollStateChanged(AbsListView view,
                                     int scrollState) {
        // Loads the next page only when scrolling stops, paging has not ended, and the last
        // visible row is within threshold rows of the end. With 15 rows and threshold 5, a last
        // visible position of 10 or more triggers it.
        if (!stopLoading && (scrollState == OnScrollListener.SCROLL_STATE_IDLE) && (homeCardsListView.getLastVisiblePosition() >= (homeCardsListView.getCount() - threshold))) {
            // load more cards
            mzLog.d(TAG, "loading more elements...");
            // The page is advanced before the request, so loadHomeCards sends the new number, and
            // homeCardsLoaded appends because the page is no longer 1.
            setPage(getPage() + 1);
            loadHomeCards();
        }
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Public entry point that forwards to addFavorite; position is the card's index in
     * homeCardsAdapter.
     */
    public void addToFavorites(HomeCard homeCard,
                               int position) {
        addFavorite(homeCard, position);
    }

    /**
     * Asks the server to add the card's company to favorites. On success it marks the card at the
     * captured position as favorite and redraws that row; on failure nothing changes locally.
     */
    private void addFavorite(final HomeCard homeCard,
                             final int position) {

        RequestParams params = getApp().getDefaultParams();
        params.put("idcmp", homeCard.getCompanyId());

        String url = "https://api.lunchbox.example/index/addtofavorites";

        mzLog.d(TAG, "addFavorite url: " + url + "?" + params.toString());

        // API call
        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if (Utils.isSuccess(json)) {
                        Toast.makeText(HomeActivity.this, getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();

                        // position is the adapter index captured when the request was made, so it
                        // assumes the list has not been reloaded meanwhile.
                        homeCardsAdapter.getItem(position).setFavorite(true);

                        updateItemAtPosition(position);
                    }
                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mzLog.d(TAG, "onFailure [addFavorite]");
            }
        });
    }

    /**
     * Public entry point that forwards to removeFavorite; same position rule as addToFavorites.
     */
    public void removeFromFavorites(HomeCard homeCard,
                                    int position) {

        removeFavorite(homeCard, position);
    }

    /**
     * Mirror of addFavorite: on server success it clears the card's favorite flag and redraws its
     * row.
     */
    private void removeFavorite(final HomeCard homeCard,
                                final int position) {

        RequestParams params = getApp().getDefaultParams();
        params.put("idcmp", homeCard.getCompanyId());

        String url = "https://api.lunchbox.example/index/removefromfavorites";

        mzLog.d(TAG, "removeFavorite url: " + url + "?" + params.toString());

        // API call
        getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = new String(responseBody);
                mzLog.d(TAG, response);

                try {
                    JSONObject json = new JSONObject(response);

                    if (Utils.isSuccess(json)) {
                        Toast.makeText(HomeActivity.this, getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();

                        homeCardsAdapter.getItem(position).setFavorite(false);

                        updateItemAtPosition(position);
                    }
                } catch (Exception e) {
                    mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                mzLog.d(TAG, "onFailure [removeFavorite]");
            }
        });
    }

    /**
     * Redraws one row without reloading the list by passing the adapter the row view currently on
     * screen for that position.
     */
    private void updateItemAtPosition(int position) {
        int visiblePosition = homeCardsListView.getFirstVisiblePosition();
        // ListView children cover only the visible rows, so the adapter position is shifted by the
        // first visible position. For example, position 12 with first visible 10 is child 2.
        View v = homeCardsListView.getChildAt(position - visiblePosition);
        // update single cell
        homeCardsListView.getAdapter().getView(
                position,
                v,
                homeCardsListView
        );
    }

    /**
     * The position travels to CompanyActivity and back, so onActivityResult can update the same
     * card.
     */
    public void goToCompany(String companyId,
                            String companyName,
                            int position) {

        Intent i = new Intent(HomeActivity.this, CompanyActivity.class);
        i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
        i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
        i.putExtra("INTENT_EXTRA_POSITION", position);
        startActivityForResult(i, Extras.REQUEST_COMPANY);
    }

    public void addOrderFromDailyMenu(String companyId,
                                      String details,
                                      String price) {

        // An empty auth token means no logged-in user, so an error dialog is shown instead of the
        // order screen.
        if (Utils.isEmpty(getApp().getAuthToken())) {
            // not logged in
            DialogUtils.buildErrorDialog(HomeActivity.this, getString(R.string.not_logged)).show();
        } else {

            Intent i = new Intent(HomeActivity.this, AddOrderActivity.class);
            i.putExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID", companyId);
            i.putExtra("INTENT_EXTRA_ADD_ORDER_DETAILS", details);
            i.putExtra("INTENT_EXTRA_ADD_ORDER_PRICE", price);
            // The order type is passed as the string "1" for orders made from the daily menu.
            i.putExtra("INTENT_EXTRA_ADD_ORDER_TYPE", "1");
            startActivity(i);
        }
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        // Results other than RESULT_OK are ignored, so cancelling either activity leaves the list
        // unchanged.
        if (resultCode == RESULT_OK) {

            mzLog.d(TAG, "Request code: " + requestCode);

            switch (requestCode) {
                case Extras.REQUEST_COMPANY:

                    mzLog.d(TAG, "refresh homeCard from CompanyActivity");

                    // return from CompanyActivity
                    int adapterPosition = data.getIntExtra("INTENT_EXTRA_POSITION", -1);
                    // -1 is the default when the position extra is missing, and that case is
                    // skipped; a missing favorite extra counts as false.
                    if (adapterPosition > -1) {
                        // update loadedCards info
                        homeCardsAdapter.getItem(adapterPosition).setFavorite(data.getBooleanExtra("INTENT_EXTRA_IS_FAVORITE", false));
                        // update favorite button manually
                        updateItemAtPosition(adapterPosition);
                    }
                    break;

                case Extras.REQUEST_MAP:

                    mzLog.d(TAG, "refresh homeCard from MapActivity");

                    // return from MapActivity
                    String tmpCompanyId = data.getStringExtra("INTENT_EXTRA_FAVORITE_COMPANY_ID");
                    // The map result carries a company id rather than a position, so every loaded
                    // card with that id is updated and redrawn.
                    if (!Utils.isEmpty(tmpCompanyId) && homeCardsAdapter != null) {
                        // compare ids (no adapter while no cards were loaded)

                        int cardsCount = homeCardsAdapter.getCount();
                        for (int i = 0; i < cardsCount; i++) {

                            HomeCard crd = homeCardsAdapter.getItem(i);
                            if (crd.getCompanyId().equals(tmpCompanyId)) {
                                // update isFavorite
                                crd.setFavorite(data.getBooleanExtra("INTENT_EXTRA_IS_FAVORITE", false));

                                updateItemAtPosition(i);
                            }
                        }
                    }
            }
        }
    }

    /**
     * Stores the current time as text in the same pattern onResume parses; commit writes it
     * synchronously before returning.
     */
    public void resetLastRefresh() {
        String currentDateAndTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
        sharedPreferences.edit().putString("PREF_LAST_REFRESH", currentDateAndTime).commit();
    }

    /**
     * Returns an empty string when no refresh time has ever been stored.
     */
    public String getLastRefresh() {
        return sharedPreferences.getString("PREF_LAST_REFRESH", "");
    }

    public boolean getShowFavorites() {
        return showFavorites;
    }

    public void setShowFavorites(boolean showFavorites) {
        this.showFavorites = showFavorites;
    }

    /**
     * Does nothing before onResume has created the loader.
     */
    private void showProgressBar() {
        if (dLoader != null) {
            dLoader.show();
        }
    }

    /**
     * Dismisses only when the loader exists and is showing.
     */
    private void hideProgressBar() {
        if (dLoader != null) {
            if (dLoader.isShowing()) {
                dLoader.dismiss();
            }
        }
    }

    /**
     * Shared by the refresh menu item and onResume's settings-return path; both register it with
     * the network provider and pair it with a five-second timeout.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // called when the location is changed
            mzLog.d(TAG, "onLocationChanged");

            if (location != null) {
                double lat = location.getLatitude(), lng = location.getLongitude();
                // Marking the fix found and removing updates right away means only the first
                // non-null fix is used and the timeout runnable does nothing.
                locationFound = true;

                // stop location updates
                locationManager.removeUpdates(this);

                mzLog.d(TAG, "lat: " + lat + ", lng: " + lng);
                // A fix with either coordinate equal to zero is not sent, matching onCreate's rule
                // that zero means no location.
                if ((lat != 0) && (lng != 0)) {
                    updateLocation(lat, lng);
                }
            }
        }

        @Override
        public void onStatusChanged(String provider,
                                    int status,
                                    Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

}
