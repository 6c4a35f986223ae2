/*
 * Holds one place from a search response, filled from a JSON object by fromJSON, which reads each
 * key in a fixed order through the setters and returns the same instance. Phone numbers are copied
 * into a string array, badge codes become three category flags, coordinates are parsed from text
 * and the other values are stored as given. A JSONException stops the parse and is only logged, so
 * a partly filled object can be returned.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is all about places.
 * 
 */
public class Place implements FromJSON {

	public static final String TAG = "PLACE_OBJECT";

	private String name;
	private String companyId;
	private String[] phones;
	private String distance;
	private boolean isRestaurant;
	private boolean isPizza;
	private boolean isFastFood;

	private double latitude;
	private double longitude;

	/**
	 * True only when "has_mz_activity" is exactly "1".
	 */
	private boolean hasMz;

	private String onlyDelivery;
	private String mainOpenStatus;
	private String delivery;
	private String cateringOpenStatus;
	private String mzOpenStatus;

	private JSONArray transport;

	@Override
	public Place fromJSON(JSONObject jObject) {
		// Any missing key throws JSONException and ends the parse there: without "badges", for
		// example, name, id, phones, distance, coordinates and hasMz are set, while the open
		// statuses and transport stay null.
		try {
			setName(jObject.getString("name"));
			setCompanyId(jObject.getString("idcmp"));
			setPhones(jObject.getJSONArray("tel"));
			setDistance(jObject.getString("distance"));
			String latcoord = jObject.getString("lat");
			// An empty coordinate leaves the field at 0.0; non-numeric text makes Double.valueOf
			// throw NumberFormatException, which this catch does not handle, so it reaches the
			// caller.
			if (latcoord != null && !latcoord.equals("")) {
				setLatitude(Double.valueOf(latcoord));
			}
			String lngcoord = jObject.getString("lng");
			if (lngcoord != null && !lngcoord.equals("")) {
				setLongitude(Double.valueOf(lngcoord));
			}
			setHasMz(jObject.getString("has_mz_activity").equals("1"));
			setBadges(jObject.getJSONArray("badges"));

			setOnlyDelivery(jObject.getString("onlydelivery"));
			setMainOpenStatus(jObject.getString("main_open_status"));
			setDelivery(jObject.getString("delivery"));
			setCateringOpenStatus(jObject.getString("catering_open_status"));
			setMzOpenStatus(jObject.getString("mz_open_status"));

			setTransport(jObject.getJSONArray("transport"));

		} catch (JSONException e) {
			mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
		}
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String[] getPhones() {
		return phones;
	}

	public void setPhones(JSONArray phonesArr) {
		// Starting from an empty array means an empty list gives length zero, not null.
		phones = new String[0];
		try {
			int nr = phonesArr.length();
			if (nr > 0) {
				phones = new String[nr];
				for (int i = 0; i < nr; i++) {
					// toString turns each element into text; if reading one throws, the array
					// keeps its full length and the remaining slots stay null.
					phones[i] = phonesArr.get(i).toString();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isRestaurant() {
		return isRestaurant;
	}

	public void setIsRestaurant(boolean isRestaurant) {
		this.isRestaurant = isRestaurant;
	}

	public boolean isPizza() {
		return isPizza;
	}

	public void setIsPizza(boolean isPizza) {
		this.isPizza = isPizza;
	}

	public boolean isFastFood() {
		return isFastFood;
	}

	public void setIsFastFood(boolean isFastFood) {
		this.isFastFood = isFastFood;
	}

	public void setBadges(JSONArray badges) {
		// Clearing first makes a new badge list replace earlier flags rather than add to them.
		setIsRestaurant(false);
		setIsPizza(false);
		setIsFastFood(false);

		int nrBadges = badges.length();
		if (nrBadges > 0) {
			for (int i = 0; i < nrBadges; i++) {
				try {
					String oneBadge = badges.get(i).toString();
					// Codes "1", "2" and "3" set restaurant, pizza and fast food; other codes are
					// ignored and repeats are harmless, so ["1","3"] gives restaurant and fast
					// food true and pizza false.
					switch (oneBadge) {
					case "1":
						setIsRestaurant(true);
						break;
					case "2":
						setIsPizza(true);
						break;
					case "3":
						setIsFastFood(true);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean getHasMz() {
		return hasMz;
	}

	public void setHasMz(boolean hasMz) {
		this.hasMz = hasMz;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getOnlyDelivery() {
		return onlyDelivery;
	}

	public void setOnlyDelivery(String onlyDelivery) {
		this.onlyDelivery = onlyDelivery;
	}

	public String getMainOpenStatus() {
		return mainOpenStatus;
	}

	public void setMainOpenStatus(String mainOpenStatus) {
		this.mainOpenStatus = mainOpenStatus;
	}

	public String getDelivery() {
		return delivery;
	}

	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}

	public String getCateringOpenStatus() {
		return cateringOpenStatus;
	}

	public void setCateringOpenStatus(String cateringOpenStatus) {
		this.cateringOpenStatus = cateringOpenStatus;
	}

	public String getMzOpenStatus() {
		return mzOpenStatus;
	}

	public void setMzOpenStatus(String mzOpenStatus) {
		this.mzOpenStatus = mzOpenStatus;
	}

	public JSONArray getTransport() {
		return transport;
	}

	public void setTransport(JSONArray transport) {
		this.transport = transport;
	}
}
