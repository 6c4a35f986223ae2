/*
 * Feeds a spinner with TimeInterval entries and shows each interval's value text. The closed
 * spinner inflates spinner_search_item and colors its text dark grey, while each open-list row
 * inflates spinner_dropdown_item with that layout's own styling. Both casts require the context to
 * be an Activity.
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
import com.sytalia.android.object.TimeInterval;

import java.util.ArrayList;

public class TimeIntervalsSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
	
	public static final String TAG = "TIME_INTERVALS_SPINNER_ADAPTER";
	
	private Context context;
	private ArrayList<TimeInterval> items;
	
	public TimeIntervalsSpinnerAdapter(Context ctx, ArrayList<TimeInterval> list) {
		
		this.context = ctx;
		this.items = list;
		
	}
	

	@Override
	public int getCount() {

		return items.size();
	}

	@Override
	public TimeInterval getItem(int position) {

		return items.get(position);
	}

	@Override
	public long getItemId(int position) {

		// All positions share id 0.
		return 0;
	}

	
	/**
	 * Builds a new row on each call without reusing convertView, labelled with the interval's
	 * value.
	 */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {

		//setting appropriate layout
		TextView tv = (TextView) ((Activity)context).getLayoutInflater().inflate(R.layout.spinner_dropdown_item, parent, false);		
		//text to be displayed
		String label = getItem(position).getValue();

		//setting text
		tv.setText(label);
		
		return tv;
	}

	
	/**
	 * Shows the same value as the dropdown row, but the dark grey text color is set only here, on
	 * the collapsed spinner.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		//setting appropriate layout
		TextView tv = (TextView) ((Activity)context).getLayoutInflater().inflate(R.layout.spinner_search_item, parent, false);
		
		//text to be displayed
		String shortValue = getItem(position).getValue();
		
		
		// sets color
		tv.setTextColor(context.getResources().getColor(R.color.dark_grey_text));
		
		//setting text
		tv.setText(shortValue);
		
		return tv;
	}

}
