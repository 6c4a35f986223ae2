/*
 * Holds one menu item result from a search response: name, distance, company id, phones, open
 * statuses, coordinates, and the item's title, ingredients, price and weight. fromJSON reads the
 * keys in a fixed order through the setters and returns the same instance. Only "has_gallery" may
 * be absent; any other missing key ends the parse with a logged error, leaving later fields at
 * their defaults. Phones are copied into a string array, yes/no values are compared against "1",
 * and weight is kept as the parsed JSONArray.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A complete menu item from a search response.
 */
public class SRCompleteMenuItem implements FromJSON {

	public static final String TAG = "SR_COMPLETE_MENU_ITEM_OBJECT";

	private String name;
	private String distance;
	private String companyId;
	private String priceValue;
	private String priceCurrency;
	/**
	 * True only when "cu_de_la" is exactly "1".
	 */
	private boolean priceFrom;
	private String[] phones;
	/**
	 * fromJSON does not set this; it stays false unless setHasDelivery is called.
	 */
	private boolean hasDelivery;
	private boolean hasGallery;
	/**
	 * Filled only through setMenus; fromJSON leaves it null.
	 */
	private String[] menus;
	private boolean isFavorite;

	/**
	 * fromJSON does not set these flags, and setBadges only clears them, so they change only
	 * through their own setters.
	 */
	private boolean isRestaurant;
	private boolean isPizza;
	private boolean isFastFood;

	private double latitude;
	private double longitude;

	private String onlyDelivery;
	private String mainOpenStatus;
	private String delivery;
	private String cateringOpenStatus;
	private String mzOpenStatus;

	private String title;
	private String ingredients;
	private JSONArray weight;

	@Override
	public SRCompleteMenuItem fromJSON(JSONObject jObject) {
		// Every key except "has_gallery" is required: a missing "is_favorite", for example, leaves
		// favorite, gallery, coordinates, title, ingredients and weight unset while the fields
		// read above keep their values.
		try {
			setName(jObject.getString("name"));
			setDistance(jObject.getString("distance"));
			setPriceValue(jObject.getString("price_value"));
			setPriceCurrency(jObject.getString("price_currency"));
			setPriceFrom(jObject.getString("cu_de_la").equals("1"));
			setPhones(jObject.getJSONArray("tel"));
			setCompanyId(jObject.getString("idcmp"));

			setOnlyDelivery(jObject.getString("onlydelivery"));
			setMainOpenStatus(jObject.getString("main_open_status"));
			setDelivery(jObject.getString("delivery"));
			setCateringOpenStatus(jObject.getString("catering_open_status"));
			setMzOpenStatus(jObject.getString("mz_open_status"));
			
			setFavorite(jObject.getString("is_favorite").equals("1"));
			// has() guards the only optional key, so an absent "has_gallery" means false instead
			// of a thrown exception.
			if(jObject.has("has_gallery")) {
				setHasGallery(jObject.getString("has_gallery").equals("1"));
			} else {
				setHasGallery(false);
			}
			String latcoord = jObject.getString("lat");
			// An empty coordinate leaves the field at 0.0; non-numeric text makes Double.valueOf
			// throw NumberFormatException, which the JSONException catch does not handle.
			if (latcoord != null && !latcoord.equals("")) {
				setLatitude(Double.valueOf(latcoord));
			}
			String lngcoord = jObject.getString("lng");
			if (lngcoord != null && !lngcoord.equals("")) {
				setLongitude(Double.valueOf(lngcoord));
			}

			setTitle( jObject.getString("title"));
			setIngredients( jObject.getString("ingredients"));
			setWeight( jObject.getJSONArray("weight"));

		} catch (JSONException e) {
			mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
		}
		// The instance is returned even after a failure, which is only logged.
		return this;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getCompanyId() {
		return companyId;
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

	public boolean getPriceFrom() {
		return priceFrom;
	}

	public void setPriceFrom(boolean priceFrom) {
		this.priceFrom = priceFrom;
	}

	public String[] getPhones() {
		return phones;
	}

	/**
	 * Stores the given array reference as is, whereas the JSONArray overload builds a new array.
	 */
	public void setPhones(String[] phones) {
		this.phones = phones;
	}

	public boolean getHasDelivery() {
		return hasDelivery;
	}

	public void setHasDelivery(boolean hasDelivery) {
		this.hasDelivery = hasDelivery;
	}

	public String[] getMenus() {
		return menus;
	}

	public void setMenus(JSONArray menusArr) {
		// Starting empty means an empty JSON list gives length zero; elements become text through
		// toString, and a failure midway leaves the later slots null.
		menus = new String[0];
		try {
			int nr = menusArr.length();
			if (nr > 0) {
				menus = new String[nr];
				for (int i = 0; i < nr; i++) {
					menus[i] = menusArr.get(i).toString();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void setPhones(JSONArray phonesArr) {
		// Same copying as setMenus; this is the overload fromJSON uses.
		phones = new String[0];
		try {
			int nr = phonesArr.length();
			if (nr > 0) {
				phones = new String[nr];
				for (int i = 0; i < nr; i++) {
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

	public boolean isFavorite() {
		return isFavorite;
	}

	public void setFavorite(boolean isFavorite) {
		this.isFavorite = isFavorite;
	}

	public void setBadges(String[] badges) {
		// Only clears the three category flags.
		setIsRestaurant(false);
		setIsPizza(false);
		setIsFastFood(false);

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

	public boolean hasGallery() {
		return hasGallery;
	}

	public void setHasGallery(boolean hasGallery) {
		this.hasGallery = hasGallery;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIngredients() {
		return ingredients;
	}

	public void setIngredients(String ingredients) {
		this.ingredients = ingredients;
	}

	public JSONArray getWeight() {
		return weight;
	}

	public void setWeight(JSONArray weight) {
		this.weight = weight;
	}
	
}
