/*
 * Start-up screen that tries for one location fix and makes sure the device has a server
 * registration id. It then posts the coordinates to the server, applies the reply and opens the
 * home or business-places screen. Start-up runs through startApplication. It is reached
 * immediately when location is skipped or unavailable; otherwise it comes from a location update,
 * a suspended or failed Play Services connection, or a 10-second timer. applicationStarted is set
 * there and checked by the callbacks and the timer, so they do not start the app a second time.
 * Failed requests show an error dialog whose OK calls startApplication again.
 */
package com.sytalia.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.AvailableCountry;
import com.sytalia.android.object.User;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = "SPLASH_ACTIVITY";

    // LOCATION VARS
    private LocationManager locationManager;
    /**
     * Stays null when the location path is skipped; onDestroy checks for that before touching it.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Assigned in onCreate right after connect(); onConnected reads it later, once the
     * asynchronous connection completes.
     */
    private LocationRequest mLocationRequest;

    /**
     * Default shared preferences, where getLocation stores the country, city and language list
     * from the server.
     */
    private SharedPreferences sharedPreferences;
    private MyApp myApp;
    private AsyncHttpClient asyncHttpClient;
    /**
     * Set at the top of startApplication and read by every delayed path, so only the first of the
     * fix, the timeout or a connection problem starts the app.
     */
    private boolean applicationStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mzLog.i(TAG, "onCreate");
        if (getSupportActionBar() != null)
            getSupportActionBar().hide();

        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        myApp = (MyApp)getApplication();
        asyncHttpClient = new AsyncHttpClient();
        asyncHttpClient.setLoggingEnabled(false);

        // When the extra is true, location lookup is skipped: the stored app language is removed
        // and start-up runs with whatever coordinates the app object already holds.
        if (getIntent().getBooleanExtra("INTENT_EXTRA_NO_LOCATION", false)) {
            mzLog.d(TAG, "we already have location");
            myApp.removeApplicationLanguage();
            startApplication();
        } else {
            // location logic here
            if (myApp.isPlayServicesAvailable() && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
                mGoogleApiClient.connect();

                // A single high-accuracy fix is requested; the request expires after 10 s, and
                // with no fix by then the app starts without a location.
                mLocationRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(10 * 1000)        // 10 seconds, in milliseconds
                        .setFastestInterval(1 * 2000)  // 2 seconds, in milliseconds
                        .setNumUpdates(1)
                        .setExpirationDuration( 10 * 1000 );
                // Timeout fallback matching the request's 10-second expiry: if no fix or
                // connection callback has started the app, and the activity is not already
                // closing, it starts without a new location.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!applicationStarted && !isFinishing()) startApplication();
                    }
                }, 10 * 1000);

            } else {
                mzLog.d(TAG, "no play services, or location not enabled");
                startApplication();
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Updates are removed only while connected and before disconnecting; an unconnected client
        // is left as it is.
        if (mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mzLog.d(TAG, "disconnecting api client and removing updates");
                LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                mGoogleApiClient.disconnect();
            } else {
                mzLog.d(TAG, "api client not connected");
            }
        }
    }

    // *********************************************************************************************
    // LOCATION METHODS
    // *********************************************************************************************
    @Override
    public void onConnected(Bundle bundle) {
        mzLog.d(TAG, "onConnected");
        // With setNumUpdates(1) at most one location is delivered to onLocationChanged.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended or failed connection starts the app with the stored coordinates instead of
        // waiting for the timer.
        if (!applicationStarted) startApplication();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (!applicationStarted) startApplication();
    }

    @Override
    public void onLocationChanged(Location location) {
        mzLog.d(TAG, "received new location: " + location);
        // A null location is ignored, leaving the timer to start the app. A real fix is saved on
        // the app object first, so getLocation sends the new coordinates.
        if (location != null) {
            myApp.setLatitude(location.getLatitude());
            myApp.setLongitude(location.getLongitude());
            if (!applicationStarted) startApplication();
        }
    }

    // *********************************************************************************************
    // API METHODS
    // *********************************************************************************************
    public void startApplication() {
        // The flag is set before any request, so location callbacks or the timer arriving later
        // skip this. showStartError also calls this method, so a retry checks the regId again.
        applicationStarted = true;
        // With no regId the device registers first, and that reply calls getLocation; otherwise
        // getLocation runs directly.
        if (TextUtils.isEmpty(myApp.getRegId())) {
            mzLog.i(TAG, "first registration for regId...");
            registerInBackgroundFromSite();
        } else {
            mzLog.i(TAG, "regId: " + myApp.getRegId());
            getLocation();
        }
    }

    /**
     * Sends the current coordinates and applies the server's reply: profile refresh when signed
     * in, saved country, city and languages, app language, menu mode, then the next screen. A
     * missing key, or a request failure, shows an error whose OK tries again.
     */
    private void getLocation() {
        // The app's default parameters are extended with the current coordinates, which may still
        // be the stored ones when no fix arrived.
        RequestParams params = myApp.getDefaultParams();
        params.put("lat", myApp.getLatitude());
        params.put("lng", myApp.getLongitude());
        asyncHttpClient.post("https://api.appservice.example/index/getlocation", params,
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    try {
                        JSONObject json = new JSONObject(response);
                        // A reply that Utils.isSuccess rejects is left unhandled here: no dialog
                        // opens and no screen follows.
                        if (Utils.isSuccess(json)) {
                            // The profile is read only for a signed-in user; in that case the
                            // profile key must be present or the catch below shows the start
                            // error.
                            if (!TextUtils.isEmpty(myApp.getAuthToken())) {
                                User user = (new User()).fromJSON(json.getJSONObject("profile"));
                                myApp.setUser(user);
                            }

                            /* Save Actual Location & Available Languages */
                            int countryId = json.getInt("idcountry");
                            int cityId = json.getInt("idoras");
                            String cityName = json.getString("city");
                            String defLang = json.getString("deflang");
                            JSONArray languages = json.getJSONArray("languages");
                            // commit() writes synchronously, so these preferences are saved before
                            // the language and navigation steps run. The language list is stored
                            // as the JSON array's text.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putInt("PREF_COUNTRY_ID", countryId);
                            editor.putInt("PREF_CITY_ID", cityId);
                            editor.putString("PREF_CITY_NAME", cityName);
                            editor.putString("PREF_LANGUAGES", languages.toString());
                            editor.commit();

                            /* Manage Application Language */
                            String defaultLanguage = myApp.getApplicationLanguage();
                            if (TextUtils.isEmpty(defaultLanguage)) {
                                mzLog.d(TAG, "defaultLanguage is empty, setting it to defLang: " + defLang);
                                defaultLanguage = defLang;
                            } else {
                                // we check if the saved language is still in the list,
                                // else we set the default as defLang
                                boolean found = false;
                                if (languages.length() > 0) {
                                    for (int i = 0; i < languages.length(); i++) {
                                        if (languages.getString(i).equals(defaultLanguage)) {
                                            found = true;
                                            break;
                                        }
                                    }
                                }
                                if (!found) {
                                    mzLog.d(TAG, "defaultLanguage[" + defaultLanguage + "] not found, switching to defLang[" +
                                            defLang + "]");
                                    defaultLanguage = defLang;
                                }
                            }
                            myApp.changeApplicationLanguage(defaultLanguage);

                            myApp.setCompleteMenu(json.getInt("meniu_complet"));

                            /* Get Chose Country List */
                            JSONArray availableCountriesAndCities = json.getJSONArray("available_cities_countries");
                            int count = availableCountriesAndCities.length();
                            final ArrayList<AvailableCountry> countriesList = new ArrayList<>();
                            // An empty array leaves countriesList empty; it is still passed to the
                            // home screen as an empty list.
                            if (count > 0) {
                                for (int i = 0; i < count; i++)
                                    countriesList.add(new AvailableCountry().fromJSON(availableCountriesAndCities.getJSONObject(i)));
                            }

                            /* SHOW MESSAGE IF IS NECESSARY */
                            Runnable startHomeActivityRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    boolean isCompany = false;
                                    // getCurrentUser is consulted only when an auth token exists,
                                    // matching the profile refresh above. A company account opens
                                    // the business places without the country list, using NEW_TASK
                                    // with SINGLE_TOP.
                                    if (!TextUtils.isEmpty(myApp.getAuthToken()) && myApp.getCurrentUser().isCompany())
                                        isCompany = true;
                                    if (isCompany) {
                                        Intent bizPlacesIntent = new Intent(SplashActivity.this,
                                                BizPlacesActivity.class);
                                        bizPlacesIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                        startActivity(bizPlacesIntent);
                                        finish();
                                    } else {
                                        // we start home activity with the list of available countries
                                        Intent homeIntent = new Intent(SplashActivity.this, HomeActivity.class);
                                        homeIntent.putParcelableArrayListExtra("INTENT_EXTRA_CHOOSE_COUNTRY_LIST", countriesList);
                                        startActivity(homeIntent);
                                        finish();
                                    }
                                }
                            };
                            // Used instead of navigation when the server marks a system stop; it
                            // only closes this screen.
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            };
                            // All three keys must be present, or the catch shows the start error.
                            // Both title and text must be non-empty to show the dialog. With
                            // mz_system_stop "1" the dialog gets the finishing runnable, with any
                            // other value the navigation runnable; with no message, navigation
                            // runs at once.
                            String dialogTitle = json.getString("mz_system_msg_title");
                            String dialogText = json.getString("mz_system_msg");
                            boolean systemStop = json.getString("mz_system_stop").equals("1");
                            if (!TextUtils.isEmpty(dialogTitle) && !TextUtils.isEmpty(dialogText)) {
                                DialogUtils.buildSystemDialog(
                                    SplashActivity.this,
                                    dialogTitle,
                                    dialogText,
                                    systemStop ? runnable : startHomeActivityRunnable).show();
                            } else {
                                startHomeActivityRunnable.run();
                            }
                        }
                    } catch (Exception e) {
                        // Covers bad JSON and any missing key anywhere in the reply, including
                        // those read after preferences were already saved.
                        mzLog.e(TAG, "Invalid getlocation JSON " + e.getMessage());
                        showStartError();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mzLog.d(TAG, "onFailure [getLocation]");
                    showStartError();
                }
            });
    }

    private void registerInBackgroundFromSite() {
        asyncHttpClient.post(
            "https://api.appservice.example/index/getregid",
            myApp.getDefaultParams(),
            new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String response = new String(responseBody);
                    try {
                        JSONObject json = new JSONObject(response);
                        if (Utils.isSuccess(json)) {
                            // The server issues a numeric regId, saved as a string. A value of
                            // zero or below, or a reply that isSuccess rejects, ends start-up here
                            // with no dialog and no next screen.
                            int regId = json.getInt("regId");
                            if (regId > 0) {
                                myApp.saveRegId(String.valueOf(regId));
                                // Push registration through the app object is started only when
                                // Play Services is present; getLocation runs either way.
                                if (myApp.isPlayServicesAvailable())
                                    myApp.registerInBackground();
                                getLocation();
                            }
                        }
                    } catch (Exception e) {
                        mzLog.e(TAG, e.getMessage());
                        showStartError();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    mzLog.d(TAG, "onFailure [registerInBackgroundFromSite]");
                    showStartError();
                }
            });

    }

    /** A failed start request or reply: the error's OK starts again from the step that failed. */
    private void showStartError() {
        // Each failure builds a new dialog. Because OK reruns startApplication, a retry after a
        // failed registration repeats registration, while a retry after a failed getLocation goes
        // straight to getLocation once the regId has been saved.
        DialogUtils.buildErrorDialog(this, getString(R.string.start_failed), new Runnable() {
            @Override
            public void run() {
                startApplication();
            }
        }).show();
    }

}
