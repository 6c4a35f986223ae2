/*
 * Backs a list view of orders by wrapping a caller-supplied ArrayList of Order, which the add and
 * remove methods edit in place without redrawing. getView either inflates a new row or recycles
 * one, caches its child views in a ViewHolder stored as the row's tag, and fills the row from the
 * order at that position. Tapping a row hands its order back to the hosting MyOrdersActivity.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.activity.MyOrdersActivity;
import com.sytalia.android.object.Order;

import java.util.ArrayList;

public class MyOrdersAdapter extends BaseAdapter {
	public static final String TAG = "MY_ORDERS_ADAPTER";

    private Context context;
    /**
     * Holds the caller's list itself rather than a copy, so edits made through either reference
     * change what the adapter shows.
     */
    private ArrayList<Order> items;
    
    public MyOrdersAdapter(Context context, ArrayList<Order> items) {
        this.context = context;
        this.items = items;
    }

    public void add(Order item) {
        items.add(item);
    }

    public void add(int position, Order item) {
        items.add(position, item);
    }

    public void remove(Order item) {
        items.remove(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Order getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so a row's id shifts whenever items are inserted or
        // removed before it.
        return position;
    }

	/**
	 * Reassigned on every getView call, so it only ever points at the holder of the row currently
	 * being bound.
	 */
	protected ViewHolder holder;
	public class ViewHolder {
		LinearLayout orderLayout;
		LinearLayout orderColor;
		TextView orderTitle;
		TextView orderDate;
		TextView orderStatusMessage;
		TextView orderPrice;
	}

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Order order = getItem(position);

        View row = convertView;
        if (row == null) {
            // The context must be an Activity, and the click handler below also needs it to be a MyOrdersActivity,
            // or the cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.my_order, parent, false);
            holder = new ViewHolder();
            holder.orderLayout = (LinearLayout) row.findViewById(R.id.myOrderLayout);
            holder.orderColor = (LinearLayout) row.findViewById(R.id.myOrderColor);
            holder.orderTitle = (TextView) row.findViewById(R.id.myOrderTitle);
            holder.orderDate = (TextView) row.findViewById(R.id.myOrderDate);
            holder.orderStatusMessage = (TextView) row.findViewById(R.id.myOrderStatusMessage);
            holder.orderPrice = (TextView) row.findViewById(R.id.myOrderPrice);
            // Keeping the holder as the tag lets a recycled row skip all six findViewById lookups.
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        
		//go to order details
		holder.orderLayout.setOnClickListener(new OnClickListener() {
			// Captures the order bound in this call; the listener is set again on every bind so
			// that a recycled row never opens the order it showed before.
			public void onClick(View v) {
				((MyOrdersActivity)context).goToOrderDetails(order);
			}
		});

        //set statusMessage..
        holder.orderStatusMessage.setText(order.getStatusMessage());
		// Color.parseColor expects a string such as "#FF0000" and throws IllegalArgumentException
		// on any value it cannot parse, which would stop this row from being drawn.
		holder.orderColor.setBackgroundDrawable(new ColorDrawable(Color.parseColor(order.getStatusColor())));
		
		//set title
        holder.orderTitle.setText(order.getName());

        //set date
        holder.orderDate.setText(order.getData());

        //set price..
        holder.orderPrice.setText(order.getPrice());

        return row;
    }
}
