/*
 * Holds one country entry with a numeric id, a name and a list of AvailableCity objects. It can be
 * filled from a JSON object through fromJSON or rebuilt from a Parcel through CREATOR. fromJSON
 * reads idcountry, name and the cities array, and builds each city with AvailableCity.fromJSON.
 * writeToParcel and the Parcel constructor must keep the same field order: id, name, then the
 * typed city list.
 */
package com.sytalia.android.object;

import android.os.Parcel;
import android.os.Parcelable;

import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvailableCountry implements FromJSON, Parcelable {
	public static final String TAG = "AVAILABLE_COUNTRY_OBJECT";
	
	private int id;
	private String name;
	private ArrayList<AvailableCity> cities;

	@SuppressWarnings("unused") 
    public static final Parcelable.Creator<AvailableCountry> CREATOR = new Parcelable.Creator<AvailableCountry>() {

        public AvailableCountry createFromParcel(Parcel source) {
            return new AvailableCountry(source);
        }

        public AvailableCountry[] newArray(int size) {
            return new AvailableCountry[size];
        }
    };
    
    public AvailableCountry() {}
    
    public AvailableCountry(int id, String name, ArrayList<AvailableCity> cities) {
    	this.setId(id);
    	this.setName(name);
    	this.setCities(cities);
    }
    
    @Override
    public AvailableCountry fromJSON(JSONObject json) {
    	try {
        	this.setId(json.getInt("idcountry"));
        	this.setName(json.getString("name"));
        	
        	ArrayList<AvailableCity> citiesList = new ArrayList<AvailableCity>();
    		JSONArray citiesArr = json.getJSONArray("cities");
    		int nrCities = citiesArr.length();
    		// An empty cities array skips the loop and still leaves an empty, non-null list.
    		if (nrCities > 0) {
    			for (int i = 0; i < nrCities; i++) {
    				citiesList.add(new AvailableCity().fromJSON(citiesArr.getJSONObject(i)));
    			}
    		}
    		// The list is assigned only after every city has parsed, so a failure inside the loop
    		// leaves the previous cities value in place.
    		this.setCities(citiesList);
        } catch (JSONException e) {
        	mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
        }
    	
    	return this;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }
  
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeInt(this.getId()); 
    	dest.writeString(this.getName());
    	// Written as a typed list so the Parcel constructor can read it back with
    	// AvailableCity.CREATOR.
    	dest.writeTypedList(this.getCities());
    }
    
	/**
	 * Reads id, name and cities in exactly the order writeToParcel wrote them; changing one side
	 * alone misaligns every later field.
	 */
	public AvailableCountry(Parcel source) {
    	this.setId(source.readInt());
        this.setName(source.readString());
        
        ArrayList<AvailableCity> citiesList = new ArrayList<AvailableCity>();
        // readTypedList fills the list passed in rather than returning a new one.
        source.readTypedList(citiesList, AvailableCity.CREATOR);
        
        this.setCities(citiesList);
    }

    public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<AvailableCity> getCities() {
		return cities;
	}

	public void setCities(ArrayList<AvailableCity> cities) {
		this.cities = cities;
	}

}
