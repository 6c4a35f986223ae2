package com.sytalia.android.object;

/**
 * A search spinner choice: the value sent with the search and the name shown.
 */
public class SearchObject {
	public static final String TAG = "SEARCH_OBJECT";

	private int value;
	private String name;

	public SearchObject(int value, String name) {
		this.setValue(value);
		this.setName(name);
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
