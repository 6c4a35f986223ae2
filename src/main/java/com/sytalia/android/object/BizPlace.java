/*
 * Holds a business place with a string id, a name, an orders-enabled flag and an orders text. It
 * is filled from JSON through fromJSON or from a Parcel through CREATOR. The flag travels as the
 * text "1" or "0" in both JSON and Parcel form, and is turned into a boolean on read.
 */
package com.sytalia.android.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

public class BizPlace implements FromJSON, Parcelable {
	public static final String TAG = "BIZ_PLACE_OBJECT";
	private String id, name, ordersText;
	private boolean ordersEnabled;
	
	@SuppressWarnings("unused") 
    public static final Parcelable.Creator<BizPlace> CREATOR = new Parcelable.Creator<BizPlace>() {

        public BizPlace createFromParcel(Parcel source) {
            return new BizPlace(source);
        }

        public BizPlace[] newArray(int size) {
            return new BizPlace[size];
        }
    };
    
	public BizPlace() {}
	
	public BizPlace fromJSON(JSONObject json) {
		try {
			this.setId(json.getString("idcmp"));
			this.setName(json.getString("name"));
			// Only the exact string "1" enables orders; "0", "true" or any other text gives false.
			this.setOrdersEnabled(json.getString("orders_enabled").equals("1"));
			this.setOrdersText(json.getString("orders_text"));
		} catch (JSONException e) {
			mzLog.e(TAG, "Failed to parse JSON: " + e.getMessage());
		}
		
		return this;
	}
	
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads id, name, flag and text in the order writeToParcel writes them.
	 */
	public BizPlace(Parcel source) {
		this.setId(source.readString());
		this.setName(source.readString());
		// The flag was written as "1" or "0", so comparing with "1" restores the boolean.
		this.setOrdersEnabled(source.readString().equals("1"));
		this.setOrdersText(source.readString());
	}
	
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getId());
		dest.writeString(this.getName());
		// The boolean is stored as a string so the read side can use the same "1" test as
		// fromJSON.
		dest.writeString(this.isOrdersEnabled()?"1":"0");
		dest.writeString(this.getOrdersText()); 
	}
	
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isOrdersEnabled() {
		return ordersEnabled;
	}

	public void setOrdersEnabled(boolean ordersEnabled) {
		this.ordersEnabled = ordersEnabled;
	}

	public String getOrdersText() {
		return ordersText;
	}

	public void setOrdersText(String ordersText) {
		this.ordersText = ordersText;
	}

}
