/*
 * Builds an HTTP client whose default POST parameters come from the app's default shared
 * preferences and its package info. newInstance runs the private constructor, which reads the
 * preferences, stores the context and then calls setDefaultParams. With a null context, only the
 * parent's defaults are set and an error is logged.
 */
package com.sytalia.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class MyHttpClient extends HttpUtils {
	private static final String TAG = "HTTP_CLIENT";
	private Context context;
	private SharedPreferences sharedPreferences;

	private MyHttpClient(Context context) {
		// Get SharedPreferences
		if (context == null) {
			mzLog.e(TAG, "NO CONTEXT SET");
		} else {
			sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		}
		// The context is stored before setDefaultParams runs because that method skips every
		// preference read while context is null, and sharedPreferences is set only when context is
		// non-null.
		this.context = context;
		setDefaultParams();
	}

	@Override
	public void setDefaultParams() {
		// The parent's defaults are added first, followed by the parameters below.
		super.setDefaultParams();

		if (context != null) {
			// Set LANGUAGE
			String language = sharedPreferences.getString("PREF_LANGUAGE", "");
			if (!Utils.isEmpty(language)) {
				addPostParam("lang", language);
			}

			// Set AUTHENTICATION TOKEN
			String authTokenFromSP = sharedPreferences.getString("PREF_AUTH_TOKEN", "");
			if (!Utils.isEmpty(authTokenFromSP)) {
				addPostParam("auth", authTokenFromSP);
			}

			// Set OS
			addPostParam("os", "android");

			// Set VERSION
			try {
				// A missing package drops only the version parameter; the country and registration
				// parameters are still added.
				PackageInfo manager = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				String version = manager.versionName;
				if (!Utils.isEmpty(version)) {
					addPostParam("version", version);
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Set PREF_COUNTRY_ID
			String countryIdFromSP = String.valueOf(sharedPreferences.getInt("PREF_COUNTRY_ID", 1));
			// String.valueOf of an int is never empty, so idcountry is always sent; with no stored
			// value it is 1.
			if (!Utils.isEmpty(countryIdFromSP)) {
				addPostParam("idcountry", countryIdFromSP);
			}

			// Set REG ID
			String regIdFromSP = sharedPreferences.getString("REG_ID", "");
			if (!Utils.isEmpty(regIdFromSP)) {
				addPostParam("regId", regIdFromSP);
			}
		} else {
			mzLog.e(TAG, "NULL CONTEXT");
		}
	}

	public static MyHttpClient newInstance(Context context) {
		return new MyHttpClient(context);
	}
}
