/*
 * Holds app-wide state for the process: default SharedPreferences, one shared async HTTP client, a
 * cached auth token and user, and a Play Services flag, all prepared in onCreate. Most getters
 * read preferences with a fallback default, and setters write through and commit at once. The
 * three server calls (regId change, language change, logout) build their bodies with
 * getDefaultParams, which adds language, auth token, os, version name, country id and stored
 * regId. The GCM regId is stored with the app versionCode, and getRegId drops it once the
 * installed versionCode differs.
 */
package com.sytalia.android.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sytalia.android.R;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.object.User;
import com.sytalia.android.service.GCMManager;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

public class MyApp extends Application {
	private static final String TAG = "MENIUL_ZILEI_APP";
	private AsyncHttpClient asyncHttpClient;
	private SharedPreferences sharedPreferences;
	private String authToken;
	private User user;
	private boolean playServicesAvailable;
	/**
	 * Set in onCreate and returned by getContext; it is null until onCreate has run.
	 */
	private static Context mContext;

	/** Tracker used to track {@link Activity}s or whole app **/
	private Tracker mTracker;

	public MyApp() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mzLog.i(TAG, "onCreate");
		// Must run first: nearly every accessor below reads sharedPreferences, which is null
		// before this line.
		setPreferences(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

		// getRegId and saveRegId pass this static context to getAppVersion.
		mContext = this;

		asyncHttpClient = new AsyncHttpClient();
		asyncHttpClient.setLoggingEnabled(false);

		// check for Google Play Services
		checkPlayServices();

	}

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * 
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		// Lazy creation inside a synchronized method, so concurrent first callers share one
		// tracker.
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(R.xml.app_tracker);
		}
		return mTracker;
	}

	public void registerInBackground() {
		mzLog.d(TAG, "registerInBackground");
		// The regId is read and sent to the server on the background thread, because updateRegId
		// blocks on a synchronous request; an empty regId (none yet) skips the server update.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {

				// Stays null if GCMManager throws, so onPostExecute then logs null.
				String response = null;

				try {

					GCMManager gcm = GCMManager.getInstance(getBaseContext());
					mzLog.d(TAG, "gcm.regId: " + gcm.regId);

					// The regId is read as it is held by GCMManager at this moment; updateRegId
					// ignores it if empty.
					response = gcm.regId;
					updateRegId(response);

				} catch (Exception e) {
					mzLog.e(TAG, "FAILED TO GET GCM ID " + e.getMessage());
				}

				return response;
			}

			@Override
			protected void onPostExecute(String response) {
				// Runs on the main thread and only logs; the saved regId is handled inside
				// updateRegId.
				mzLog.d(TAG, "response: " + response);
			}

		}.execute();
	}

	public void updateRegId(final String newRegId) {
		mzLog.d(TAG, "updateRegId: " + newRegId);

		// A null or empty id sends nothing and leaves preferences unchanged.
		if (!TextUtils.isEmpty(newRegId)) {
			RequestParams params = getDefaultParams();
			params.put("newRegId", newRegId);

			// SyncHttpClient runs the handler before post returns and blocks the calling thread,
			// so this method belongs off the main thread, as in registerInBackground.
			SyncHttpClient client = new SyncHttpClient();
			client.setLoggingEnabled(false);

			client.post("https://api.daily-menu.example/index/changeregid", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					String response = new String(responseBody);

					try {
						JSONObject json = new JSONObject(response);

						// Only a success response marks the device registered and stores the id; a
						// failure or bad JSON keeps the old stored regId.
						if (Utils.isSuccess(json)) {
							GCMRegistrar.setRegisteredOnServer(getBaseContext(), true);

							// save regId in preferences
							mzLog.d(TAG, "saving the new regId: " + newRegId);
							saveRegId(newRegId);

						}
					} catch (Exception e) {
						mzLog.e(TAG, "Invalid updateRegId JSON: " + e.getMessage());
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					mzLog.d(TAG, "onFailure [updateRegId]");
				}
			});
		}
	}

	public static Context getContext() {
		return mContext;
	}

	protected int getAppVersionFromPreferences() {
		// Integer.MIN_VALUE is the default when no version was saved.
		return sharedPreferences.getInt("APP_VERSION", Integer.MIN_VALUE);
	}

	public String getRegId() {
		String regId = getRegIdFromPreferences();
		// getRegIdFromPreferences returns "" rather than null when the key is missing, so isEmpty
		// is safe here.
		if (regId.isEmpty()) {
			mzLog.d(TAG, "no regId in preferences");
			regId = "";
		} else {
			// Example: regId saved at versionCode 12, app now at 13, so both keys are removed and
			// "" is returned, telling the caller to register again.
			if (getAppVersionFromPreferences() != getAppVersion(mContext)) {
				mzLog.d(TAG, "app version has changed, no regId");
				removeRegId(); // app has been updated, a new registration is needed
				regId = "";
			}
		}

		return regId;
	}

	protected String getRegIdFromPreferences() {
		return sharedPreferences.getString("REG_ID", "");
	}

	public void saveRegId(String regId) {
		if (!TextUtils.isEmpty(regId)) {
			// The current versionCode is stored beside the id so getRegId can detect an update
			// later.
			int appVersion = getAppVersion(mContext);

			mzLog.d(TAG, "saving regId on app version: " + appVersion);

			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("REG_ID", regId);
			editor.putInt("APP_VERSION", appVersion);
			// commit writes synchronously; its boolean result is ignored.
			editor.commit();
		}
	}

	protected void removeRegId() {
		SharedPreferences.Editor e = sharedPreferences.edit();
		// Both keys are removed together so the regId/version pair never half-exists.
		e.remove("REG_ID");
		e.remove("APP_VERSION");
		e.commit();
	}

	public void setCountryId(int countryId) {
		// Only a positive id causes a write.
		if (countryId > 0) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Zero or negative ids keep the earlier value; getCountryId falls back to 1 when
			// nothing was written.
			editor.putInt("PREF_COUNTRY_ID", countryId);
			editor.commit();
		}
	}

	public int getCountryId() {
		return sharedPreferences.getInt("PREF_COUNTRY_ID", 1);
	}

	// language
	public void setApplicationLanguage(String language) {
		if (!TextUtils.isEmpty(language)) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("PREF_LANGUAGE", language);
			editor.commit();
		}
	}

	public String getApplicationLanguage() {
		// "" means no language chosen; getDefaultParams then leaves out lang.
		return sharedPreferences.getString("PREF_LANGUAGE", "");
	}

	public void removeApplicationLanguage() {
		sharedPreferences.edit().remove("PREF_LANGUAGE").commit();
	}

	public void changeApplicationLanguage(String language) {
		// An empty language is not stored by setApplicationLanguage, yet the locale below is still
		// applied.
		this.setApplicationLanguage(language);
		Locale newLocale = new Locale(language);
		Resources res = getApplicationContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		// A copy of the current configuration is changed and pushed back, affecting only the
		// application context's resources.
		Configuration conf = new Configuration(res.getConfiguration());
		conf.locale = newLocale;
		res.updateConfiguration(conf, dm);
	}

	public void updateLanguageOnServer(final String language) {
		RequestParams params = getDefaultParams();
		// Put after getDefaultParams, so this argument is sent under lang rather than the stored
		// language.
		params.put("lang", language);

		// The result is only logged; nothing local changes on success or failure.
		asyncHttpClient.post("https://api.daily-menu.example/index/setlang", params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);

				try {
					JSONObject json = new JSONObject(response);

					if (Utils.isSuccess(json)) {
						mzLog.d(TAG, "updateLanguageOnServer - success");
					}
				} catch (Exception e) {
					mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mzLog.d(TAG, "onFailure [updateLanguageOnServer]");
			}

		});
	}

	private void checkPlayServices() {
		mzLog.d(TAG, "checking play services in app");
		// Any result other than SUCCESS counts as unavailable.
		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS) {
			mzLog.d(TAG, "Google Play Services not available");
			this.setPlayServicesAvailable(false);
		} else {
			mzLog.d(TAG, "Google Play Services are available");
			this.setPlayServicesAvailable(true);
		}
	}

	public boolean isPlayServicesAvailable() {
		return playServicesAvailable;
	}

	public void setPlayServicesAvailable(boolean playServicesAvailable) {
		this.playServicesAvailable = playServicesAvailable;
	}

	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// The lookup failure becomes unchecked, so getRegId and saveRegId do not need to
			// handle it.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	@SuppressLint("InlinedApi")
	public void logout(final Activity activity) {
		asyncHttpClient.post("https://api.daily-menu.example/auth/logout", getDefaultParams(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);

				try {
					JSONObject json = new JSONObject(response);

					// Local user and token are cleared only after the server confirms; on failure
					// the user stays logged in locally.
					if (Utils.isSuccess(json)) {
						setUser(null);
						setAuthToken(null);

						Intent i = new Intent(activity, HomeActivity.class);
						// NEW_TASK is needed to start from the application context, and CLEAR_TASK
						// drops the back stack so HomeActivity is the new root; the lint
						// suppression on the method covers this flag.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						startActivity(i);
						activity.finish();

					}
				} catch (Exception e) {
					mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mzLog.d(TAG, "onFailure []");
			}
		});
	}

	public SharedPreferences getPreferences() {
		return sharedPreferences;
	}

	public void setPreferences(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
	}

	public String getAuthToken() {
		// Lazy load: an empty stored token leaves the field null, so callers can get null.
		if (authToken == null) {
			String authTokenFromSP = sharedPreferences.getString("PREF_AUTH_TOKEN", "");

			if (!TextUtils.isEmpty(authTokenFromSP)) {
				authToken = authTokenFromSP;
			}
		}

		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;

		SharedPreferences.Editor editor = sharedPreferences.edit();

		// Null or "" removes the key, so after a restart getAuthToken returns null.
		if (authToken == null || authToken.equals("")) {
			editor.remove("PREF_AUTH_TOKEN");
		} else {
			editor.putString("PREF_AUTH_TOKEN", authToken);
		}

		editor.commit();
	}

	public User getCurrentUser() {
		// If parsing fails, user stays null and the stored JSON is parsed again on the next call.
		if (user == null) {
			String userFromSP = sharedPreferences.getString("PREF_USER_DATA", "");
			if (!TextUtils.isEmpty(userFromSP)) {
				mzLog.d(TAG, "getting user from SP");
				try {
					user = new ObjectMapper().readValue(userFromSP, User.class);
				} catch (JsonParseException e) {
					e.printStackTrace();
				} catch (JsonMappingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return user;
	}

	public void setUser(User user) {
		this.user = user;

		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (user != null) {
			try {
				// If serialization throws, the stored entry is left as it was while the in-memory
				// user has already been replaced.
				String jsonString = new ObjectMapper().writeValueAsString(user);
				editor.putString("PREF_USER_DATA", jsonString);
			} catch (JsonProcessingException e) {
				e.printStackTrace();
			}
		} else {
			editor.remove("PREF_USER_DATA");
		}

		editor.commit();
	}

	public Double getLatitude() {
		String latitude = sharedPreferences.getString("PREF_DETECTED_LATITUDE", "");
		// An empty value yields 0.0; a stored "44.43" yields 44.43, and non-numeric text makes
		// Double.valueOf throw NumberFormatException.
		return (TextUtils.isEmpty(latitude)) ? new Double(0) : Double.valueOf(latitude);
	}

	public void setLatitude(Double latitude) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Kept as text under the same key as the String overload, so getLatitude parses both.
		editor.putString("PREF_DETECTED_LATITUDE", String.valueOf(latitude));
		editor.commit();
	}

	public void setLatitude(String latitude) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("PREF_DETECTED_LATITUDE", latitude);
		editor.commit();
	}

	public Double getLongitude() {
		String longitude = sharedPreferences.getString("PREF_DETECTED_LONGITUDE", "");
		// Same parsing as getLatitude: empty gives 0.0.
		return (TextUtils.isEmpty(longitude)) ? new Double(0) : Double.valueOf(longitude);
	}

	public void setLongitude(Double longitude) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("PREF_DETECTED_LONGITUDE", String.valueOf(longitude));
		editor.commit();
	}

	public void setLongitude(String longitude) {

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("PREF_DETECTED_LONGITUDE", longitude);
		editor.commit();
	}

	public void setCompleteMenu(int completeMenu) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("PREF_COMPLETE_MENU", completeMenu);
		editor.commit();
	}

	public boolean existsCompleteMenu() {
		// Only a stored 1 counts; 0, 2 or a missing key read as false.
		return sharedPreferences.getInt("PREF_COMPLETE_MENU", 0) == 1;
	}

	public RequestParams getDefaultParams() {
		// A fresh RequestParams on each call, so callers may add keys without affecting others.
		RequestParams params = new RequestParams();

		// get language
		String language = getApplicationLanguage();
		if (!TextUtils.isEmpty(language)) {
			params.put("lang", language);
		}

		// get auth
		String authTokenFromSP = getAuthToken();

		// getAuthToken may load the token from preferences here; with no token the auth key is
		// omitted.
		if (!TextUtils.isEmpty(authTokenFromSP)) {
			params.put("auth", authTokenFromSP);
		}

		// get os
		params.put("os", "android");

		// get version
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// The versionName text is sent, not the versionCode used for the regId check.
			String version = packageInfo.versionName;
			if (!TextUtils.isEmpty(version)) {
				params.put("version", version);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// country id
		String countryIdFromSP = String.valueOf(sharedPreferences.getInt("PREF_COUNTRY_ID", 1));
		// String.valueOf of an int is never empty, so idcountry is always sent, as "1" by default.
		if (!TextUtils.isEmpty(countryIdFromSP)) {
			params.put("idcountry", countryIdFromSP);
		}

		// reg id
		String regIdFromSP = sharedPreferences.getString("REG_ID", "");
		if (!TextUtils.isEmpty(regIdFromSP)) {
			params.put("regId", regIdFromSP);
		}

		return params;
	}
}
