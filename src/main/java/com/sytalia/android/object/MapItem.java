package com.sytalia.android.object;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A map marker for a place; ClusterItem lets the map utility library group nearby markers through
 * getPosition.
 */
public class MapItem implements FromJSON, ClusterItem {

	public static final String TAG = "MAP_ITEM_OBJECT";
	
	private String name, companyId, distance, cityId, countryId;
	private double latitude, longitude;
	private boolean isRestaurant, isPizza, isFastFood, mainOpenStatus;
	private LatLng mPosition;
	
	public MapItem() {}	
	
	@Override
    public MapItem fromJSON(JSONObject json) {
    	try {
        	this.setCompanyId(json.getString("idcmp"));
        	this.setName(json.getString("name"));
        	this.setDistance(json.getString("distance"));
        	this.setCityId(json.getString("idoras"));
        	this.setCountryId(json.getString("idcountry"));
        	String lat = json.getString("lat");
        	// Empty coordinates stay at 0.0, so the marker is placed at (0,0).
        	if (!Utils.isEmpty(lat)) this.setLatitude(Double.valueOf(lat));
        	String lng = json.getString("lng");
        	if (!Utils.isEmpty(lng)) this.setLongitude(Double.valueOf(lng));
    		// Built after both coordinates are set so the position matches them. It is only built
    		// here, so getPosition stays null until fromJSON reaches this line and later
    		// setLatitude or setLongitude calls do not move it.
    		mPosition = new LatLng(this.getLatitude(), this.getLongitude());
        	this.setBadges(json.getJSONArray("badges"));
        	this.setMainOpenStatus(json.getString("main_open_status").equals("1"));
        } catch (JSONException e) {
        	mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
        }
    	
    	return this;
    }	

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the companyId
	 */
	public String getCompanyId() {
		return this.companyId;
	}
	
	/**
	 * @param companyId the companyId to set
	 */
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	
	/**
	 * @return the isRestaurant
	 */
	public boolean isRestaurant() {
		return this.isRestaurant;
	}
	
	/**
	 * @param isRestaurant the isRestaurant to set
	 */
	public void setIsRestaurant(boolean isRestaurant) {
		this.isRestaurant = isRestaurant;
	}
	
	/**
	 * @return the isPizza
	 */
	public boolean isPizza() {
		return this.isPizza;
	}
	
	/**
	 * @param isPizza the isPizza to set
	 */
	public void setIsPizza(boolean isPizza) {
		this.isPizza = isPizza;
	}
	
	/**
	 * @return the isFastFood
	 */
	public boolean isFastFood() {
		return this.isFastFood;
	}
	
	/**
	 * @param isFastFood the isFastFood to set
	 */
	public void setIsFastFood(boolean isFastFood) {
		this.isFastFood = isFastFood;
	}

	/**
	 * Resets all three flags first so an earlier call does not leave any set; the values "1", "2"
	 * and "3" set restaurant, pizza and fast food, other values are ignored, and repeated values
	 * are harmless.
	 */
	public void setBadges(JSONArray badges) {
		this.setIsRestaurant(false);
		this.setIsPizza(false);
		this.setIsFastFood(false);
		int nrBadges = badges.length();
		if (nrBadges > 0) {
			for (int i = 0; i < nrBadges; i++) {
				try {
					// Numbers and strings match alike because each element goes through toString;
					// a failure on one element is printed and the loop moves on.
					switch (badges.get(i).toString()) {
					case "1":
						this.setIsRestaurant(true);
						break;
					case "2":
						this.setIsPizza(true);
						break;
					case "3":
						this.setIsFastFood(true);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * @return the latitude
	 */
	public double getLatitude() {
		return this.latitude;
	}
	
	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * @return the longitude
	 */
	public double getLongitude() {
		return this.longitude;
	}
	
	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	/**
	 * @return the distance
	 */
	public String getDistance() {
		return this.distance;
	}
	
	/**
	 * @param distance the distance to set
	 */
	public void setDistance(String distance) {
		this.distance = distance;
	}

	/**
	 * @return the cityId
	 */
	public String getCityId() {
		return this.cityId;
	}
	
	/**
	 * @param cityId the cityId to set
	 */
	public void setCityId(String cityId) {
		this.cityId = cityId;
	}

	/**
	 * @return the countryId
	 */
	public String getCountryId() {
		return this.countryId;
	}
	
	/**
	 * @param countryId the countryId to set
	 */
	public void setCountryId(String countryId) {
		this.countryId = countryId;
	}

	/**
	 * Null if fromJSON failed before the position was built.
	 */
	public LatLng getPosition() {
		return mPosition;
	}

	public boolean isMainOpenStatus() {
		return mainOpenStatus;
	}

	/**
	 * The JSON value is reduced to true only when it is "1".
	 */
	public void setMainOpenStatus(boolean mainOpenStatus) {
		this.mainOpenStatus = mainOpenStatus;
	}
	
}
