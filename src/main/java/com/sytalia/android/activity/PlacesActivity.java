package com.sytalia.android.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.sytalia.android.R;
import com.sytalia.android.adapter.PlacesAdapter;
import com.sytalia.android.object.Place;
import com.sytalia.android.object.PlaceList;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesActivity extends BaseActivity implements AbsListView.OnScrollListener {

    public static final String TAG = "PLACES_ACTIVITY";

    private PlacesAdapter placesAdapter;
    private ListView placesListView;

    /**
     * Set once the adapter holds as many places as the server reports in total, or a page comes
     * back empty; blocks further page requests until refreshItems resets it.
     */
    private boolean stopLoading = false;

    /**
     * The page request in flight: the next page waits until it is done, and a filter change
     * cancels it.
     */
    private AsyncTask<String, String, String> loadTask;

    private int page;
    /**
     * Page size sent to the server; threshold is how many rows from the end of the list the next
     * page is requested.
     */
    private int perPage = 15;
    private int threshold = 5;

    private boolean isRestaurants;
    private boolean isPizzas;
    private boolean isFastFoods;

    private boolean showOpen = false;
    private boolean showCatering = false;
    private boolean showMz = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_places);

        page = 1;//first page

        setRestaurants(false);
        setPizzas(false);
        setFastFoods(false);
        setShowOpen(false);
        setShowCatering(false);
        setShowMz(false);

        // Only one category flag is set; when no extra is given, restaurants are the default.
        if (getIntent().getBooleanExtra("INTENT_EXTRA_PLACES_RESTAURANTS", false)) {
            setRestaurants(true);
            setPageTitle(getString(R.string.restaurante));
        } else if (getIntent().getBooleanExtra("INTENT_EXTRA_PLACES_PIZZAS", false)) {
            setPizzas(true);
            setPageTitle(getString(R.string.pizzerii));
        } else if (getIntent().getBooleanExtra("INTENT_EXTRA_PLACES_FASTFOODS", false)) {
            setFastFoods(true);
            setPageTitle(getString(R.string.fast_food));
        } else {
            setRestaurants(true);
            setPageTitle(getString(R.string.restaurante));
        }

        placesListView = (ListView) findViewById(R.id.placesList);
        placesListView.setOnScrollListener(this);

        loadTask = new LoadPlacesTask().execute();
    }

    /**
     * Page 1 replaces the adapter, later pages append to it; the empty view is shown only when
     * page 1 has no results.
     */
    protected void PlacesLoaded(JSONArray cards, int maxCards)
    {
        placesListView.setEmptyView(null);//disable empty view
        findViewById(R.id.noPlaces).setVisibility(View.GONE);

        if(cards.length() > 0){

            PlaceList places = new PlaceList().fromJSONArray(cards);

            // A new adapter is also built when none exists yet, even if page is past 1.
            if (placesAdapter != null && page != 1) {

                for(Place p : places){
                    placesAdapter.add(p);
                }

                placesAdapter.notifyDataSetChanged();//invalidate the listview.

            } else {
                placesAdapter = new PlacesAdapter(this, places);
                placesListView.setAdapter(placesAdapter);
            }

            // Stops paging when the count equals the total exactly, e.g. total 40 with 15 per page
            // stops after the third page (15+15+10). If the count never matches, paging continues
            // until a page comes back empty.
            if(placesAdapter.getCount() == maxCards){
                stopLoading = true;
            }

        } else {

            // An empty page means there are no more places: the loaded list stays as is and no
            // further page is asked for.
            stopLoading = true;
            if (page == 1) {
                placesListView.setEmptyView(findViewById(R.id.noPlaces));
                placesListView.setAdapter(null);
                if (placesAdapter != null) {
                    placesAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.places, menu);
        // The highlighted icon marks an active filter; onOptionsItemSelected flips the flag and
        // invalidates the menu so this runs again.
        if (getShowOpen()) {
            menu.findItem(R.id.action_is_open).setIcon(getResources().getDrawable(R.drawable.local_hover));
        }
        menu.findItem(R.id.action_is_open).setVisible(true);

        if (getShowCatering()) {
            menu.findItem(R.id.action_is_catering).setIcon(getResources().getDrawable(R.drawable.delivery_hover));
        }
        menu.findItem(R.id.action_is_catering).setVisible(true);

        if (getShowMz()) {
            menu.findItem(R.id.action_is_mz).setIcon(getResources().getDrawable(R.drawable.food_hover));
        }
        menu.findItem(R.id.action_is_mz).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // Each filter toggle reloads from page 1, because the results already loaded were
            // fetched with the old filter.
            case R.id.action_is_open:
                setShowOpen(!getShowOpen());
                supportInvalidateOptionsMenu();
                refreshItems();
                return true;
            case R.id.action_is_catering:
                setShowCatering(!getShowCatering());
                supportInvalidateOptionsMenu();
                refreshItems();
                return true;
            case R.id.action_is_mz:
                setShowMz(!getShowMz());
                supportInvalidateOptionsMenu();
                refreshItems();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resets paging and clears the list before the request, so rows from the previous filter are
     * not mixed with the new page 1; a request still in flight for the old filter is cancelled.
     */
    public void refreshItems() {
        loadTask.cancel(false);
        page = 1;
        stopLoading = false;
        placesListView.setAdapter(null);
        if(placesAdapter != null) {
            placesAdapter.notifyDataSetChanged();
        }

        loadTask = new LoadPlacesTask().execute();
    }

    public void expandPlace(int position) {
        placesAdapter.setSelectedPosition(position);
        placesAdapter.notifyDataSetChanged();
    }

    /*
     * Infinite scrolling
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        // one page at a time: not while the last request is still in flight
        if (!stopLoading && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // only when the list stops scrolling
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // if scrolled near the last item
                if (placesListView.getLastVisiblePosition() >= placesListView.getCount() - threshold) {

                    mzLog.d(TAG, "loading more elements...");
                    // page is read by the task on its background thread; it does not change while
                    // the task is in flight.
                    page++;
                    loadTask = new LoadPlacesTask().execute();
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    private class LoadPlacesTask extends AsyncTask<String, String, String> {

        protected void onPreExecute() {}

        protected String doInBackground(String... arg0) {

            MyHttpClient http = MyHttpClient.newInstance(PlacesActivity.this);
            String result = null;

            try {
                http.addPostParam("page", String.valueOf(page));
                http.addPostParam("perPage", String.valueOf(perPage));
                // The badge is sent only for the chosen category, as "1" for restaurants, "2" for
                // pizzas or "3" for fast food.
                if (isRestaurants()) {
                    http.addPostParam("badge", "1");//is restaurant
                }else if (isPizzas()) {
                    http.addPostParam("badge", "2");//is pizzaria
                }else if (isFastFoods()) {
                    http.addPostParam("badge", "3");//is fast food
                }
                http.addPostParam("main_open_status", getShowOpen() ? "1" : "0");//is open
                http.addPostParam("catering_open_status", getShowCatering() ? "1" : "0");//is catering
                http.addPostParam("mz_open_status", getShowMz() ? "1" : "0");//is mz

                result = http.doPost("https://api.foodlist.example/index/cmplist");
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : "UNKNOWN";
                mzLog.e(TAG, "Error sending POST: " + message, e);
            }

            return result;
        }

        protected void onPostExecute(String result) {

            if (!Utils.isEmpty(result)) {

                try {
                    JSONObject json = new JSONObject(result);

                    // A missing "results" or "total" key throws and is caught below, and the list
                    // stays unchanged.
                    PlacesLoaded(json.getJSONArray("results"), json.getInt("total"));

                } catch (Exception e) {
                    e.printStackTrace();
                    page--;//asked for again on the next scroll
                }

            } else {
                page--;//the request failed: asked for again on the next scroll
            }
        }
    }

    public boolean isRestaurants() {
        return isRestaurants;
    }

    public void setRestaurants(boolean isRestaurants) {
        this.isRestaurants = isRestaurants;
    }

    public boolean isPizzas() {
        return isPizzas;
    }

    public void setPizzas(boolean isPizzas) {
        this.isPizzas = isPizzas;
    }

    public boolean isFastFoods() {
        return isFastFoods;
    }

    public void setFastFoods(boolean isFastFoods) {
        this.isFastFoods = isFastFoods;
    }

    public boolean getShowOpen() {
        return showOpen;
    }

    public void setShowOpen(boolean showOpen) {
        this.showOpen = showOpen;
    }

    public boolean getShowCatering() {
        return showCatering;
    }

    public void setShowCatering(boolean showCatering) {
        this.showCatering = showCatering;
    }

    public boolean getShowMz() {
        return showMz;
    }

    public void setShowMz(boolean showMz) {
        this.showMz = showMz;
    }
}
