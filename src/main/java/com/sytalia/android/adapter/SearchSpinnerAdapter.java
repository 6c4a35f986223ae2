/*
 * Feeds a spinner with SearchObject entries and shows each entry's name as a plain TextView. The
 * closed spinner uses the spinner_search_item layout and the open list uses spinner_dropdown_item.
 * Both inflate through the context, which must be an Activity for the cast to succeed.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.object.SearchObject;

import java.util.ArrayList;

public class SearchSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	
	public static final String TAG = "SEARCH_SPINNER_ADAPTER";
	
	private Context context;
	private ArrayList<SearchObject> items;
	
	public SearchSpinnerAdapter(Context ctx, ArrayList<SearchObject> list) {
		
		this.context = ctx;
		this.items = list;
		
	}
	

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public SearchObject getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Every position reports id 0, so ids cannot tell entries apart.
		return 0;
	}

	
	/**
	 * A fresh row is inflated on every call and convertView is ignored, so no earlier row is
	 * reused.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		//setting appropriate layout
		TextView tv = (TextView) ((Activity)context).getLayoutInflater().inflate(R.layout.spinner_dropdown_item, parent, false);
		
		//text to be displayed
		String label = getItem(position).getName();

		//setting text
		tv.setText(label);
		
		return tv;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//setting appropriate layout
		TextView tv = (TextView) ((Activity)context).getLayoutInflater().inflate(R.layout.spinner_search_item, parent, false);

		//text to be displayed
		String label = getItem(position).getName();
		
		//setting text
		tv.setText(label);
		
		return tv;
	}

}
