package com.sytalia.android.object;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.sytalia.android.util.mzLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user (or, in company order details, the customer), built from a "profile" object.
 * MyApp stores it as Jackson JSON, so it keeps a public no-arg constructor and a getter and setter
 * per property.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements FromJSON {
	public static final String TAG = "USER_OBJECT";
	private String userId, name, email, phone, address;
	private boolean company, confirmed;

	public User() {}

	@Override
	public User fromJSON(JSONObject json) {
		try {
			this.setName(json.getString("name"));
			this.setPhone(json.getString("phone"));
			this.setAddress(json.getString("address"));
			// The customer profile of a company order carries only name, phone and address, so the
			// account keys are read only when present; a missing flag counts as "0".
			this.setEmail(json.optString("email"));
			this.setUserId(json.optString("idp"));
			this.setCompany(json.optString("is_company").equals("1"));
			this.setConfirmed(json.optString("confirmed").equals("1"));
		} catch (JSONException e) {
			mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
		}

		return this;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isCompany() {
		return company;
	}

	public void setCompany(boolean company) {
		this.company = company;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}

}
