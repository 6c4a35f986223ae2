/*
 * Builds the rows of a navigation drawer list from DrawerItem objects, choosing one of four
 * layouts by each item's type: type 1 is a separator, 2 is a spinner, 3 is a line and any other
 * type is a plain text row. Items are added through chained addItem calls, and each overload
 * builds a DrawerItem and appends it. getView sends each position to the matching get*View method,
 * which inflates or reuses a row and binds the item's data to it. Only plain rows get a click
 * listener, which calls the item's own onClick. A spinner row changes the app language when the
 * user picks a new entry and then restarts the activity.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.activity.BaseActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.callback.OnDrawerItemClickListener;
import com.sytalia.android.object.DrawerItem;

public class DrawerAdapter extends ArrayAdapter<DrawerItem> {

    private static final String TAG = "DRAWER_ADAPTER";
    private Context context;
    /**
     * Shared by every get*View call and overwritten on each bind, so it only points at the row
     * being bound during the current call and is never read across calls.
     */
    private DrawerHolder holder;

    public DrawerAdapter(Context context) {
        super(context, 0);
        this.context = context;
    }

    /**
     * Returns this so calls can be chained, e.g. adapter.addItem(1, "Home").addItem(2, "Gallery",
     * icon).
     */
    public DrawerAdapter addItem(DrawerItem item) {
        add(item);
        return this;
    }

    /**
     * Each overload below only forwards its arguments to the DrawerItem constructor with the same
     * parameters and appends the result through addItem(DrawerItem).
     */
    public DrawerAdapter addItem(long id, String label) {
        return addItem(new DrawerItem(id, label));
    }

    public DrawerAdapter addItem(long id, int type) {
        return addItem(new DrawerItem(id, type));
    }

    public DrawerAdapter addItem(long id, String label, OnDrawerItemClickListener onClickListener) {
        return addItem(new DrawerItem(id, label, onClickListener));
    }

    public DrawerAdapter addItem(long id, String label, int icon) {
        return addItem(new DrawerItem(id, label, icon));
    }

    public DrawerAdapter addItem(long id, String label, int icon, OnDrawerItemClickListener onClickListener) {
        return addItem(new DrawerItem(id, label, icon, onClickListener));
    }

    public DrawerAdapter addItem(long id, int type, String label, int icon, OnDrawerItemClickListener onClickListener) {
        return addItem(new DrawerItem(id, type, label, icon, onClickListener));
    }

    public DrawerAdapter addItem(long id, int type, String label, OnDrawerItemClickListener onClickListener) {
        return addItem(new DrawerItem(id, type, label, onClickListener));
    }

    public DrawerAdapter addItem(long id, int type, String label, String[] shortLabels, String[] fullLabels, int selected, OnDrawerItemClickListener onClickListener) {
        return addItem(new DrawerItem(id, type, label, shortLabels, fullLabels, selected, onClickListener));
    }

    /**
     * With stable ids, getItemId must return the same id for the same item across data changes, so
     * ids given to addItem should not repeat.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    /**
     * getItemViewType returns the item's type directly, so every item type must lie in 0..3 for
     * the list to recycle views; a type outside that range breaks the recycler even though getView
     * would still draw it as a plain row.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    /**
     * Only type 1 is disabled; spinner (2), line (3) and plain rows stay enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        // separators (type 1) are not clickable
        return getItem(position).getType() != 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final DrawerItem item = getItem(position);

        View rowView;
        // A convertView handed back here was built for the same view type, so each get*View can
        // safely cast its tag to the holder fields that its own layout filled in.
        switch (item.getType()) {
            case 1:
                rowView = getSeparatorView(position, convertView, parent);
                break;
            case 2:
                rowView = getSpinnerView(position, convertView, parent);
                break;
            case 3:
                rowView = getLineView(position, convertView, parent);
                break;
            default:
                rowView = getRowView(position, convertView, parent);
                break;
        }

        return rowView;
    }

    /**
     * Inflates drawer_row on first use; the context must be an Activity because its layout
     * inflater is taken through a cast.
     */
    public View getRowView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final DrawerItem item = getItem(position);

        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.drawer_row, parent, false);

            holder = new DrawerHolder();
            holder.rowText = (TextView) rowView.findViewById(R.id.drawerText);
            rowView.setTag(holder);
        } else {
            holder = (DrawerHolder) rowView.getTag();
        }

        // An icon resource of 0 means no icon; the drawables are cleared so a recycled row does
        // not keep the icon of the item it showed before.
        if (item.getIconResource() == 0) {
            holder.rowText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.rowText.setCompoundDrawablesWithIntrinsicBounds(item.getIconResource(), 0, 0, 0);
            // setCompoundDrawablePadding takes pixels, so the gap between icon and text is 10 px
            // whatever the screen density.
            int drawableLeftPadding = 10;
            holder.rowText.setCompoundDrawablePadding(drawableLeftPadding);
        }
        holder.rowText.setText(item.getLabel());
        // The listener is replaced on every bind so a recycled row calls the onClick of its
        // current item, not the earlier one.
        holder.rowText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                item.onClick();
            }
        });

        return rowView;
    }

    /**
     * Binds the label and optional icon the same way as a plain row, but sets no click listener,
     * and isEnabled already returns false for this type.
     */
    public View getSeparatorView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final DrawerItem item = getItem(position);

        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.drawer_row_separator, parent, false);

            holder = new DrawerHolder();
            holder.rowText = (TextView) rowView.findViewById(R.id.drawerText);
            rowView.setTag(holder);
        } else {
            holder = (DrawerHolder) rowView.getTag();
        }

        holder.rowText.setText(item.getLabel());
        if (item.getIconResource() == 0) {
            holder.rowText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.rowText.setCompoundDrawablesWithIntrinsicBounds(item.getIconResource(), 0, 0, 0);
            int drawableLeftPadding = 10;
            holder.rowText.setCompoundDrawablePadding(drawableLeftPadding);
        }

        return rowView;
    }

    /**
     * The context must also be a BaseActivity whose application is a MyApp, since the selection
     * listener casts to both.
     */
    public View getSpinnerView(int position, View view, ViewGroup parent) {
        View rowView = view;
        final DrawerItem item = getItem(position);

        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.drawer_row_spinner, parent, false);

            holder = new DrawerHolder();
            holder.rowText = (TextView) rowView.findViewById(R.id.drawerText);
            holder.spinner = (Spinner) rowView.findViewById(R.id.drawerSpinner);
            rowView.setTag(holder);
        } else {
            holder = (DrawerHolder) rowView.getTag();
        }

        holder.rowText.setText(item.getLabel());
        // A new spinner adapter is made on every bind from the item's full values, and the item's
        // selected index must be a valid position in that array.
        holder.spinner.setAdapter(new DrawerSpinnerAdapter(context, item.getFullValues()));
        holder.spinner.setSelection(item.getSelectedIndex());

        // A new listener, with its counter at 0, is attached on every bind, so the first callback
        // after each bind is skipped, not only the first callback ever.
        holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            int checkSelection = 0;

            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                //
                // The Spinner reports its initial selection as well; that first
                // callback is not a user choice and must be ignored.
                //
                checkSelection++;

                if (checkSelection > 1) {
                    // The short values are read at the spinner position, so they must line up
                    // index for index with the full values shown in the spinner. On a choice the
                    // server is told first, then the app language is changed, then the activity
                    // restarts to show the new language.
                    Log.d(TAG, "changing app language to : " + item.getShortValues()[position]);
                    //
                    // Notify the web server that the app and the user language were changed.
                    //
                    ((MyApp)((BaseActivity)context).getApplication()).updateLanguageOnServer(item.getShortValues()[position]);

                    ((MyApp)((BaseActivity)context).getApplication()).changeApplicationLanguage(item.getShortValues()[position]);
                    ((BaseActivity) context).restartActivity();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        return rowView;
    }

    /**
     * The line layout shows no item data, so nothing is bound; the holder is empty and is only set
     * as the tag.
     */
    public View getLineView(int position, View view, ViewGroup parent) {
        View rowView = view;
        if (rowView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(R.layout.drawer_row_line, parent, false);

            holder = new DrawerHolder();
            rowView.setTag(holder);
        } else {
            holder = (DrawerHolder) rowView.getTag();
        }

        return rowView;
    }

    /**
     * spinner is set only for spinner rows and rowText is left null for line rows, so each field
     * may be read only by the get*View method whose layout filled it in.
     */
    private class DrawerHolder {
        private TextView rowText;
        private Spinner spinner;
    }
}
