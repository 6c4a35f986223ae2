/*
 * Binds a list of menu items, each tied to a company, to card rows in a list view. getView
 * inflates the card layout only for a new row, caches its subviews in a ViewHolder kept as the
 * row's tag, and on every call rewrites text, images, visibility and click listeners from the item
 * at that position. The context must be a SRCompleteMenuActivity, because the listeners cast it
 * and hand company, gallery and favorite actions back to it. Badges show toasts, and the call and
 * location icons start phone, tracking and navigation actions. The add and remove methods change
 * the list directly, so the list view only redraws after notifyDataSetChanged is called.
 */
package com.sytalia.android.adapter;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sytalia.android.R;
import com.sytalia.android.activity.SRCompleteMenuActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.SRCompleteMenuItem;
import com.sytalia.android.object.SRCompleteMenuItemList;
import com.sytalia.android.util.FontUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SRCompleteMenuItemsAdapter extends BaseAdapter {
    public static final String TAG = "SR_COMPLETE_MENU_ITEMS_ADAPTER";
    private Context context;
    /**
     * Held by reference from the constructor, so the add and remove methods below and any outside
     * change to this list alter what getCount and getItem report.
     */
    private SRCompleteMenuItemList items;
    /**
     * Shared by all getView calls and overwritten on each one; the click listeners capture item
     * and position instead, so they don't depend on which row last set this field.
     */
    protected ViewHolder holder;

    public SRCompleteMenuItemsAdapter(Context context, SRCompleteMenuItemList items) {
        this.context = context;
        this.items = items;
    }

    public void add(SRCompleteMenuItem object) {
        items.add(object);
    }

    public void add(int index, SRCompleteMenuItem object) {
        items.add(index, object);
    }

    public void remove(SRCompleteMenuItem object) {
        items.remove(object);
    }

    public int getCount() {
        return items.size();
    }

    public SRCompleteMenuItem getItem(int position) {
        return items.get(position);
    }

    /**
     * The id is just the position, so ids shift when the list changes: after add(0, x) the item
     * that had id 0 reports id 1.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final SRCompleteMenuItem item = getItem(position);
        View rowView = convertView;
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // views are looked up once here; recycled rows reuse the holder from their tag.
        if (rowView == null) {
            // Requires the context to be an Activity, otherwise this cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            rowView = inflater.inflate(
                    R.layout.sr_complete_menu_item_card, parent, false);

            holder = new ViewHolder();
            holder.itemTop = (LinearLayout) rowView
                    .findViewById(R.id.srCompleteMenuItemCardTop);
            holder.itemName = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemCardName);
            holder.itemDistance = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemCardDistance);
            holder.itemPriceLayout = (RelativeLayout) rowView
                    .findViewById(R.id.srCompleteMenuItemPriceLayout);
            holder.itemPriceAmount = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemPriceAmount);
            holder.itemPriceCurrency = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemPriceCurrency);
            holder.itemPriceFrom = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemPriceFrom);
            holder.itemBadgeOpen = (ImageView) rowView
                    .findViewById(R.id.srCompleteMenuItemBadgeOpen);
            holder.itemBadgeDelivery = (ImageView) rowView
                    .findViewById(R.id.srCompleteMenuItemBadgeDelivery);
            holder.itemBadgeMenu = (ImageView) rowView
                    .findViewById(R.id.srCompleteMenuItemBadgeMenu);
            holder.itemCall = (ImageView) rowView
                    .findViewById(R.id.srCompleteMenuItemCall);
            holder.itemLocation = (ImageView) rowView
                    .findViewById(R.id.srCompleteMenuItemLocation);
            holder.itemGallery = (ImageView) rowView
                    .findViewById(R.id.srCompleteMenuItemGallery);
            holder.itemFavorite = (ImageView) rowView
                    .findViewById(R.id.srCompleteMenuItemFavorite);
            holder.itemMore = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemMore);

            holder.itemTitle = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemTitle);
            holder.ingredientsTitle = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemIngredientsTitle);
            holder.ingredients = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemIngredients);
            holder.weight = (TextView) rowView
                    .findViewById(R.id.srCompleteMenuItemWeight);

            // Storing the holder as the tag lets the else branch skip findViewById on recycled
            // rows.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        // Listeners are set again on every call so that a recycled row never acts on the item and
        // position it showed before.
        holder.itemTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SRCompleteMenuActivity) context).goToCompany(item.getCompanyId(), item.getName(), position);
            }
        });
        holder.itemName.setText(item.getName());
        FontUtils.setCustomFont(holder.itemName, context.getAssets());
        String distance = item.getDistance();
        // Distance is shown only for items that are not delivery-only, with "km" appended; for
        // example "2.4" becomes "2.4km". The else branch hides it, so a recycled row can't keep a
        // stale value.
        if (!Utils.isEmpty(distance) && item.getOnlyDelivery().equals("0")) {
            holder.itemDistance.setText(distance + "km");
            holder.itemDistance.setVisibility(View.VISIBLE);
        } else {
            holder.itemDistance.setVisibility(View.GONE);
        }
        holder.itemPriceAmount.setText(item.getPriceValue());
        FontUtils.setCustomFont(holder.itemPriceAmount, context.getAssets());
        holder.itemPriceCurrency.setText(item.getPriceCurrency());
        holder.itemPriceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SRCompleteMenuActivity) context).goToCompany(item.getCompanyId(), item.getName(), position);
            }
        });
        // Both branches set visibility, since a recycled row may still carry the state of its
        // previous item.
        if (item.getPriceFrom()) {
            holder.itemPriceFrom.setVisibility(View.VISIBLE);
        } else {
            holder.itemPriceFrom.setVisibility(View.GONE);
        }
        // Each badge text is kept in a final local so the anonymous toast listener can capture it.
        final String openBadgeTextFinal;
        // The delivery-only flag wins over the open status: when it is "1" the badge is grey
        // whatever getMainOpenStatus returns. Otherwise "1" gives green, and any other value gives
        // red.
        if (item.getOnlyDelivery().equals("1")) {
            holder.itemBadgeOpen.setImageResource(R.drawable.badge_open_grey);
            openBadgeTextFinal = context.getString(R.string.badge_open_grey_text);
        } else if (item.getMainOpenStatus().equals("1")) {
            holder.itemBadgeOpen.setImageResource(R.drawable.badge_open_green);
            openBadgeTextFinal = context.getString(R.string.badge_open_green_text);
        } else {
            holder.itemBadgeOpen.setImageResource(R.drawable.badge_open_red);
            openBadgeTextFinal = context.getString(R.string.badge_open_red_text);
        }
        holder.itemBadgeOpen.setVisibility(View.VISIBLE);
        holder.itemBadgeOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, openBadgeTextFinal, Toast.LENGTH_LONG).show();
            }
        });
        final String deliveryBadgeTextFinal;
        // Same pattern as the open badge: a delivery value of "0" forces grey, otherwise the
        // catering open status picks green for "1" or red.
        if (item.getDelivery().equals("0")) {
            holder.itemBadgeDelivery.setImageResource(R.drawable.badge_delivery_grey);
            deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_grey_text);
        } else if (item.getCateringOpenStatus().equals("1")) {
            holder.itemBadgeDelivery.setImageResource(R.drawable.badge_delivery_green);
            deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_green_text);
        } else {
            holder.itemBadgeDelivery.setImageResource(R.drawable.badge_delivery_red);
            deliveryBadgeTextFinal = context.getString(R.string.badge_delivery_red_text);
        }
        holder.itemBadgeDelivery.setVisibility(View.VISIBLE);
        holder.itemBadgeDelivery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, deliveryBadgeTextFinal, Toast.LENGTH_LONG).show();
            }
        });
        final String menuBadgeTextFinal;
        // Only two states here: "1" is green and any other value is red.
        if (item.getMzOpenStatus().equals("1")) {
            holder.itemBadgeMenu.setImageResource(R.drawable.badge_menu_green);
            menuBadgeTextFinal = context.getString(R.string.badge_menu_green_text);
        } else {
            holder.itemBadgeMenu.setImageResource(R.drawable.badge_menu_red);
            menuBadgeTextFinal = context.getString(R.string.badge_menu_red_text);
        }
        holder.itemBadgeMenu.setVisibility(View.VISIBLE);
        holder.itemBadgeMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, menuBadgeTextFinal, Toast.LENGTH_LONG).show();
            }
        });
        // The call icon appears only when the item has at least one phone; an empty array hides
        // it.
        if (item.getPhones().length > 0) {
            holder.itemCall.setVisibility(View.VISIBLE);
            holder.itemCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.phoneClickAction(context, item.getPhones());
                    // send tracker
                    MyApp application = (MyApp) ((SRCompleteMenuActivity) context).getApplication();
                    // The event is sent only when the application returns a tracker, so a null
                    // tracker skips analytics while the phone action above still runs.
                    Tracker mTracker = application.getDefaultTracker();
                    if (mTracker != null) {
                        mzLog.d(TAG, "tracker not null, sending click event");
                        mTracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Button clicks")
                                .setAction("Call")
                                .setLabel("Company: " + item.getName())
                                .build());
                    }
                }
            });
        } else {
            holder.itemCall.setVisibility(View.GONE);
        }
        final double lat = item.getLatitude();
        final double lng = item.getLongitude();
        // The icon needs both coordinates strictly positive and Play Services available; a
        // latitude or longitude of 0 or less hides it.
        if (lat > 0 && lng > 0 && ((MyApp) ((SRCompleteMenuActivity) context)
                .getApplication()).isPlayServicesAvailable()) {
            holder.itemLocation.setVisibility(View.VISIBLE);
            holder.itemLocation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent navigation = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + lat + "," + lng));
                    // NEW_TASK is added because startActivity is called on the context rather than
                    // on a known Activity.
                    navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Catching ActivityNotFoundException keeps a tap from crashing the app when
                    // nothing on the device handles the navigation URI.
                    try {
                        context.startActivity(navigation);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace(); // no app handles the navigation scheme
                    }
                }
            });
        } else {
            holder.itemLocation.setVisibility(View.GONE);
        }
        if (item.hasGallery()) {
            holder.itemGallery.setVisibility(View.VISIBLE);
            holder.itemGallery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SRCompleteMenuActivity) context).goToCompanyGallery(item.getCompanyId(), item.getName(), position);
                }
            });
        } else {
            holder.itemGallery.setVisibility(View.GONE);
        }
        // The star image and its action swap together: a filled star removes the item from
        // favorites and an empty star adds it, both through the activity with the row's position.
        if (item.isFavorite()) {
            holder.itemFavorite.setImageResource(R.drawable.icon_star_home_card);
            holder.itemFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SRCompleteMenuActivity) context).removeFromFavorites(item, position);
                }
            });
        } else {
            holder.itemFavorite.setImageResource(R.drawable.icon_star_empty_home_card);
            holder.itemFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SRCompleteMenuActivity) context).addToFavorites(item, position);
                }
            });

        }
        // The arrow is set on the right edge only, with zero padding between the text and the
        // drawable.
        holder.itemMore.setCompoundDrawablesWithIntrinsicBounds(
                0, 0, R.drawable.icon_arrow_right_home_card, 0);
        holder.itemMore.setCompoundDrawablePadding(0);
        holder.itemMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SRCompleteMenuActivity) context).goToCompany(item.getCompanyId(), item.getName(), position);
            }
        });
        holder.itemTitle.setText(item.getTitle());
        // An empty ingredients string hides both the heading and the text; otherwise both are
        // shown again, since a recycled row may have hidden them.
        if (item.getIngredients().equals("")) {
            holder.ingredientsTitle.setVisibility(View.GONE);
            holder.ingredients.setVisibility(View.GONE);
        } else {
            holder.ingredientsTitle.setVisibility(View.VISIBLE);
            holder.ingredients.setVisibility(View.VISIBLE);
            holder.ingredients.setText(item.getIngredients());
        }
        JSONArray weightJA = item.getWeight();
        int weightNr = weightJA.length();
        // With no weight entries the text is cleared instead of skipped, or a recycled row would
        // show another item's weights.
        if (weightNr > 0) {
            try {
                String weightText = "";
                // Builds one line per entry as "title (price_value price_currency)", with "<br>"
                // only between entries; two entries give for example "Small (12 X)<br>Large (18
                // X)". getJSONObject or getString throws JSONException when an entry or key is
                // missing, which aborts the loop before setText runs.
                for (int i = 0; i < weightNr; i++) {
                    JSONObject weightJO = weightJA.getJSONObject(i);
                    weightText += weightJO.getString("title") + " ("
                            + weightJO.getString("price_value") + " " + weightJO.getString("price_currency") + ")";
                    if (i < (weightNr - 1)) {
                        weightText += "<br>";
                    }
                }
                // Html.fromHtml turns the "<br>" separators into line breaks in the TextView.
                holder.weight.setText(Html.fromHtml(weightText));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // clear text left over from a recycled row
            holder.weight.setText("");
        }
        return rowView;
    }
    /**
     * Caches the card's subviews for one row so getView can rebind a recycled row without looking
     * each view up again.
     */
    public class ViewHolder {
        LinearLayout itemTop;
        TextView itemName, itemDistance;
        RelativeLayout itemPriceLayout;
        TextView itemPriceAmount, itemPriceCurrency, itemPriceFrom;
        ImageView itemBadgeOpen, itemBadgeDelivery, itemBadgeMenu;
        ImageView itemCall, itemLocation, itemGallery, itemFavorite;
        TextView itemMore;
        TextView itemTitle, ingredientsTitle, ingredients, weight;
    }
}
