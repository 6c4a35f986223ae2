/*
 * Binds a list of business places to list rows through a view holder kept in each row's tag,
 * showing each place's name and orders text. Tapping a row's go icon logs the place name. Only
 * when the place has orders enabled does the tap also call goToOrders, which starts
 * BizOrdersActivity with the place id and name for a result. The add and remove methods change the
 * backing list in place without notifying the list.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.activity.BizOrdersActivity;
import com.sytalia.android.activity.BizPlacesActivity;
import com.sytalia.android.object.BizPlace;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import java.util.ArrayList;

public class BizPlacesAdapter extends BaseAdapter
{
    private Context context;
    private ArrayList<BizPlace> items;
    /**
     * Reassigned on each getView call, so it refers to the holder of the row bound last.
     */
    protected ViewHolder holder;

    public static final String TAG = "BIZ_PLACES_ADAPTER";

    public BizPlacesAdapter(Context context, ArrayList<BizPlace> items)
    {
        this.context = context;
        this.items = items;
    }

    public void add(BizPlace item)
    {
        items.add(item);
    }

    public void add(int pos, BizPlace item)
    {
        items.add(pos, item);
    }

    public void remove(BizPlace item)
    {
        items.remove(item);
    }

    public int getCount()
    {
        return items.size();
    }

    public BizPlace getItem(int i)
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
        final BizPlace bizPlace = getItem(position);
        View view = convertView;

        // Rows are inflated only when there is none to recycle; recycled rows bring their holder
        // back through the tag.
        if(view == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.biz_place_item, parent, false);

            holder = new ViewHolder();
            holder.bizPlaceName = (TextView) view.findViewById(R.id.bizPlaceName);
            holder.bizPlaceText = (TextView) view.findViewById(R.id.bizPlaceText);
            holder.bizPlaceGo = (ImageView) view.findViewById(R.id.bizPlaceGo);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        holder.bizPlaceName.setText(bizPlace.getName());
        holder.bizPlaceText.setText(bizPlace.getOrdersText());

        // Rebound on each call so a recycled icon acts for the place now shown; for a place with
        // orders disabled the tap is logged and nothing else happens.
        holder.bizPlaceGo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mzLog.d(TAG, "go to " + bizPlace.getName());
                if(bizPlace.isOrdersEnabled())
                {
                    goToOrders(bizPlace.getId(), bizPlace.getName());
                }
            }
        });

        return view;
    }

    /**
     * Opens the orders screen for one place; the context must be a BizPlacesActivity, and the
     * result comes back under request code REQUEST_BIZ_ORDERS.
     */
    public void goToOrders(String id, String name)
    {
        Intent intent = new Intent(context, BizOrdersActivity.class);
        // The id and name travel as string extras under these two keys.
        intent.putExtra("INTENT_EXTRA_COMPANY_ID", id);
        intent.putExtra("INTENT_EXTRA_COMPANY_NAME", name);
        ((BizPlacesActivity) context).startActivityForResult(intent, Extras.REQUEST_BIZ_ORDERS);
    }

    public class ViewHolder
    {
        TextView bizPlaceName;
        TextView bizPlaceText;
        ImageView bizPlaceGo;
    }
}
