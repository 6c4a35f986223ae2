/*
 * Binds a list of business orders to list rows, caching each row's child views in a ViewHolder
 * stored as the row's tag. Each row shows a color strip, name, phone, status message and price. A
 * click on the row asks the hosting BizOrdersActivity to open that order's details by id. The add
 * and remove methods change the backing list in place.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.activity.BizOrdersActivity;
import com.sytalia.android.object.BizOrder;

import java.util.ArrayList;

public class BizOrdersAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<BizOrder> items;
    /**
     * Reassigned on every getView call, so it holds only the holder of the row bound last.
     */
    protected ViewHolder holder;

    public static final String TAG = "MY_ORDERS_ADAPTER";

    public BizOrdersAdapter(Context context, ArrayList<BizOrder> items)
    {
        this.context = context;
        this.items = items;
    }

    /**
     * These changes do not notify observers; the list refreshes only after notifyDataSetChanged.
     */
    public void add(BizOrder item)
    {
        items.add(item);
    }

    public void add(int pos, BizOrder item)
    {
        items.add(pos, item);
    }

    public void remove(BizOrder item)
    {
        items.remove(item);
    }

    public int getCount()
    {
        return items.size();
    }

    public BizOrder getItem(int i)
    {
        return items.get(i);
    }

    public long getItemId(int i)
    {
        // The position doubles as the id.
        return i;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final BizOrder bizOrder = getItem(position);
        View view = convertView;

        // A null convertView means there is no row to recycle, so a row is inflated and its
        // children looked up once; a recycled row gets them back from its tag.
        if(view == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.biz_order, parent, false);

            holder = new ViewHolder();
            holder.orderLayout = (LinearLayout) view.findViewById(R.id.bizOrderLayout);
            holder.orderColor = (LinearLayout) view.findViewById(R.id.bizOrderColor);
            holder.orderName = (TextView) view.findViewById(R.id.bizOrderName);
            holder.orderPhone = (TextView) view.findViewById(R.id.bizOrderPhone);
            holder.orderStatusMessage = (TextView) view.findViewById(R.id.bizOrderStatusMessage);
            holder.orderPrice = (TextView) view.findViewById(R.id.bizOrderPrice);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        // The listener is set again on each bind so a recycled row opens the order it now shows;
        // the context must be a BizOrdersActivity.
        holder.orderLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ((BizOrdersActivity) context).goToOrderDetails(bizOrder.getId());
            }
        });
        // The status color string must be one Color.parseColor accepts, such as "#4CAF50".
        holder.orderColor.setBackgroundDrawable(new ColorDrawable(Color.parseColor(bizOrder.getStatusColor())));
        holder.orderName.setText(bizOrder.getName());
        holder.orderPhone.setText(bizOrder.getPhone());
        holder.orderStatusMessage.setText(bizOrder.getStatusMessage());
        holder.orderPrice.setText(bizOrder.getPrice());

        return view;
    }

    public class ViewHolder
    {
        LinearLayout orderLayout;
        LinearLayout orderColor;
        TextView orderName;
        TextView orderPhone;
        TextView orderStatusMessage;
        TextView orderPrice;
    }
}
