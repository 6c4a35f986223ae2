/*
 * Builds a list of CompleteMenuItem objects, one for each element of a JSON array.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CompleteMenuItemList extends ArrayList<CompleteMenuItem> implements FromJSONArray {
	private static final long serialVersionUID = 4597348522522329481L;
	public static final String TAG = "COMPLETE_MENU_LIST_OBJECT";
	 
    /**
     * Appends to this list, so calling it twice on the same array adds every item again.
     */
    public CompleteMenuItemList fromJSONArray(JSONArray json) {
		int len = json.length();
		for (int i = 0; i < len; i ++) {
			try {
				add(new CompleteMenuItem().fromJSON(json.getJSONObject(i)));
			} catch (JSONException e) {
				mzLog.e(TAG, "FAILED TO PARSE MATCH #" + String.valueOf(i));
			}
		}		
		
		return this;
  	}	
}
