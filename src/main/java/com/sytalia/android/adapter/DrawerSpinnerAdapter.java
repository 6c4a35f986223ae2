/*
 * Adapts a fixed array of labels for a spinner, with one layout for the closed spinner and another
 * for each drop-down row. Both views are inflated through the context, which must be an Activity,
 * and an item's position doubles as its id.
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

/**
 * Spinner adapter that shows each label as plain text; position i shows labels[i], so callers can
 * pick a matching value from another array by the same index.
 */
public class DrawerSpinnerAdapter extends BaseAdapter implements SpinnerAdapter
{
    private Context context;
    private String[] items;

    public static final String TAG = "DRAWER_SPINNER_ADAPTER";

    public DrawerSpinnerAdapter(Context context, String[] items)
    {
        this.context = context;
        this.items = items;
    }

    public int getCount()
    {
        return items.length;
    }

    public String getItem(int i)
    {
        return items[i];
    }

    /**
     * Using the position as the id lets a selection listener index a parallel array directly.
     */
    public long getItemId(int i)
    {
        return i;
    }

    public View getDropDownView(int position, View cnvtView, ViewGroup prnt)
    {
        // Inflates a fresh row on every call and ignores the recycled view; the layout's root must
        // be a TextView, or the cast fails.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View spinnerView = inflater.inflate(R.layout.spinner_dropdown_item, prnt, false);
        ((TextView) spinnerView).setText(getItem(position));

        return spinnerView;
    }

    public View getView(int pos, View cnvtView, ViewGroup prnt)
    {
        // Built the same way as the drop-down row, but the closed view also gets its dark grey
        // text colour set here.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View spinnerView = inflater.inflate(R.layout.spinner_search_item, prnt, false);
        ((TextView) spinnerView).setTextColor(context.getResources().getColor(R.color.dark_grey_text));
        ((TextView) spinnerView).setText(getItem(pos));

        return spinnerView;
    }
}
