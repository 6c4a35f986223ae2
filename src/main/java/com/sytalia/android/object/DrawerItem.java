/*
 * Describes one entry in a navigation drawer: an id, a numeric type, a label, an icon resource and
 * an optional click listener. An entry may also carry paired arrays of short and full values with
 * a selected index. Every constructor funnels into the five-argument one, with type 0, icon 0 and
 * no listener as defaults. onClick hands the item itself to its listener, so the listener can read
 * the id, type or selected value.
 */
package com.sytalia.android.object;

import com.sytalia.android.callback.OnDrawerItemClickListener;

public class DrawerItem {
	private static final String TAG = "DRAWER_ITEM";
    private long id;
    /**
     * shortValues and fullValues stay null unless the seven-argument constructor or their setters
     * are used.
     */
    private String label = "", shortValues[], fullValues[];
    /**
     * An icon resource of 0 means no icon was given. selectedIndex is not checked against the
     * value arrays.
     */
    private int iconResource = 0, selectedIndex;
    private OnDrawerItemClickListener onClickListener = null;
    private int type = 0;

    public DrawerItem(long id, int type, String label, int iconResource, OnDrawerItemClickListener onClickListener) {
        this.setId(id);
        this.setType(type);
        this.setLabel(label);
        this.setIconResource(iconResource);
        this.onClickListener = onClickListener;
    }

    public DrawerItem(long id, String label) {
    	this(id, 0, label, 0, null);
    }

    public DrawerItem(long id, String label, OnDrawerItemClickListener onClickListener) {
    	this(id, 0, label, 0, onClickListener);
    }

    public DrawerItem(long id, String label, int iconResource) {
    	this(id, 0, label, iconResource, null);
    }

    public DrawerItem(long id, String label, int iconResource, OnDrawerItemClickListener onClickListener) {
    	this(id, 0, label, iconResource, onClickListener);
    }

    public DrawerItem(long id, int type, String label, OnDrawerItemClickListener onClickListener) {
    	this(id, type, label, 0, onClickListener);
    }

    /**
     * The icon is fixed at 0, and the value arrays are stored as passed, without copying or length
     * checks.
     */
    public DrawerItem(long id, int type, String label, String shortValues[], String fullValues[], int selectedIndex, OnDrawerItemClickListener onClickListener) {
    	this(id, type, label, 0, onClickListener);
    	this.setShortValues(shortValues);
    	this.setFullValues(fullValues);
    	this.setSelectedIndex(selectedIndex);
    }

    /**
     * The label is the empty string rather than null.
     */
    public DrawerItem(long id, int type) {
    	this(id, type, "", 0, null);
    }

    /**
     * Without a listener the click is silently ignored.
     */
    public void onClick() {
        if (this.onClickListener != null)
        	this.onClickListener.OnClick(this);
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getLabel() {
        return this.label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getIconResource() {
        return this.iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }

    public OnDrawerItemClickListener getOnClickListener() {
        return this.onClickListener;
    }

    public void setOnClickListener(OnDrawerItemClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setShortValues(String shortValues[]) {
		this.shortValues = shortValues;
	}
	
	public String[] getShortValues() {
		return this.shortValues;
	}

	public void setFullValues(String fullValues[]) {
		this.fullValues = fullValues;
	}
	
	public String[] getFullValues() {
		return this.fullValues;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	public int getSelectedIndex() {
		return this.selectedIndex;
	}
}
