/*
 * Builds the daily menu tab from the JSON array held by the hosting CompanyActivity and sends
 * orders back to that activity. onActivityCreated first folds the flat entries into DailyMenuItem
 * groups, then inflates one row per group. Each row shows its courses as a dash list or as radio
 * groups, and may have an order button. A click goes to orderDailyMenu, which reads the checked
 * radio buttons back out of the row's views, or to orderDailyMenuFixed, which uses texts collected
 * while the row was built; both pass a "|"-joined string and the price to addOrderFromDailyMenu.
 */
package com.sytalia.android.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sytalia.android.R;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.object.DailyMenuItem;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyTabDailyMenuFragment extends Fragment {

    protected static final String TAG = "COMPANY_TAB_DAILY_MENU_FRAGMENT";

    private View rootView;
    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = container.getContext();

        // The inflated view is kept across view recreation, so onActivityCreated clears the rows
        // it added before on the same root.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.company_tab_daily_menu_fragment, container, false);

        }

        return rootView;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        mzLog.i(TAG, "started");

        // Running id for radio buttons across every row and course in one pass, so no two buttons
        // built here share an id.
        int count = 0;

        // Every getActivity() cast ties the fragment to a CompanyActivity host; any other host
        // throws ClassCastException here.
        JSONArray dataObj = ((CompanyActivity)getActivity()).getTabDataDailyMenu();

        boolean orderButton = ((CompanyActivity)getActivity()).isOrderButtonDailyMenu();
        final boolean orderEnabled = ((CompanyActivity)getActivity()).isOrderEnabledDailyMenu();
        final String orderToast = ((CompanyActivity)getActivity()).getOrderToastDailyMenu();

        final boolean fixMenu = ((CompanyActivity)getActivity()).isFixMenu();

        LinearLayout menuLayout = (LinearLayout) rootView.findViewById(R.id.companyDailyMenu);
        menuLayout.removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ArrayList<DailyMenuItem> dailyMenuItems = new ArrayList<DailyMenuItem>();
        // tmpItem is the group being filled: each entry with a title starts a new group, and an
        // untitled entry adds its items to the current one. Example: {title "A", items x}, {title
        // "", items y}, {title "B", items z} give group A with x and y, and group B with z.
        DailyMenuItem tmpItem = new DailyMenuItem();

        final int dataNr = dataObj.length();

        if (dataNr > 0) {

            for (int i = 0; i < dataNr; i++) {

                try {

                    JSONObject jsonObj = (JSONObject) dataObj.get(i);

                    String title = jsonObj.getString("title");
                    String price = jsonObj.getString("price");
                    JSONArray itemsArr = jsonObj.getJSONArray("items");

                    if (!Utils.isEmpty(title)) {

                        // tmpItem lacks a title only before the first titled entry, so items from
                        // untitled leading entries stay in it and the first titled entry names
                        // that same group.
                        if (!Utils.isEmpty(tmpItem.getTitle())) {

                            // add last item

                            dailyMenuItems.add(tmpItem);

                            // create a new item

                            tmpItem = new DailyMenuItem();
                            tmpItem.setTitle(title);
                            tmpItem.setPrice(price);
                            tmpItem.addItem(itemsArr);

                        } else {

                            // this is only to create the first item

                            tmpItem.setTitle(title);
                            tmpItem.setPrice(price);
                            tmpItem.addItem(itemsArr);

                        }

                    } else {

                        // there is no title so add item to the same object tmpItem

                        tmpItem.addItem(itemsArr);

                    }


                } catch (JSONException e) {
                    // An entry missing title, price or items is skipped, and the loop goes on with
                    // the same tmpItem.
                    e.printStackTrace();
                }
            }

            // A group is otherwise added only when the next titled entry appears, so the last one
            // is added here; an empty data array adds no group.
            dailyMenuItems.add(tmpItem);

        }

        mzLog.d(TAG, "items nr: " + dailyMenuItems.size());

        if (dailyMenuItems.size() > 0) {

            for (int i = 0; i < dailyMenuItems.size(); i++) {

                final DailyMenuItem itemObj = dailyMenuItems.get(i);

                // one menu row

                LinearLayout itemLayout = (LinearLayout) inflater.inflate(R.layout.daily_menu_layout, menuLayout, false);

                // set title

                TextView titleObj = (TextView) itemLayout.findViewById(R.id.dailyMenuTitle);
                titleObj.setText(itemObj.getTitle());

                // set price

                TextView priceObj = (TextView) itemLayout.findViewById(R.id.dailyMenuPrice);
                priceObj.setText(itemObj.getPrice());

                // items layout

                final LinearLayout itemsLayout = (LinearLayout) itemLayout.findViewById(R.id.dailyMenuItems);

                // Filled only in the plain-list branch, with every option of every course, for
                // orderDailyMenuFixed; final so the click listener can capture it.
                final ArrayList<String> itemsToOrder = new ArrayList<String>();

                int itemsNr = itemObj.getItems().size();

                if (itemsNr > 0) {

                    for (int j = 0; j < itemsNr; j++) {

                        try {

                            // Each element of getItems() is one course, a JSONArray of option
                            // strings; an empty course shows nothing but still gets a separator
                            // after it.
                            JSONArray itemArr = itemObj.getItems().get(j);
                            int subItemsNr = itemArr.length();

                            if (subItemsNr > 0) {

                                // Radio buttons appear only when the order button is shown and the
                                // menu is not fixed; otherwise the options are a read-only list.
                                if (!orderButton || fixMenu) {

                                    // no radio

                                    TextView menuItems = (TextView) inflater.inflate(R.layout.daily_menu_items_layout, menuLayout, false);

                                    String items = "";

                                    for (int k = 0; k < subItemsNr; k++) {

                                        String itemText = itemArr.getString(k);

                                        // Example: options "Soup" and "Salad" become "- Soup<br>-
                                        // Salad", which Html.fromHtml shows as two lines.
                                        items += "- " + itemText;

                                        if (k < (subItemsNr - 1)) {
                                            items += "<br>";
                                        }

                                        itemsToOrder.add(itemText);

                                    }

                                    menuItems.setText(Html.fromHtml(items));

                                    itemsLayout.addView(menuItems);

                                } else {

                                    // radio

                                    int selectedId = 0;
                                    RadioButton[] rb = new RadioButton[subItemsNr];
                                    RadioGroup rg = new RadioGroup(context);
                                    rg.setOrientation(RadioGroup.VERTICAL);

                                    for (int k = 0; k < subItemsNr; k++) {

                                        rb[k] = new RadioButton(context);
                                        rb[k].setText(itemArr.getString(k));
                                        rb[k].setTextColor(getResources().getColor(R.color.dark_grey_text));
                                        rb[k].setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                                        // Ids keep rising across courses and rows; two rows of two
                                        // courses with three options each get ids 0 to 11.
                                        rb[k].setId(count);
                                        count++;

                                        if (k == 0) {
                                            // first item selected by default
                                            selectedId = rb[k].getId();
                                        }

                                        rg.addView(rb[k]);
                                    }

                                    // select default first item
                                    rg.check(selectedId);
                                    // The group goes straight into itemsLayout, where
                                    // orderDailyMenu later finds it by type.
                                    itemsLayout.addView(rg);

                                }

                            }

                            if (j < (itemsNr - 1)) {

                                // horizontal_line_daily_menu layout

                                LinearLayout horizontalLine = (LinearLayout) inflater.inflate(R.layout.horizontal_line_daily_menu, menuLayout, false);
                                itemsLayout.addView(horizontalLine);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                }

                if (orderButton) {

                    TextView mOrder = (TextView) itemLayout.findViewById(R.id.dailyMenuOrder);
                    // Only the drawable depends on orderEnabled; the button takes clicks in both
                    // cases.
                    mOrder.setBackgroundResource(orderEnabled ? R.drawable.clickable_order_button : R.drawable.order_button_inactive);
                    mOrder.setVisibility(View.VISIBLE);

                    mOrder.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (orderEnabled) {

                                // Fixed-menu rows have no radio groups, so they order from the
                                // collected texts instead of reading itemsLayout.
                                if (fixMenu) {
                                    orderDailyMenuFixed(itemsToOrder, itemObj.getPrice());
                                } else {
                                    orderDailyMenu(itemsLayout, itemObj.getPrice());
                                }

                            } else {

                                Toast.makeText(context, orderToast, Toast.LENGTH_LONG).show();

                            }

                        }

                    });

                }

                menuLayout.addView(itemLayout);

            }

        }

    }

    /**
     * Takes the text of the checked button in each RadioGroup child of itemsLayout, in view order;
     * separator lines are LinearLayouts and fail the instanceof check. Example: checked "Soup" and
     * "Steak" give "Soup|Steak". With no radio groups the joined string is empty.
     */
    public void orderDailyMenu(LinearLayout itemsLayout, String price) {

        final ArrayList<String> details = new ArrayList<String>();
        String selectedText;

        final int childCount = itemsLayout.getChildCount();

        if (childCount > 0) {

            for (int i = 0; i < childCount; i++) {

                if (itemsLayout.getChildAt(i) instanceof RadioGroup) {

                    RadioGroup rg = (RadioGroup) itemsLayout.getChildAt(i);

                    RadioButton radioButton = (RadioButton) rg.findViewById(rg.getCheckedRadioButtonId());

                    // get selected radio button text
                    selectedText = radioButton.getText().toString();

                    details.add(selectedText);

                }


            }

        }

        mzLog.d(TAG, "details: " + StringUtils.join(details, "|") + ", price: " + price);

        ((CompanyActivity)getActivity()).addOrderFromDailyMenu(StringUtils.join(details, "|"), price);

    }

    /**
     * A fixed menu offers no choice, so every listed option of the row is sent, for example
     * "Soup|Steak|Cake" with the row's price.
     */
    public void orderDailyMenuFixed(ArrayList<String> items, String price) {

        mzLog.d(TAG, "fixed: " + StringUtils.join(items, "|") + ", price: " + price);

        ((CompanyActivity)getActivity()).addOrderFromDailyMenu(StringUtils.join(items, "|"), price);

    }

}
