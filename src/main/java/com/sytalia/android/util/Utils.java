package com.sytalia.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.sytalia.android.R;
import com.sytalia.android.object.DefaultCategory;
import com.sytalia.android.object.TimeInterval;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	public static final String TAG = "UTILS";

	/**
	 * Milliseconds, to match Location.getTime(): 2 × 60 × 1000 = 120000.
	 */
	private static final int TWO_MINUTES = 1000 * 60 * 2;

	/**
	 * Get MD5 string, zero-padded to 32 hex characters
	 * 
	 * @param string
	 * @return hex hash, or null on error
	 */
	public static String md5(String string) {
		String zeros = "00000000000000000000000000000000";

		String result = null;

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			byte[] bytes = string.getBytes("UTF-8");
			md.update(bytes, 0, bytes.length);

			// BigInteger.toString(16) drops leading zeros, so the digest can be shorter than 32
			// hex digits. Prepending 32 zeros and keeping the last 32 puts them back. For example,
			// a 30-digit result becomes 62 characters and is cut to 32, starting with "00".
			result = zeros + new BigInteger(1, md.digest()).toString(16);

			result = result.substring(result.length() - 32);

			mzLog.i(TAG, "md5: " + result + " (" + string + ")");
		} catch (Exception e) {
			// Any failure, including a null input, makes the method return null.
			mzLog.e(TAG, "ERROR GENERATING MD5 HASH");
		}

		return result;
	}

	/**
	 * Get screen width
	 * 
	 * @param context
	 * 
	 * @return screen width
	 */
	public static int getScreenWidth(Context context) {
		int columnWidth = 0;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point point = new Point();
		// getSize does not exist on older API levels, so the deprecated getWidth/getHeight are
		// used there. Only the width is returned.
		try {
			display.getSize(point);
		} catch (java.lang.NoSuchMethodError ignore) { // Older device
			point.x = display.getWidth();
			point.y = display.getHeight();
		}
		columnWidth = point.x;

		return columnWidth;
	}

	/**
	 * Return ArrayList of DefaultCategory
	 * 
	 * @param context
	 * @return ArrayList<DefaultCategory>
	 */
	public static ArrayList<DefaultCategory> getDefaultCategories(Context context) {
		// The list keeps insertion order, not id order, and the ids are not contiguous (toppings
		// uses 120).
		ArrayList<DefaultCategory> defaultCategories = new ArrayList<DefaultCategory>();

		defaultCategories.add(new DefaultCategory(15, context.getString(R.string.def_cat_pizza), R.drawable.icon_category_pizza));
		defaultCategories.add(new DefaultCategory(4, context.getString(R.string.def_cat_paste), R.drawable.icon_category_paste));
		defaultCategories.add(new DefaultCategory(14, context.getString(R.string.def_cat_supe), R.drawable.icon_category_supe));
		defaultCategories.add(new DefaultCategory(6, context.getString(R.string.def_cat_porc), R.drawable.icon_category_porc));
		defaultCategories.add(new DefaultCategory(7, context.getString(R.string.def_cat_pui), R.drawable.icon_category_pui));
		defaultCategories.add(new DefaultCategory(8, context.getString(R.string.def_cat_vita), R.drawable.icon_category_vita));
		defaultCategories.add(new DefaultCategory(9, context.getString(R.string.def_cat_peste), R.drawable.icon_category_peste));
		defaultCategories.add(new DefaultCategory(2, context.getString(R.string.def_cat_garnituri), R.drawable.icon_category_garnituri));
		defaultCategories.add(new DefaultCategory(3, context.getString(R.string.def_cat_gustari_calde), R.drawable.icon_category_gustari_calde));
		defaultCategories.add(new DefaultCategory(5, context.getString(R.string.def_cat_platouri), R.drawable.icon_category_platouri));
		defaultCategories.add(new DefaultCategory(13, context.getString(R.string.def_cat_specialitati), R.drawable.icon_category_specialitati));
		defaultCategories.add(new DefaultCategory(17, context.getString(R.string.def_cat_dulciuri), R.drawable.icon_category_dulciuri));
		defaultCategories.add(new DefaultCategory(10, context.getString(R.string.def_cat_salate), R.drawable.icon_category_salate));
		defaultCategories.add(new DefaultCategory(11, context.getString(R.string.def_cat_salate_muraturi), R.drawable.icon_category_muraturi));
		defaultCategories.add(new DefaultCategory(12, context.getString(R.string.def_cat_sosuri_dressinguri), R.drawable.icon_category_sosuri));
		defaultCategories.add(new DefaultCategory(16, context.getString(R.string.def_cat_altele), R.drawable.icon_category_altele));
		defaultCategories.add(new DefaultCategory(18, context.getString(R.string.def_cat_fast_food), R.drawable.icon_category_fast_food));
		defaultCategories.add(new DefaultCategory(19, context.getString(R.string.def_cat_mancaruri_baza), R.drawable.icon_category_mancaruri_baza));
		defaultCategories.add(new DefaultCategory(120, context.getString(R.string.def_cat_toppings), R.drawable.icon_category_toppings));

		return defaultCategories;
	}

	/**
	 * Phone Click Action: dials directly for one number, otherwise lets the user pick one
	 * 
	 * @param context
	 * @param phones
	 */
	public static void phoneClickAction(final Context context, final String[] phones) {
		int phonesNr = phones.length;
		mzLog.d(TAG, "number of phones: " + phonesNr);
		// An empty array does nothing. ACTION_DIAL only opens the dialer with the number filled
		// in; the user still places the call.
		if (phonesNr > 0) {
			if (phonesNr == 1) {
				String phoneNumber = phones[0];
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				context.startActivity(callIntent);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.select_phone)).setItems(phones, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + phones[which]));
						context.startActivity(callIntent);
					}
				});
				builder.create().show();
			}
		}
	}

	/**
	 * Returns true if response is success
	 * 
	 * @param response
	 */
	public static boolean isSuccess(JSONObject response) {
		try {
			// This matches only the string value "success"; a value of another type is never
			// equal. A missing key throws JSONException and gives false.
			if (response.get("result").equals("success")) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Returns true if response is success
	 * 
	 * @param responseText
	 */
	public static boolean isSuccess(String responseText) {
		try {
			// Text that is not valid JSON also gives false.
			JSONObject response = new JSONObject(responseText);

			if (response.get("result").equals("success")) {
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Get currency name
	 * 
	 * @param context
	 * @return either "lei" or "ft"
	 */
	public static String getCurrency(Context context) {
		int countryId = PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_COUNTRY_ID", 1);

		String currency = "lei";
		// Only id 2 maps to "ft". Id 1, the default, and every other id get "lei".
		if (countryId == 2) {
			currency = "ft";
		}

		return currency;
	}

	/**
	 * Returns min price
	 * 
	 * @param context
	 */
	public static int getMinPrice(Context context) {
		int countryId = PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_COUNTRY_ID", 1);

		int minPrice = 10;
		// Every id other than 1 gets the 500 to 5000 range, not only id 2. Id 1 gets 10 to 100.
		if (countryId != 1) {
			minPrice = 500;
		}

		return minPrice;
	}

	/**
	 * Returns max price
	 * 
	 * @param context
	 */
	public static int getMaxPrice(Context context) {
		int countryId = PreferenceManager.getDefaultSharedPreferences(context).getInt("PREF_COUNTRY_ID", 1);

		int maxPrice = 100;
		if (countryId != 1) {
			maxPrice = 5000;
		}

		return maxPrice;
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		boolean result = false;

		if (currentBestLocation == null) {
			// A new location is always better than no location
			mzLog.d(TAG, "currentBestLocation is null");
			result = true;
		} else {

			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// A delta of exactly ±120000 ms is neither significantly newer nor older, so it falls
			// through to the accuracy check.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			// If it's been more than two minutes since the current location, use the new location
			// because the user has likely moved
			if (isSignificantlyNewer) {
				mzLog.d(TAG, "isSignificantlyNewer");
				result = true;
				// If the new location is more than two minutes older, it must be worse
			} else if (isSignificantlyOlder) {
				mzLog.d(TAG, "isSignificantlyOlder");
				result = false;
			} else {

				// Check whether the new location fix is more or less accurate
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// Being more than 200 m worse rejects even a newer fix from the same provider.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate) {
					mzLog.d(TAG, "isMoreAccurate");
					result = true;
				} else if (isNewer && !isLessAccurate) {
					mzLog.d(TAG, "isNewer && !isLessAccurate");
					result = true;
				} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
					mzLog.d(TAG, "isNewer && !isSignificantlyLessAccurate && isFromSameProvider");
					result = true;
				}
			}
		}

		return result;
	}

	/** Checks whether two providers are the same */
	private static boolean isSameProvider(String provider1, String provider2) {
		if (provider1 == null) {
			// Two null providers count as the same provider.
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Returns true if text is empty or null
	 * 
	 * @param text
	 */
	public static boolean isEmpty(String text) {

		// Text made only of whitespace is not treated as empty.
		if (text == null || text.equals("")) {
			return true;
		}

		return false;
	}

	/**
	 * Parse JSONArray to time intervals
	 * 
	 * @param timeIntervals
	 * @return parsed times
	 */
	public static ArrayList<TimeInterval> parseTimeIntervals(JSONArray timeIntervals) {
		ArrayList<TimeInterval> timeIntervalsList = new ArrayList<TimeInterval>();

		if (timeIntervals.length() > 0) {
			for (int i = 0; i < timeIntervals.length(); i++) {
				try {
					JSONObject obj = timeIntervals.getJSONObject(i);

					// Each element is an object whose first name is the day and whose value is the
					// hours. Any other names are ignored.
					String day = obj.names().get(0).toString();
					String hours = obj.getString(day);

					timeIntervalsList.add(new TimeInterval(day, hours));
				} catch (JSONException e) {
					// A malformed element is skipped, so the returned list can be shorter than the
					// array.
					e.printStackTrace();
				}
			}
		}

		return timeIntervalsList;
	}

	/**
	 * Return pixel equivalent of dp for current device
	 * 
	 * @param context
	 * @param sizeInDp
	 * @return pixel equivalent
	 */
	public static int convertDpToPx(Context context, int sizeInDp) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel: 11 dp at density 1.5 gives 16.5 + 0.5 = 17.
		return (int) (sizeInDp * scale + 0.5f);
	}
}
