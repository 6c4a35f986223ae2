/*
 * Shows the products of one category as a paged list, fetched by POST with the device location,
 * the category id, the page number, the page size and up to two optional filters. onCreate starts
 * the first load. The scroll listener asks for the next page once scrolling stops near the end,
 * but only after the last task has finished and while no later page has come back empty. Toggling
 * a filter in the menu resets the list to page one through refreshItems. onPostExecute builds a
 * new adapter for page one, appends later pages to the existing adapter, or shows a no-results
 * message. Each card opens product details, shows open and delivery badges, and offers call and
 * navigation actions.
 */
package com.sytalia.android.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sytalia.android.R;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.CompleteMenuCategoryCard;
import com.sytalia.android.util.FontUtils;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompleteMenuCategoryActivity extends BaseActivity implements AbsListView.OnScrollListener {
    /**
     * Log tag for the activity's mzLog calls; the adapter declares its own.
     */
    private static String TAG = "COMPLETE_MENU_CATEGORY_ACTIVITY";
    private CompleteMenuCategoryAdapter mAdapter;
    private MyApp myApp;
    private ListView mListView;
    private int categoryId;
    private int page;
    /**
     * Page size sent as perPage. With threshold 5, the next page is asked for once the last
     * visible row is within 5 of the end.
     */
    private int perPage = 15;
    /**
     * Set when a later page returns no rows, which stops further paging until refreshItems clears
     * it.
     */
    private boolean stopLoading;
    private int threshold = 5;
    private TextView noResults;
    /**
     * Filter flags. They are read both by the menu icons and by the request parameters, so a
     * toggle changes both.
     */
    private boolean showOnlineOrders;
    private boolean showPhoneOrders;
    // the list load last started; the next page waits until it is done
    private AsyncTask<String, String, String> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_complete_menu_category);

        // getting category id
        categoryId = getIntent().getIntExtra("INTENT_EXTRA_CATEGORY_ID", 0);
        // The category id falls back to 0 when the extra is absent.
        String categoryName = getIntent().getStringExtra("INTENT_EXTRA_CATEGORY_NAME");
        setPageTitle(categoryName);

        // myApp
        myApp = (MyApp) getApplication();

        // Page 1 makes onPostExecute build a fresh adapter instead of appending.
        page = 1;
        stopLoading = false;
        showOnlineOrders = false;
        showPhoneOrders = false;

        noResults = (TextView) findViewById(R.id.noCompleteMenuCategories);
        // loading the list
        mListView = (ListView) findViewById(R.id.completeMenuCategoryList);
        // The activity itself gets the scroll events that drive paging.
        mListView.setOnScrollListener(this);

        // Assigned here so loadTask is never null when onScrollStateChanged or refreshItems read
        // it.
        loadTask = new LoadCompleteMenuCategoryItems().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.complete_menu_category, menu);
        // The icon mirrors the current filter state. supportInvalidateOptionsMenu in
        // onOptionsItemSelected makes this run again after a toggle.
        menu.findItem(R.id.action_online_orders).setIcon(getResources().getDrawable(showOnlineOrders ? R.drawable.filter_online_active : R.drawable.filter_online_inactive));
        menu.findItem(R.id.action_phone_orders).setIcon(getResources().getDrawable(showPhoneOrders ? R.drawable.filter_phone_active : R.drawable.filter_phone_inactive));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        
        switch (item.getItemId()) {
            case R.id.action_online_orders:
                // Flip the filter, redraw its icon, then reload from the first page so the list
                // only shows rows that match.
                showOnlineOrders = !showOnlineOrders;
                supportInvalidateOptionsMenu();
                refreshItems();
                result = true;
                break;
            case R.id.action_phone_orders:
                showPhoneOrders = !showPhoneOrders;
                supportInvalidateOptionsMenu();
                refreshItems();
                result = true;
                break;
            // Any other item, such as home, goes to the base class.
            default:
                result = super.onOptionsItemSelected(item);
        }
        
        return result;
    }
    
    public void refreshItems() {
        page = 1;
        stopLoading = false;
        // Detaching the adapter clears the screen at once. The old adapter stays in mAdapter, but
        // because page is 1 the next result replaces it.
        mListView.setAdapter(null);
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
        // a load still on its way is for the old filter and page
        loadTask.cancel(false);
        // With cancel(false) the old request still runs to the end, but AsyncTask then calls
        // onCancelled instead of onPostExecute, so its rows never reach the new list.
        loadTask = new LoadCompleteMenuCategoryItems().execute();
    }
    
    /**
     * Class used to make POST request to the web server to load the list.
     */
    private class LoadCompleteMenuCategoryItems extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null if building or sending the request throws, and onPostExecute treats that
            // as an empty result.
            String result = null;

            // initialize http client
            MyHttpClient http = MyHttpClient.newInstance(CompleteMenuCategoryActivity.this);

            try {
                // adding selector params
                http.addPostParam("lat", String.valueOf(myApp.getLatitude()));
                http.addPostParam("lng", String.valueOf(myApp.getLongitude()));
                http.addPostParam("idfcat", String.valueOf(categoryId));
                http.addPostParam("page", String.valueOf(page));
                http.addPostParam("perPage", String.valueOf(perPage));
                // adding the filters if any
                if (showOnlineOrders) {
                    http.addPostParam("with_online_orders", "1");
                }
                if (showPhoneOrders) {
                    http.addPostParam("catering_open_status", "1");
                }
                // sending POST request
                result = http.doPost("https://api.menu-service.example/index/productlist");
            } catch (Exception e) {
                // Failures are only logged. The null result leaves the list as it was.
                mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty or null body skips all UI updates.
            boolean isEmptyResult = Utils.isEmpty(result);

            try {
                if ( !isEmptyResult ) {
                    JSONObject resultObj = new JSONObject(result);

                    // A body that Utils.isSuccess rejects also leaves the screen unchanged.
                    if ( Utils.isSuccess(resultObj) ) {
                        // getting the products json list
                        ArrayList<CompleteMenuCategoryCard> items = new ArrayList<CompleteMenuCategoryCard>();
                        // A missing "results" key throws JSONException, which the catch below
                        // swallows.
                        JSONArray itemsArr = resultObj.getJSONArray("results");
                        if (itemsArr.length() > 0) {
                            for (int i=0; i<itemsArr.length(); i++) {
                                items.add((new CompleteMenuCategoryCard()).fromJSON(itemsArr.getJSONObject(i)));
                            }
                        }
                        // Optional text from the server, used only when the first page is empty.
                        String noResultsMessage = "";
                        if (resultObj.has("no_results_msg")) {
                            noResultsMessage = resultObj.getString("no_results_msg");
                        }

                        // displaying the data
                        noResults.setVisibility(View.GONE);
                        mListView.setVisibility(View.VISIBLE);
                        if (items.size() > 0) {
                            // Later pages are appended to the same backing list and the view is
                            // refreshed. Page 1 always gets a new adapter, which drops rows from
                            // before a filter change.
                            if ( (mAdapter != null) && (page != 1) ) {
                                for (CompleteMenuCategoryCard c : items) {
                                    mAdapter.add(c);
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            else {
                                mAdapter = new CompleteMenuCategoryAdapter(CompleteMenuCategoryActivity.this, items);
                                mListView.setAdapter(mAdapter);
                            }
                        }
                        else {
                            // if there aren't any results to be shown
                            if (page == 1) {
                                // An empty first page hides the list and shows the server's
                                // message, or the generic no-results string when that message is
                                // empty.
                                mListView.setVisibility(View.GONE);
                                noResults.setText(Utils.isEmpty(noResultsMessage) ? getString(R.string.no_results) : noResultsMessage);
                                noResults.setVisibility(View.VISIBLE);
                            }
                            else {
                                // An empty later page means the end was reached, so the scroll
                                // listener stops asking for more.
                                stopLoading = true;
                            }
                        }
                    }
                }
            } catch(Exception e) {
                // JSON errors are only printed. Rows parsed before the error are discarded because
                // nothing has been shown yet.
                e.printStackTrace();
            }
        }
    }

    /**
     * List view scroll change (does nothing)
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }

    /**
     * List view scroll listener
     * Loads the next set of elements in the list view
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // if scroll stops
        if (!stopLoading && (scrollState == SCROLL_STATE_IDLE) && (loadTask.getStatus() == AsyncTask.Status.FINISHED) ) {
            // The next page is asked for only when scrolling is idle, paging has not stopped and
            // the last task has finished, so two requests never race for the same page. For
            // example, with 15 rows loaded, 15 - 5 = 10, so the load starts once the last visible
            // position is 10 or more.
            if (mListView.getLastVisiblePosition() >= mListView.getCount() - threshold) {
                // load the next set of elements
                mzLog.d(TAG, "loading more elements...");
                // Incremented before the task starts because doInBackground reads the field to
                // build the request.
                page++;
                loadTask = new LoadCompleteMenuCategoryItems().execute();
            }
        }
    }

    /**
     * Adapter over the list it is given. The add methods change that same list, so the caller must
     * call notifyDataSetChanged afterwards.
     */
    public class CompleteMenuCategoryAdapter extends BaseAdapter {
        public static final String TAG = "COMPLETE_MENU_CATEGORY_ADAPTER";

        private Context context;
        private ArrayList<CompleteMenuCategoryCard> items;

        public CompleteMenuCategoryAdapter(Context context, ArrayList<CompleteMenuCategoryCard> items) {
            super();
            this.context = context;
            // The list passed in is stored as a reference, not copied.
            this.items = items;
        }

        public void add(CompleteMenuCategoryCard item) {
            items.add(item);
        }

        public void add(int position, CompleteMenuCategoryCard item) {
            items.add(position, item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CompleteMenuCategoryCard getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable if rows are inserted.
            return position;
        }

        /**
         * Reassigned on every getView call, from the recycled row's tag or as a new holder.
         */
        protected ViewHolder holder;
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final CompleteMenuCategoryCard item = getItem(position);
            View view = convertView;

            // Inflate and look up views only for a new row. The holder goes in the tag so recycled
            // rows skip findViewById.
            if (view == null) {
                // The context must be an Activity for this cast.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                view = inflater.inflate(R.layout.complete_menu_category_card, parent, false);

                holder = new ViewHolder();
                holder.topLayout = (LinearLayout) view.findViewById(R.id.completeMenuCategoryCardLayoutTop);
                holder.title = (TextView) view.findViewById(R.id.completeMenuCategoryCardTitle);
                holder.subtitle = (TextView) view.findViewById(R.id.completeMenuCategoryCardSubtitle);
                holder.priceFrom = (TextView) view.findViewById(R.id.completeMenuCategoryCardPriceFrom);
                holder.priceLayout = (RelativeLayout) view.findViewById(R.id.completeMenuCategoryCardPriceLayout);
                holder.priceAmount = (TextView) view.findViewById(R.id.completeMenuCategoryCardPriceAmount);
                holder.priceCurrency = (TextView) view.findViewById(R.id.completeMenuCategoryCardPriceCurrency);
                holder.order = (TextView) view.findViewById(R.id.completeMenuCategoryCardOrder);
                holder.ingredientsTitle = (TextView) view.findViewById(R.id.completeMenuCategoryCardIngredientsTitle);
                holder.ingredients = (TextView) view.findViewById(R.id.completeMenuCategoryCardIngredients);
                holder.weight = (TextView) view.findViewById(R.id.completeMenuCategoryCardWeight);
                holder.badgeOpen = (ImageView) view.findViewById(R.id.completeMenuCategoryCardBadgeOpen);
                holder.badgeDelivery = (ImageView) view.findViewById(R.id.completeMenuCategoryCardBadgeDelivery);
                holder.call = (ImageView) view.findViewById(R.id.completeMenuCategoryCardCall);
                holder.location = (ImageView) view.findViewById(R.id.completeMenuCategoryCardLocation);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // top layout click action
            holder.topLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The top area, the order button and the price area all open the same product
                    // details.
                    goToProductDetails(item.getCompanyId(), item.getMenuId());
                }
            });

            // title
            holder.title.setText( item.getTitle() );
            FontUtils.setCustomFont(holder.title, this.context.getAssets());
            // subtitle
            holder.subtitle.setText( item.getName() );
            // ingredients
            if (Utils.isEmpty(item.getIngredients())) {
                holder.ingredientsTitle.setVisibility(View.GONE);
                holder.ingredients.setVisibility(View.GONE);
            }
            else {
                holder.ingredientsTitle.setVisibility(View.VISIBLE);
                holder.ingredients.setVisibility(View.VISIBLE);
                holder.ingredients.setText( item.getIngredients() );
            }
            // weight
            String weightText = "";
            // Each weight entry becomes "- title (value currency)", joined with <br>. For example,
            // two entries give "- Small (10 EUR)<br>- Large (14 EUR)".
            int weightNr = item.getWeight().length();
            if (weightNr > 0) {
                for (int i=0; i<weightNr; i++) {
                    JSONObject weightObj = null;
                    try {
                        weightObj = item.getWeight().getJSONObject(i);
                        weightText += "- "+weightObj.getString("title")+" ("+weightObj.getString("price_value")+" "+weightObj.getString("price_currency")+")";
                        weightText += (i < weightNr-1) ? "<br>" : "";
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Html.fromHtml turns <br> into line breaks. An empty string clears text left over
            // from a recycled row.
            holder.weight.setText( Html.fromHtml(weightText) );
            // order button
            holder.order.setVisibility(item.isOrderButton() ? View.VISIBLE : View.GONE);
            holder.order.setBackgroundResource(item.isOrderEnabled() ? R.drawable.clickable_order_button : R.drawable.order_button_inactive);
            holder.order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProductDetails(item.getCompanyId(), item.getMenuId());
                }
            });
            // price amount
            holder.priceAmount.setText( item.getPriceValue() );
            FontUtils.setCustomFont(holder.priceAmount, this.context.getAssets());
            // price currency
            holder.priceCurrency.setText( item.getPriceCurrency() );
            // price layout click action
            holder.priceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToProductDetails(item.getCompanyId(), item.getMenuId());
                }
            });
            // price from
            if (item.getPriceFrom()) {
                holder.priceFrom.setVisibility(View.VISIBLE);
            }
            else {
                holder.priceFrom.setVisibility(View.GONE);
            }
            // badge open
            final String openBadgeText;
            // Order of checks: "1" for only-delivery gives grey, otherwise an open status of "1"
            // gives green, and anything else gives red. The matching text is kept final for the
            // toast.
            if (item.getOnlyDelivery().equals("1")) {
                holder.badgeOpen.setImageResource(R.drawable.badge_open_grey);
                openBadgeText = context.getString(R.string.badge_open_grey_text);
            }
            else if (item.getMainOpenStatus().equals("1")) {
                holder.badgeOpen.setImageResource(R.drawable.badge_open_green);
                openBadgeText = context.getString(R.string.badge_open_green_text);
            }
            else {
                holder.badgeOpen.setImageResource(R.drawable.badge_open_red);
                openBadgeText = context.getString(R.string.badge_open_red_text);
            }
            holder.badgeOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, openBadgeText, Toast.LENGTH_LONG).show();
                }
            });
            // badge delivery
            final String deliveryBadgeText;
            // A delivery value of "0" gives grey, otherwise a catering status of "1" gives green,
            // and anything else gives red.
            if (item.getDelivery().equals("0")) {
                holder.badgeDelivery.setImageResource(R.drawable.badge_delivery_grey);
                deliveryBadgeText = context.getString(R.string.badge_delivery_grey_text);
            }
            else if (item.getCateringOpenStatus().equals("1")) {
                holder.badgeDelivery.setImageResource(R.drawable.badge_delivery_green);
                deliveryBadgeText = context.getString(R.string.badge_delivery_green_text);
            }
            else {
                holder.badgeDelivery.setImageResource(R.drawable.badge_delivery_red);
                deliveryBadgeText = context.getString(R.string.badge_delivery_red_text);
            }
            holder.badgeDelivery.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Toast.makeText(context, deliveryBadgeText, Toast.LENGTH_LONG).show();
                }
            });
            holder.call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calling is offered only when the catering status is "1"; otherwise the
                    // item's own order message is shown. After starting the phone action, an
                    // Analytics click event labelled with the company name is sent if a tracker
                    // exists.
                    if ( item.getCateringOpenStatus().equals("1") ) {
                        Utils.phoneClickAction(context, item.getPhones());
                        // GA Analytics
                        // Get tracker.
                        Tracker tracker = ((MyApp) ((CompleteMenuCategoryActivity) context).getApplication()).getDefaultTracker();
                        if (tracker != null) {
                            mzLog.d(TAG, "tracker not null, sending click event");
                            // Build and send an Event.
                            tracker.send(new HitBuilders.EventBuilder().setCategory("Button clicks").setAction("Call").setLabel("Company: "+item.getName()).build());
                        }
                    }
                    else {
                        Toast.makeText(context, item.getOrderToast(), Toast.LENGTH_LONG).show();
                    }
                }
            });
            // location
            final double lat = item.getLatitude();
            final double lng = item.getLongitude();
            // The pin shows only when both coordinates are non-zero and Play services are
            // available. A point with exactly 0 latitude or longitude counts as missing.
            if ( (lat != 0) && (lng != 0) && ((MyApp) ((CompleteMenuCategoryActivity) context).getApplication()).isPlayServicesAvailable()) {
                holder.location.setVisibility(View.VISIBLE);
                holder.location.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a navigation URI from the coordinates. For example, 45.5 and
                        // 25.25 give "google.navigation:q=45.5,25.25".
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q="+lat+","+lng));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // The failure is only printed, so a tap with no matching app does
                            // nothing visible.
                            e.printStackTrace(); // no app handles the navigation scheme
                        }
                    }
                });
            }
            else {
                holder.location.setVisibility(View.GONE);
            }

            return view;
        }

        /**
         * Holds the looked-up child views of one card so recycled rows can reuse them.
         */
        public class ViewHolder {
            LinearLayout topLayout;
            TextView title;
            TextView subtitle;
            TextView priceFrom;
            RelativeLayout priceLayout;
            TextView priceAmount;
            TextView priceCurrency;
            TextView order;
            TextView ingredientsTitle;
            TextView ingredients;
            TextView weight;
            ImageView badgeOpen;
            ImageView badgeDelivery;
            ImageView call;
            ImageView location;
        }
    }

    /**
     * Passes both ids as string extras and starts product details for a result, using
     * Extras.REQUEST_PRODUCT_DETAILS as the request code.
     */
    public void goToProductDetails(String companyId, String menuId) {
        Intent i = new Intent(this, ProductDetailsActivity.class);
        i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
        i.putExtra("INTENT_EXTRA_MENU_ID", menuId);
        startActivityForResult(i, Extras.REQUEST_PRODUCT_DETAILS);
    }
}
