package com.sytalia.android.object;

/**
 * A built-in food category: its id, display name and icon resource.
 */
public class DefaultCategory {
	public static final String TAG = "DEFAULT_CATEGORY_OBJECT";

	private int id;
	private String name;
	private int iconResId;

	public DefaultCategory(int id, String name, int iconResId) {
		this.id = id;
		this.name = name;
		this.iconResId = iconResId;
	}

}
