package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A complete-menu category card: category id, name and the count text shown beside it.
 */
public class CompleteMenuCard implements FromJSON {
	public static final String TAG = "COMPLETE_MENU_CARD_OBJECT";
	private int categoryId;
	private String name, nr;

	public CompleteMenuCard() {}

	@Override
    public CompleteMenuCard fromJSON(JSONObject json) {
    	try {
    		// getInt also accepts a numeric string such as "15".
    		this.setCategoryId(json.getInt("idfcat"));
        	this.setName(json.getString("name"));
        	// Kept as text: it is set on a TextView, where an int would be read as a resource id.
        	this.setNr(json.getString("nr"));
        } catch (JSONException e) {
        	mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
        }

    	return this;
    }

	public int getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNr() {
		return nr;
	}

	public void setNr(String nr) {
		this.nr = nr;
	}

}
