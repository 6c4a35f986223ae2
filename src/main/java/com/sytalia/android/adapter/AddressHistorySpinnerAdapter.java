/*
 * Feeds a list of strings into a spinner, inflating one TextView-rooted layout for the closed
 * spinner and another for each drop-down row. Both view methods inflate a fresh view on every call
 * and never reuse the recycled one.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.sytalia.android.R;

import java.util.ArrayList;

public class AddressHistorySpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    private Context context;
    private ArrayList<String> items;

    public static final String TAG = "ADDRESS_HISTORY_SPINNER_ADAPTER";

    public AddressHistorySpinnerAdapter(Context context, ArrayList<String> items)
    {
        this.context = context;
        this.items = items;
    }

    public int getCount()
    {
        return items.size();
    }

    public String getItem(int i)
    {
        return items.get(i);
    }

    public long getItemId(int i)
    {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
    {
        // The context must be an Activity, since the inflater comes from a cast to it.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View spinnerView = inflater.inflate(R.layout.spinner_dropdown_item, prnt, false);
        ((TextView) spinnerView).setText(getItem(position));

        return spinnerView;
    }

    public View getView(int pos, View cnvtView, ViewGroup prnt)
    {
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View spinnerView = inflater.inflate(R.layout.spinner_search_item, prnt, false);
        // The closed spinner shows the selected string in the dark grey text color.
        String shortValue  = getItem(pos);
        ((TextView) spinnerView).setTextColor(context.getResources().getColor(R.color.dark_grey_text));
        ((TextView) spinnerView).setText(shortValue);

        return spinnerView;
    }
}
