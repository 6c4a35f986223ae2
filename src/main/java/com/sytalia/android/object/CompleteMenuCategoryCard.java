/*
 * Holds one product of a complete-menu category, filled from a JSON object by fromJSON. Yes/no
 * values arrive as strings and become booleans. Phones become a String array, coordinates become
 * doubles, and the weight list is kept as the received JSONArray. A missing or mistyped key stops
 * the parse, so the fields after it keep their defaults: null strings, false flags, 0.0
 * coordinates, the empty phone array, the empty weight array and the empty status strings.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product card of a complete-menu category, parsed from one product list result.
 */
public class CompleteMenuCategoryCard implements FromJSON {

	public static final String TAG = "COMPLETE_MENU_CATEGORY_CARD_OBJECT";

	private String companyId;
	private String menuId;
	private String title;
	private String name;
	private String ingredients;
	private String priceValue;
	private String priceCurrency;
	private boolean priceFrom;
	/**
	 * Starts as an empty array, so getPhones returns an array even when parsing stops before
	 * "tel".
	 */
	private String[] phones = new String[0];

	private boolean orderButton;
	private boolean orderEnabled;
	private String orderToast;

	private double latitude;
	private double longitude;

	// The adapter compares these with equals, so they start empty rather than null in case the
	// parse stops early.
	private String onlyDelivery = "";
	private String mainOpenStatus = "";
	private String delivery = "";
	private String cateringOpenStatus = "";

	private JSONArray weight = new JSONArray();

	@Override
	public CompleteMenuCategoryCard fromJSON(JSONObject jObject) {
		try {
			setCompanyId(jObject.getString("idcmp"));
			setMenuId(jObject.getString("idmeniu"));
			setTitle(jObject.getString("title"));
			setName(jObject.getString("name"));
			setIngredients(jObject.getString("ingredients"));
			// getJSONArray throws unless "weight" is a JSON array, which stops the parse before
			// the order and price fields are read.
			setWeight(jObject.getJSONArray("weight"));

			// Order flags are true only when the value is exactly the string "1".
			setOrderButton(jObject.getString("show_order_button").equals("1"));
			setOrderEnabled(jObject.getString("order_enabled").equals("1"));
			setOrderToast(jObject.getString("order_toast"));

			setPriceValue(jObject.getString("price_value"));
			setPriceCurrency(jObject.getString("price_currency"));
			// This flag follows the same rule: "1" gives true, and any other string, even "true",
			// gives false.
			setPriceFrom(jObject.getString("cu_de_la").equals("1"));

			setOnlyDelivery(jObject.getString("onlydelivery"));
			setMainOpenStatus(jObject.getString("main_open_status"));
			setDelivery(jObject.getString("delivery"));
			setCateringOpenStatus(jObject.getString("catering_open_status"));
			setPhones(jObject.getJSONArray("tel"));

			// getString returns the value as text, so a numeric "lat" such as 45.7 also works and
			// is read back through Double.valueOf.
			String latcoord = jObject.getString("lat");
			// An empty coordinate string leaves the default 0.0.
			if (latcoord != null && !latcoord.equals("")) {
				// Non-numeric text makes Double.valueOf throw NumberFormatException. The
				// JSONException catch below does not handle that exception, so it reaches the
				// caller.
				setLatitude(Double.valueOf(latcoord));
			}
			String lngcoord = jObject.getString("lng");
			if (lngcoord != null && !lngcoord.equals("")) {
				setLongitude(Double.valueOf(lngcoord));
			}

		} catch (JSONException e) {
			// The error is only logged, and the card is returned with whatever fields were set
			// before the failure.
			mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
		}
		return this;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getMenuId() {
		return menuId;
	}

	public void setMenuId(String menuId) {
		this.menuId = menuId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIngredients() {
		return ingredients;
	}

	public void setIngredients(String ingredients) {
		this.ingredients = ingredients;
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

	public boolean getPriceFrom() {
		return priceFrom;
	}

	public void setPriceFrom(boolean priceFrom) {
		this.priceFrom = priceFrom;
	}

	/**
	 * Returns the array itself, not a copy, so writes into it change this card.
	 */
	public String[] getPhones() {
		return phones;
	}

	public void setPhones(JSONArray phonesArr) {
		// An empty source gives an empty array, and numbers become their decimal text.
		phones = new String[0];
		try {
			int nr = phonesArr.length();
			if (nr > 0) {
				// Allocated at the exact length, and the loop fills every slot.
				phones = new String[nr];
				for (int i = 0; i < nr; i++) {
					phones[i] = phonesArr.get(i).toString();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public boolean isOrderButton() {
		return orderButton;
	}

	public void setOrderButton(boolean orderButton) {
		this.orderButton = orderButton;
	}

	public boolean isOrderEnabled() {
		return orderEnabled;
	}

	public void setOrderEnabled(boolean orderEnabled) {
		this.orderEnabled = orderEnabled;
	}

	public String getOrderToast() {
		return orderToast;
	}

	public void setOrderToast(String orderToast) {
		this.orderToast = orderToast;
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

	/**
	 * Returns the held JSONArray, so a caller's changes to it are seen by this card.
	 */
	public JSONArray getWeight() {
		return weight;
	}

	public void setWeight(JSONArray weight) {
		this.weight = weight;
	}

}
