/*
 * Parses a JSON array of menu item objects into SRCompleteMenuItem instances, appended in order to
 * this list, which is returned; existing entries are kept.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 
 * This class is used for parsing multiple complete menu items results
 * 
 */
public class SRCompleteMenuItemList extends ArrayList<SRCompleteMenuItem>
		implements FromJSONArray {
	private static final long serialVersionUID = 4597348522522329481L;
	public static final String TAG = "SR_COMPLETE_MENU_LIST_OBJECT";

	public SRCompleteMenuItemList fromJSONArray(JSONArray jMatchList) {
		int len = jMatchList.length();
		for (int i = 0; i < len; i++) {
			try {
				SRCompleteMenuItem m = new SRCompleteMenuItem()
						.fromJSON(jMatchList.getJSONObject(i));
				this.add(m);
			} catch (JSONException e) {
				// A non-object element is logged by index and skipped, while items whose own
				// fields fail to parse are still added.
				mzLog.e(TAG, "FAILED TO PARSE MATCH #" + String.valueOf(i));
			}
		}
		return this;
	}
}
