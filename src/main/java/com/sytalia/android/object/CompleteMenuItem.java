/*
 * Holds one full menu entry parsed from a JSON object: title, ingredients, price and weight. Price
 * is kept as text and weight as the raw JSON array; a topping flag is derived from the wtopping
 * field.
 */
package com.sytalia.android.object;

import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteMenuItem implements FromJSON {
	public static final String TAG = "COMPLETE_MENU_ITEM_OBJECT";
	private String title, ingredients, price;
	private JSONArray weight;
	private boolean topping;
	
	@Override
    public CompleteMenuItem fromJSON(JSONObject json) {
    	try {
    		this.setTitle(json.getString("title"));
        	this.setIngredients(json.getString("ingredients"));
        	this.setPrice(json.getString("price"));
        	// The weight array is stored as given, with no per-element conversion.
        	this.setWeight(json.getJSONArray("weight"));
        	// True only when wtopping is exactly "1".
        	this.setTopping(json.getString("wtopping").equals("1")); 	
        } catch (JSONException e) {
        	mzLog.e(TAG, "FAILED TO PARSE JSON " + e.getMessage());
        }
    	
    	return this;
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

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public JSONArray getWeight() {
		return weight;
	}

	public void setWeight(JSONArray weight) {
		this.weight = weight;
	}

	public boolean isTopping() {
		return topping;
	}

	public void setTopping(boolean topping) {
		this.topping = topping;
	}
	
}
