/*
 * Holds a city's name, latitude and longitude as strings. They are filled either from a JSON
 * object by fromJSON or from a Parcel by the Parcel constructor, which CREATOR calls.
 * writeToParcel and that constructor must keep the same field order. The coordinates are kept as
 * the text received and are not parsed here.
 */
package com.sytalia.android.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * City of an available country; built from JSON and passed inside AvailableCountry as a
 * Parcelable. The coordinates stay numeric strings.
 */
public class AvailableCity implements FromJSON, Parcelable {
	public static final String TAG = "AVAILABLE_CITY_OBJECT";

	private String name, latitude, longitude;

	@SuppressWarnings("unused")
    public static final Parcelable.Creator<AvailableCity> CREATOR = new Parcelable.Creator<AvailableCity>() {

        public AvailableCity createFromParcel(Parcel source) {
            return new AvailableCity(source);
        }

        public AvailableCity[] newArray(int size) {
            return new AvailableCity[size];
        }
    };

    public AvailableCity() {}

    @Override
    public AvailableCity fromJSON(JSONObject json) {
    	// getString throws at the first missing key, so the fields after it stay null. The error
    	// is only logged and the partly filled object is still returned.
    	try {
        	this.setName(json.getString("name"));
        	// getString also turns a numeric JSON value into its text, so coordinates sent as
        	// numbers are accepted.
        	this.setLatitude(json.getString("lat"));
        	this.setLongitude(json.getString("lng"));
        } catch (JSONException e) {
        	mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
        }

    	return this;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The write order (name, latitude, longitude) must match the read order in the Parcel
    	// constructor.
    	dest.writeString(this.getName());
    	dest.writeString(this.getLatitude());
    	dest.writeString(this.getLongitude());
    }

	public AvailableCity(Parcel source) {
        this.setName(source.readString());
        this.setLatitude(source.readString());
        this.setLongitude(source.readString());
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

}
