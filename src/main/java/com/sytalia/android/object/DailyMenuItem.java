/*
 * Holds one daily menu entry with a title, a price text and a list of raw JSON arrays as its
 * items.
 */
package com.sytalia.android.object;

import java.util.ArrayList;

import org.json.JSONArray;

public class DailyMenuItem {
	public static final String TAG = "DAILY_MENU_ITEM_OBJECT";

	private String title, price;
	private ArrayList<JSONArray> items;

	/**
	 * Starts with an empty list so addItem works right after construction.
	 */
	public DailyMenuItem() {
		this.setTitle(null);
		this.setPrice(null);
		this.setItems(new ArrayList<JSONArray>());
	}

	public DailyMenuItem(final String title, final String price, final ArrayList<JSONArray> items) {
		this.setTitle(title);
		this.setPrice(price);
		this.setItems(items);
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(final String title) {
		this.title = title;
	}

	public String getPrice() {
		return this.price;
	}

	public void setPrice(final String price) {
		this.price = price;
	}

	public ArrayList<JSONArray> getItems() {
		return this.items;
	}

	public void setItems(final ArrayList<JSONArray> items) {
		this.items = items;
	}

	/**
	 * Needs items to be non-null; the three-argument constructor or setItems can store null.
	 */
	public void addItem(final JSONArray item) {
		this.items.add(item);
	}

}
