package com.sytalia.android.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One waiting-time choice: the key is sent to the server, the value is the label shown.
 */
public class TimeInterval implements Parcelable {
	public static final String TAG = "TIME_INTERVAL_OBJECT";
	private String key, value;

	@SuppressWarnings("unused")
    public static final Parcelable.Creator<TimeInterval> CREATOR = new Parcelable.Creator<TimeInterval>() {

        public TimeInterval createFromParcel(Parcel source) {
            return new TimeInterval(source);
        }

        public TimeInterval[] newArray(int size) {
            return new TimeInterval[size];
        }
    };

	public TimeInterval(String key, String value) {
		this.setKey(key);
		this.setValue(value);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * The read order must match writeToParcel: key, then value.
	 */
	public TimeInterval(Parcel source) {
		this.setKey(source.readString());
		this.setValue(source.readString());
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.getKey());
		dest.writeString(this.getValue());
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
