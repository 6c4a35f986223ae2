/*
 * Binds complete-menu items to cards showing title, price, ingredients, weight options, toppings
 * and an order button, using three order settings read once from the hosting CompanyActivity. When
 * the order button is on, each weight becomes a radio button in a new RadioGroup; otherwise the
 * weights are listed as HTML text. Items marked as topping get a collapsible checkbox list built
 * from the activity's shared toppings array. Pressing order reads the checked weight and toppings
 * from the views built in that same getView call. It passes details, price, topping ids and the
 * ambalaj value to the activity.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sytalia.android.R;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.object.CompleteMenuItem;
import com.sytalia.android.object.CompleteMenuItemList;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteMenuItemsAdapter extends BaseAdapter
{
    private Context context;
    private CompleteMenuItemList items;
    /**
     * Whether weights are offered as selectable radio buttons with an order button; read from the
     * activity once, so a later change there does not reach an existing adapter.
     */
    private boolean orderButton;
    /**
     * When false the order button is drawn inactive and a press shows orderToast instead of
     * ordering.
     */
    private boolean orderEnabled;
    private String orderToast;
    /**
     * Reassigned on every getView call, so listeners must not read it later; the toppings toggle
     * looks its views up from the row instead.
     */
    protected ViewHolder holder;

    public static final String TAG = "COMPLETE_MENU_ITEMS_ADAPTER";

    /**
     * The context must be a CompanyActivity, as the constructor casts it to read the order
     * settings.
     */
    public CompleteMenuItemsAdapter(Context context, CompleteMenuItemList items)
    {
        this.context = context;
        this.items = items;

        this.orderButton = ((CompanyActivity) context).isOrderButtonCompleteMenu();
        this.orderEnabled = ((CompanyActivity) context).isOrderEnabledCompleteMenu();
        this.orderToast = ((CompanyActivity) context).getOrderToastCompleteMenu();
    }

    public void add(CompleteMenuItem item)
    {
        items.add(item);
    }

    public void add(int pos, CompleteMenuItem item)
    {
        items.add(pos, item);
    }

    public void remove(CompleteMenuItem item)
    {
        items.remove(item);
    }

    public int getCount()
    {
        return items.size();
    }

    public CompleteMenuItem getItem(int i)
    {
        return items.get(i);
    }

    public long getItemId(int i)
    {
        return i;
    }

    /**
     * Each bind rebuilds the weight and topping widgets from scratch, and the listeners set here
     * close over this call's item, radio group and lists.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final CompleteMenuItem item = getItem(position);
        View view = convertView;

        if(view == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            view = inflater.inflate(R.layout.complete_menu_item_card, parent, false);

            holder = new ViewHolder();
            holder.itemTitle = (TextView) view.findViewById(R.id.completeMenuItemTitle);
            holder.itemPrice = (TextView) view.findViewById(R.id.completeMenuItemPrice);
            holder.ingredientsTitle = (TextView) view.findViewById(R.id.completeMenuItemIngredientsTitle);
            holder.ingredients = (TextView) view.findViewById(R.id.completeMenuItemIngredients);
            holder.weight = (TextView) view.findViewById(R.id.completeMenuItemWeight);
            holder.weightLayout = (LinearLayout) view.findViewById(R.id.completeMenuItemWeightLayout);
            holder.addToppings = (TextView) view.findViewById(R.id.completeMenuItemAddToppings);
            holder.toppingsLayout = (LinearLayout) view.findViewById(R.id.completeMenuItemToppingsLayout);
            holder.order = (TextView) view.findViewById(R.id.completeMenuItemOrder);

            view.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
        }

        holder.itemTitle.setText(item.getTitle());

        // A price of "" or "0" leaves the field blank, while "12" is shown as is.
        if(!item.getPrice().equals("") && !item.getPrice().equals("0"))
        {
            holder.itemPrice.setText(item.getPrice());
        }
        else
        {
            holder.itemPrice.setText("");
        }

        // Ingredients title and text hide together when there are none, and both are made visible
        // again on a recycled card.
        if(item.getIngredients().equals(""))
        {
            holder.ingredientsTitle.setVisibility(View.GONE);
            holder.ingredients.setVisibility(View.GONE);
        }
        else
        {
            holder.ingredientsTitle.setVisibility(View.VISIBLE);
            holder.ingredients.setVisibility(View.VISIBLE);
            holder.ingredients.setText(item.getIngredients());
        }

        // A recycled card still carries the previous item's weight views, so they are hidden and
        // cleared before this item's are built.
        holder.weight.setVisibility(View.GONE);
        holder.weightLayout.setVisibility(View.GONE);
        holder.weightLayout.removeAllViews();

        // A new RadioGroup is made per bind; the order listener below captures it, so it reads the
        // buttons of this item only.
        final RadioGroup rg = new RadioGroup(context);
        final JSONArray weight = item.getWeight();
        int weightNr = weight.length();
        if(weightNr > 0)
        {
            if(orderButton)
            {
                try
                {
                    // checked only ever holds 0, so the first weight starts selected.
                    int checked = 0;
                    RadioButton[] rb = new RadioButton[weightNr];
                    rg.setOrientation(RadioGroup.VERTICAL);
                    // Each weight object needs title, price_value and price_currency; a missing
                    // one throws JSONException.
                    for (int i = 0; i < weightNr; i++)
                    {
                        JSONObject weightItem = weight.getJSONObject(i);
                        rb[i] = new RadioButton(context);
                        // The label format "title (value currency)" is parsed back in the order
                        // click, which splits on the last "(".
                        rb[i].setText(weightItem.getString("title") + " (" + weightItem.getString("price_value") + " " + weightItem.getString("price_currency") + ")");
                        rb[i].setTextColor(context.getResources().getColor(R.color.dark_grey_text));
                        rb[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                        // the button id is the weight index, read back when ordering
                        rb[i].setId(i);
                        if (i == 0)
                        {
                            checked = i;
                        }
                        rg.addView(rb[i]);
                    }
                    rg.check(checked);
                    holder.weightLayout.addView(rg);
                    holder.weightLayout.setVisibility(View.VISIBLE);
                }
                catch (JSONException e)
                {
                    // A malformed weight entry aborts the whole radio group, and the weight layout
                    // stays hidden.
                    e.printStackTrace();
                }
            }
            else
            {
                try
                {
                    // Example: two weights render as "Small (20 RON)<br>Large (25 RON)", shown on
                    // two lines by Html.fromHtml.
                    String weightText = "";
                    for (int i = 0; i < weightNr; i++)
                    {
                        JSONObject weightItem = weight.getJSONObject(i);
                        weightText += weightItem.getString("title") + " (" + weightItem.getString("price_value") + " " + weightItem.getString("price_currency") + ")";
                        if (i < (weightNr - 1))
                            weightText += "<br>";
                    }
                    holder.weight.setVisibility(View.VISIBLE);
                    holder.weight.setText(Html.fromHtml(weightText));
                }
                catch (JSONException e)
                {
                    // A malformed entry stops the text, and the weight view stays hidden.
                    e.printStackTrace();
                }
            }
        }

        // Topping views from a recycled card are hidden and cleared the same way.
        holder.addToppings.setVisibility(View.GONE);
        holder.toppingsLayout.setVisibility(View.GONE);
        holder.toppingsLayout.removeAllViews();

        final ArrayList<CheckBox> checkboxesList = new ArrayList<>();
        final ArrayList<JSONObject> toppingsList = new ArrayList<>();
        if(item.isTopping())
        {
            // The toppings come from the activity's shared array, the same for every topping item.
            JSONArray toppingsArr = ((CompanyActivity) context).getToppings();
            int toppingsNr = toppingsArr.length();
            if(toppingsNr > 0)
            {
                holder.addToppings.setText("+ " + context.getString(R.string.add_toppings));
                holder.addToppings.setVisibility(View.VISIBLE);
                // The toggle looks its views up from this row rather than the shared holder field,
                // which later binds reassign.
                final View finalView = view;
                holder.addToppings.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        LinearLayout mToppingsLayout = (LinearLayout) finalView.findViewById(R.id.completeMenuItemToppingsLayout);
                        TextView mAddToppings = (TextView) finalView.findViewById(R.id.completeMenuItemAddToppings);
                        // Each tap flips the list between shown and hidden and swaps the label
                        // prefix between "+" and "-".
                        if(mToppingsLayout.getVisibility() == View.VISIBLE)
                        {
                            mToppingsLayout.setVisibility(View.GONE);
                            mAddToppings.setText("+ " + context.getString(R.string.add_toppings));
                        }
                        else
                        {
                            mToppingsLayout.setVisibility(View.VISIBLE);
                            mAddToppings.setText("- " + context.getString(R.string.add_toppings));
                        }
                    }
                });

                // Each topping needs idmeniu plus a value object with name, price and currency.
                for(int i =0; i < toppingsNr; i++)
                {
                    try
                    {
                        JSONObject toppingObj = toppingsArr.getJSONObject(i);
                        JSONObject toppingObjValue = toppingObj.getJSONObject("value");
                        CheckBox cb = new CheckBox(context);
                        // The checkbox id is the numeric value of idmeniu, the same id later sent
                        // for a checked topping.
                        cb.setId(Integer.valueOf(toppingObj.getString("idmeniu")));
                        cb.setText(toppingObjValue.getString("name") + " (" + toppingObjValue.getString("price") + " " + toppingObjValue.getString("currency") + ")");
                        holder.toppingsLayout.addView(cb);
                        // The topping object is added with its checkbox, so a parse failure in
                        // the entry leaves both lists without it and index i still pairs them.
                        toppingsList.add(toppingObj);
                        checkboxesList.add(cb);
                    }
                    catch(JSONException e)
                    {
                        // A topping that fails to parse is skipped before its checkbox is added,
                        // and the rest still get one.
                        e.printStackTrace();
                    }
                }
            }
        }

        // Hidden first so a recycled card from an orderable item does not keep its button.
        holder.order.setVisibility(View.GONE);
        // an item without weights has nothing to order
        if(orderButton && weightNr > 0)
        {
            holder.order.setVisibility(View.VISIBLE);
            // With ordering disabled the button still shows, with the inactive background.
            holder.order.setBackgroundResource(orderEnabled ? R.drawable.clickable_order_button : R.drawable.order_button_inactive);
            holder.order.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if(orderEnabled)
                    {
                        // Relies on radio ids equalling the weight index.
                        int weightIndex = rg.getCheckedRadioButtonId();
                        RadioButton weightButton = (RadioButton) rg.findViewById(weightIndex);
                        String weightText = weightButton.getText().toString();
                        String[] weightArr = weightText.split("\\((?=[^(]*$)");
                        // Example: "Large (25 RON)" gives details "Large" and price "25 RON"; a
                        // title with its own "(" stays whole, as the split is on the last "(".
                        String orderPrice = weightArr[1].replace(")", "").trim();
                        // Details join the item title and the weight title with a pipe, as in
                        // "Pizza|Large".
                        String orderDetails = item.getTitle() + "|" + weightArr[0].trim();

                        ArrayList<String> toppingsSelected = new ArrayList<>();
                        // Index i pairs each checkbox with its topping object; checked ones
                        // contribute their idmeniu, joined below as "12,15".
                        if(checkboxesList.size() > 0)
                        {
                            for(int i = 0; i < checkboxesList.size(); i++)
                            {
                                if(checkboxesList.get(i).isChecked())
                                {
                                    try
                                    {
                                        toppingsSelected.add(toppingsList.get(i).getString("idmeniu"));
                                    }
                                    catch(JSONException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Stays null when the chosen weight has no ambalaj_value, and null is then
                        // passed on to the activity.
                        String ambalaj = null;
                        try
                        {
                            ambalaj = weight.getJSONObject(weightIndex).getString("ambalaj_value");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }

                        mzLog.d(TAG, "details: " + orderDetails + ", price: " + orderPrice + ", toppings: " + TextUtils.join(",", toppingsSelected) + ", ambalaj: " + ambalaj);
                        ((CompanyActivity) context).addOrderFromCompleteMenu(orderDetails, orderPrice, TextUtils.join(",", toppingsSelected), ambalaj);
                    }
                    else
                    {
                        // With ordering disabled a press only shows the message read from the
                        // activity.
                        Toast t = Toast.makeText(context, orderToast, Toast.LENGTH_LONG);
                        t.show();
                    }
                }
            });
        }

        return view;
    }

    public class ViewHolder
    {
        TextView itemTitle;
        TextView itemPrice;
        TextView ingredientsTitle;
        TextView ingredients;
        TextView weight;
        LinearLayout weightLayout;
        TextView addToppings;
        LinearLayout toppingsLayout;
        TextView order;
    }
}
