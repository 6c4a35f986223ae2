/*
 * Holds one place card parsed from a JSON object. Most values are kept as raw strings. Phone
 * numbers and menus become string arrays, and coordinates become doubles. Flags become booleans
 * only when the field is exactly "1". The transport data stays a raw JSON array. fromJSON reads
 * the keys in a fixed order and stops at the first missing or mistyped key, leaving later fields
 * at their earlier values.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeCard implements FromJSON {

	public static final String TAG = "HOME_CARD_OBJECT";
	
	/**
	 * Open status, delivery and similar texts stay as the server sends them, with no parsing.
	 */
	private String name, companyId, priceValue, priceCurrency, distance, mainOpenStatus, moreText, onlyDelivery, delivery, breadAndWater, mzOpenStatus, extraInfo, cateringOpenStatus, orderToast;
	private String[] phones, menus;
	private JSONArray transport;
	/**
	 * These flags are true only when their JSON field equals "1"; any other value gives false.
	 */
	private boolean isFavorite, hasGallery, orderButton, orderEnabled;
	/**
	 * Both default to 0.0 on a new card when the JSON gives an empty coordinate.
	 */
	private double latitude, longitude;
	
	public HomeCard() {}	
	
	@Override
    public HomeCard fromJSON(JSONObject json) {
    	try {
        	this.setName(json.getString("name"));
        	this.setPriceValue(json.getString("price_value"));
        	this.setPriceCurrency(json.getString("price_currency"));
        	this.setDistance(json.getString("distance"));
        	this.setPhones(json.getJSONArray("tel"));
        	// The menus are read from the key meniuri.
        	this.setMenus(json.getJSONArray("meniuri"));
        	this.setCompanyId(json.getString("idcmp"));
        	// An empty lat string leaves latitude unchanged. Non-numeric text makes Double.valueOf
        	// throw a NumberFormatException, which this catch block does not handle.
        	String lat = json.getString("lat");
        	if (!Utils.isEmpty(lat)) this.setLatitude(Double.valueOf(lat));
        	String lng = json.getString("lng");
        	if (!Utils.isEmpty(lng)) this.setLongitude(Double.valueOf(lng));
        	this.setFavorite(json.getString("is_favorite").equals("1"));
        	this.setHasGallery(json.getString("has_gallery").equals("1"));
        	this.setOnlyDelivery(json.getString("onlydelivery"));
        	this.setMainOpenStatus(json.getString("main_open_status"));
        	this.setDelivery(json.getString("delivery"));
        	this.setCateringOpenStatus(json.getString("catering_open_status"));
        	this.setMzOpenStatus(json.getString("mz_open_status"));
        	this.setMoreText(json.getString("more_text"));
        	this.setExtraInfo(json.getString("extra_info"));
        	this.setOrderButton(json.getString("show_order_button").equals("1"));
        	this.setOrderEnabled(json.getString("order_enabled").equals("1"));
        	this.setOrderToast(json.getString("order_toast"));
        	this.setTransport(json.getJSONArray("transport"));
        	// The bread-and-water text is read from the key apa_paine and, being last, is skipped
        	// whenever any earlier key fails.
        	this.setBreadAndWater(json.getString("apa_paine"));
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
		return this.companyId;
	}
	
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	
	public String getPriceValue() {
		return priceValue;
	}

	public void setPriceValue(String priceValue) {
		this.priceValue = priceValue;
	}

	public String getPriceCurrency() {
		return priceCurrency;
	}

	public void setPriceCurrency(String priceCurrency) {
		this.priceCurrency = priceCurrency;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	public String[] getPhones() {
		return this.phones;
	}
	
	/**
	 * Resets phones to an empty array first, so the field is never null after this call. Each
	 * element is turned into text with toString; for example, a numeric entry 123 becomes "123".
	 */
	public void setPhones(JSONArray phonesArr) {
		this.phones = new String[0];
		try {
			int nr = phonesArr.length();
			if (nr > 0) {
				this.phones = new String[nr];
				for (int i = 0; i < nr; i++) this.phones[i] = phonesArr.get(i).toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String[] getMenus() {
		return this.menus;
	}
	
	/**
	 * Works like setPhones: it starts from an empty array and copies each element's string form.
	 */
	public void setMenus(JSONArray menusArr) {
		this.menus = new String[0];
		try {
			int nr = menusArr.length();
			if (nr > 0) {
				this.menus = new String[nr];
				for (int i = 0; i < nr; i++) this.menus[i] = menusArr.get(i).toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}
	
	public double getLatitude() {
		return this.latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return this.longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public boolean hasGallery() {
		return hasGallery;
	}

	public void setHasGallery(boolean hasGallery) {
		this.hasGallery = hasGallery;
	}
	
	public String getOnlyDelivery() {
		return this.onlyDelivery;
	}
	
	public void setOnlyDelivery(String onlyDelivery) {
		this.onlyDelivery = onlyDelivery;
	}
	
	public String getMainOpenStatus() {
		return this.mainOpenStatus;
	}
	
	public void setMainOpenStatus(String mainOpenStatus) {
		this.mainOpenStatus = mainOpenStatus;
	}
	
	public String getDelivery() {
		return this.delivery;
	}
	
	public void setDelivery(String delivery) {
		this.delivery = delivery;
	}
	
	public String getCateringOpenStatus() {
		return this.cateringOpenStatus;
	}
	
	public void setCateringOpenStatus(String cateringOpenStatus) {
		this.cateringOpenStatus = cateringOpenStatus;
	}
	
	public String getMzOpenStatus() {
		return this.mzOpenStatus;
	}
	
	public void setMzOpenStatus(String mzOpenStatus) {
		this.mzOpenStatus = mzOpenStatus;
	}
	
	public String getMoreText() {
		return this.moreText;
	}
	
	public void setMoreText(String moreText) {
		this.moreText = moreText;
	}
	
	public String getExtraInfo() {
		return this.extraInfo;
	}
	
	public void setExtraInfo(String extraInfo) {
		this.extraInfo = extraInfo;
	}
	
	public boolean isOrderButton() {
		return this.orderButton;
	}
	
	public void setOrderButton(boolean orderButton) {
		this.orderButton = orderButton;
	}
	
	public boolean isOrderEnabled() {
		return this.orderEnabled;
	}	
	
	public void setOrderEnabled(boolean orderEnabled) {
		this.orderEnabled = orderEnabled;
	}
	
	public String getOrderToast() {
		return this.orderToast;
	}
	
	public void setOrderToast(String orderToast) {
		this.orderToast = orderToast;
	}

	public JSONArray getTransport() {
		return this.transport;
	}
	
	public void setTransport(JSONArray transport) {
		this.transport = transport;
	}

	public String getBreadAndWater() {
		return this.breadAndWater;
	}
	
	public void setBreadAndWater(String breadAndWater) {
		this.breadAndWater = breadAndWater;
	}

}
