/*
 * Builds a list of HomeCard objects, one for each element of a JSON array.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class HomeCardList extends ArrayList<HomeCard> implements FromJSONArray {
	private static final long serialVersionUID = 4597348522522329481L;
	public static final String TAG = "HOME_CARD_LIST_OBJECT";
	 
    @Override
    public HomeCardList fromJSONArray(JSONArray json) {
		int len = json.length();
		for (int i = 0; i < len; i ++) {
			try {
				add(new HomeCard().fromJSON(json.getJSONObject(i)));
			} catch (JSONException e) {
				mzLog.e(TAG, "FAILED TO PARSE MATCH #" + String.valueOf(i));
			}
		}		
		
		return this;
  	}	
}
