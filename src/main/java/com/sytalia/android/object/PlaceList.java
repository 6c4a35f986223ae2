/*
 * Turns a JSON array of place objects into Place instances appended in input order to this list,
 * and returns the list itself.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * This class is used for parsing multiple 'place' items in a search response.
 *
 */
public class PlaceList extends ArrayList<Place> implements FromJSONArray {
	private static final long serialVersionUID = 4597348522522329481L;
	public static final String TAG = "PLACE_LIST_OBJECT";

	public PlaceList fromJSONArray(JSONArray jMatchList) {
		int len = jMatchList.length();
		for (int i = 0; i < len; i++) {
			try {
				Place m = new Place().fromJSON(jMatchList.getJSONObject(i));
				this.add(m);
			} catch (JSONException e) {
				// An element that is not a JSON object is logged by index and skipped, so [obj,
				// "x", obj] yields two places and logs match #1.
				mzLog.e(TAG, "FAILED TO PARSE MATCH #" + String.valueOf(i));
			}
		}
		return this;
	}	
}
