/*
 * Holds one order row as six strings, each filled by fromJSON from the key of the same meaning,
 * with the status colour and message kept as sent.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A row of a company's orders list, parsed from one JSON object.
 */
public class BizOrder implements FromJSON {
	public static final String TAG = "BIZ_ORDER_OBJECT";
	private String id, name, phone, statusColor, statusMessage, price;

	public BizOrder() {}

	@Override
	public BizOrder fromJSON(JSONObject json) {
		// Fields are read in order and getString throws at the first missing key, so the fields
		// after it stay null. The error is only logged and the object is returned anyway, so a
		// caller can receive a partly filled row.
		try {
			this.setId(json.getString("id"));
			// Name and phone are the customer's.
			this.setName(json.getString("name"));
			this.setPhone(json.getString("phone"));
			this.setStatusColor(json.getString("status_color"));
			this.setStatusMessage(json.getString("status_message"));
			this.setPrice(json.getString("price"));
		} catch (JSONException e) {
			mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
		}

		return this;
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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getStatusColor() {
		return statusColor;
	}

	public void setStatusColor(String statusColor) {
		this.statusColor = statusColor;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

}
