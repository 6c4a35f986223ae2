/*
 * Builds the search screen and turns the user's choices into an intent for one of three result
 * screens. Listeners on the spinners, the price bar and the checkboxes copy each choice into int
 * fields, and doTheSearch reads those fields to fill the intent extras. At start, InitSearchTask
 * fetches two lists from the server in the background. One is the place list used for name
 * suggestions, and the other is the food categories for the category spinner. The suggestion
 * filter runs off the main thread and reads the shared place list through filterItems. Until the
 * fetch finishes it finds nothing and the category spinner stays empty.
 */
package com.sytalia.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.adapter.SearchSpinnerAdapter;
import com.sytalia.android.object.SearchObject;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity {
    private static String TAG = "SEARCH_ACTIVITY";
    public Spinner spinnerSearchIn, spinnerCategory, spinnerPlaceType, spinnerDistance;
    /**
     * Search state read by doTheSearch; each field is written only by a listener below, so it
     * keeps its default of 0 until that listener fires.
     */
    private int searchInValue, searchPlaceType, searchDistance, searchCategory, maxPriceInRange;
    /**
     * The four check fields hold 1 for checked and 0 otherwise; they stay 0 unless the matching
     * box is clicked.
     */
    private int minPriceInRange, maxPrice, searchCheckOpen, searchCheckCatering, searchCheckMz, searchCheckOnlineOrders;
    private String currency;
    public SeekBar priceRange;
    public AutoCompleteTextView keywords;
    public TextView priceRangeValues;
    public CheckBox chkOpen, chkCatering, chkMz, chkOnlineOrders;
    public LinearLayout priceLayout, categoriesLayout;
    /**
     * Each list backs one spinner, so a spinner position indexes straight into its list to get the
     * value to store.
     */
    public ArrayList<SearchObject> searchInList, placeTypeList, distanceList, categoryList;
    private SharedPreferences sharedPreferences;
    // replaced whole once the places are in, as the filter reads it on its own thread
    private volatile ArrayList<HashMap<String, String>> autoCompletePlacesArr;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mzLog.i(TAG, "onCreate");
		setContentView(R.layout.activity_search);
        setPageTitle(getResources().getString(R.string.search_activity));

        // The price bounds and currency are read once here and used only to set up the price bar
        // and its label.
        minPriceInRange = Utils.getMinPrice(this);
        maxPriceInRange = Utils.getMaxPrice(this);
        currency = Utils.getCurrency(this);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        autoCompletePlacesArr = new ArrayList<>();
        // Both lists exist before the task starts because onPostExecute appends to categoryList
        // and the filter may read autoCompletePlacesArr before any places arrive; an empty list
        // yields no matches rather than a null failure.
        categoryList = new ArrayList<>();

        //get the categories for the advanced searches
        new InitSearchTask().execute();

		//now init the spinners
		spinnerSearchIn = (Spinner) findViewById(R.id.spinnerSearchIn);
        keywords = (AutoCompleteTextView) findViewById(R.id.searchKeywords);
        priceRange = (SeekBar) findViewById(R.id.priceRange);
        priceLayout = (LinearLayout) findViewById(R.id.searchPriceLayout);
        spinnerCategory = (Spinner) findViewById(R.id.spinnerCategory);
        categoriesLayout = (LinearLayout) findViewById(R.id.searchCategoriesLayout);
        spinnerPlaceType = (Spinner) findViewById(R.id.spinnerPlaceType);
        spinnerDistance = (Spinner) findViewById(R.id.spinnerDistance);

		//the first dropdown
		searchInList = new ArrayList<>();
		searchInList.add(new SearchObject(1, getString(R.string.search_in_meniul_zilei)));
        searchInList.add(new SearchObject(2, getString(R.string.search_in_meniul_complet)));
        searchInList.add(new SearchObject(3, getString(R.string.search_in_localuri)));
		spinnerSearchIn.setAdapter(new SearchSpinnerAdapter(this, searchInList));
        spinnerSearchIn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                // Stores 1, 2 or 3 and then adjusts the form to match that search mode.
                int tmpSearchInValue = searchInList.get(position).getValue();
                setSearchInValue(tmpSearchInValue);

                //hide or show the necesary layouts
                if(tmpSearchInValue == 1 || tmpSearchInValue == 3){
                    // Modes 1 and 3 send neither category nor maximum price in doTheSearch, so
                    // those inputs are hidden for them.
                    priceLayout.setVisibility(View.GONE);
                    categoriesLayout.setVisibility(View.GONE);
                }
                else{
                    priceLayout.setVisibility(View.VISIBLE);
                    categoriesLayout.setVisibility(View.VISIBLE);
                }

                //autocomplete place names only when searching places
                if(tmpSearchInValue == 3) toggleAutoComplete(true);
                else toggleAutoComplete(false);

                //adjust the hint for the keywords text
                if(tmpSearchInValue == 1) keywords.setHint(getString(R.string.search_hint_meniul_zilei));
                else if(tmpSearchInValue == 2) keywords.setHint(getString(R.string.search_hint_meniul_complet));
                else if(tmpSearchInValue == 3) keywords.setHint(getString(R.string.search_hint_localuri));

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //set the keywors not to autocomplete for now
        toggleAutoComplete(false);

        //now initializa the price range selector
        priceRangeValues = (TextView) findViewById(R.id.searchPriceRangeValues);
        // The bar's range is the maximum price minus the minimum because each progress value is
        // shown with the minimum added. Example: 10..100 gives a bar of 0..90.
        setMaxPrice(maxPriceInRange - minPriceInRange);
        // With bounds 10..100 the bar max is 90 here.
        priceRange.setMax(getMaxPrice());
        // The bar starts at its far end: the label and maxPrice both hold the full maximum.
        priceRange.setProgress(getMaxPrice());
        priceRangeValues.setText(maxPriceInRange + " " + currency);
        // With 10..100, maxPrice held 90 for the two bar calls above and becomes 100 here, the
        // same price that progress 90 maps to.
        setMaxPrice(maxPriceInRange);
        priceRange.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // The bar runs from 0 to the maximum price minus the minimum, so adding the
                // minimum back maps progress onto prices from the minimum up to the maximum.
                // Example: with 10..100 the bar runs 0..90, and progress 35 shows and stores 45.
                int fakeProgress = i+minPriceInRange;
                priceRangeValues.setText(fakeProgress + " " + currency);
                // This stored price is what doTheSearch sends as the maximum price in mode 2.
                setMaxPrice(fakeProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

       //the place types dropdown
        placeTypeList = new ArrayList<>();
        // The value 0 is paired with the all-types label; the chosen value is sent as the place
        // type extra.
        placeTypeList.add(new SearchObject(0, getString(R.string.search_type_all)));
        placeTypeList.add(new SearchObject(1, getString(R.string.search_type_restaurant)));
        placeTypeList.add(new SearchObject(2, getString(R.string.search_type_pizza)));
        placeTypeList.add(new SearchObject(3, getString(R.string.search_type_fast_food)));
        spinnerPlaceType.setAdapter(new SearchSpinnerAdapter(this, placeTypeList));
        spinnerPlaceType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mzLog.d(TAG, "spinnerPlaceType position: " + position);
                setSearchPlaceType(placeTypeList.get(position).getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //the distance types dropdown
        distanceList = new ArrayList<>();
        // The values are in metres, as the labels show, and one of them is sent as the distance
        // extra.
        distanceList.add(new SearchObject(500, "500 m"));
        distanceList.add(new SearchObject(1000, "1 km"));
        distanceList.add(new SearchObject(2000, "2 km"));
        distanceList.add(new SearchObject(3000, "3 km"));
        distanceList.add(new SearchObject(5000, "5 km"));
        spinnerDistance.setAdapter(new SearchSpinnerAdapter(this, distanceList));
        // Preselects index 4, the 5000 entry.
        spinnerDistance.setSelection(4);
        spinnerDistance.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                mzLog.d(TAG, "spinnerDistance position: " + position);
                setSearchDistance(distanceList.get(position).getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //setup the checkboxes
        chkOpen = (CheckBox) findViewById(R.id.searchCheckOpen);
        // Each checkbox listener reads the box state after the click and stores 1 or 0, the form
        // the intents carry.
        chkOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mzLog.d(TAG, "chkOpen: " + (((CheckBox) view).isChecked() ? 1 : 0));
                setSearchCheckOpen(((CheckBox) view).isChecked() ? 1 : 0);
            }
        });
        chkCatering = (CheckBox) findViewById(R.id.searchCheckCatering);
        chkCatering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mzLog.d(TAG, "chkCatering: " + (((CheckBox) view).isChecked() ? 1 : 0));
                setSearchCheckCatering(((CheckBox) view).isChecked() ? 1 : 0);
            }
        });
        chkMz = (CheckBox) findViewById(R.id.searchCheckMz);
        chkMz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mzLog.d(TAG, "chkMz: " + (((CheckBox) view).isChecked() ? 1 : 0));
                setSearchCheckMz(((CheckBox) view).isChecked() ? 1 : 0);
            }
        });
        chkOnlineOrders = (CheckBox) findViewById(R.id.searchCheckOnlineOrders);
        chkOnlineOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mzLog.d(TAG, "chkOnlineOrders: " + (((CheckBox) view).isChecked() ? 1 : 0));
                setSearchCheckOnlineOrders(((CheckBox) view).isChecked() ? 1 : 0);
            }
        });

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu supplies the action that starts the search.
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // The search action is handled here; other items go to the base class.
            case R.id.action_do_search:
                doTheSearch();
                return true;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Turns place-name suggestions on or off for the keywords field. It is called with true only
     * in mode 3. Each time it is turned on, a fresh adapter replaces the old one.
     */
    public void toggleAutoComplete(boolean show){
        if(show){
            // The list passed in is only a starting empty list, because the adapter's filter fills
            // its items from autoCompletePlacesArr.
            PlacesAutoCompleteAdapter placesAdapter = new PlacesAutoCompleteAdapter(this, new ArrayList<HashMap<String, String>>(), R.layout.spinner_dropdown_item, new String[]{"name"}, new int[]{R.id.item});
            keywords.setAdapter(placesAdapter);
            // Suggestions start only once at least three characters are typed.
            keywords.setThreshold(3);
            keywords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
                    // The item is one of the maps built in onPostExecute, holding the keys idcmp
                    // and name.
                    HashMap<String, String> item = (HashMap) parentView.getItemAtPosition(position);
                    PlacesAutoCompleteAdapter tmpAdapter = (PlacesAutoCompleteAdapter) keywords.getAdapter();
                    String companyName = item.get("name");
                    String companyId = item.get("idcmp");
                    // Detaching the adapter while the chosen name is written keeps setText from
                    // starting a new filter pass and reopening the dropdown; the same adapter is
                    // then put back.
                    keywords.setAdapter(null);
                    keywords.setText(companyName);
                    keywords.setAdapter(tmpAdapter);

                    //open the company view passing that item
                    if(!Utils.isEmpty(companyId) && !Utils.isEmpty(companyName)){
                        // The company screen opens only when both the id and the name are present;
                        // otherwise the name just stays in the field.
                        Intent i = new Intent(SearchActivity.this, CompanyActivity.class);
                        i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
                        i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
                        i.putExtra("INTENT_EXTRA_FROM_SEARCH", true);
                        startActivity(i);
                    }
                }
            });
        }
        else{
            // With no adapter, the field offers no suggestions in modes 1 and 2.
            keywords.setAdapter(null);
        }
    }

    /**
     * Builds the intent for the current mode from the stored fields and the trimmed keywords. Mode
     * 1 and mode 3 send the same extras and differ only in the target screen. Mode 2 adds category
     * and maximum price but leaves out online orders.
     */
    public void doTheSearch(){
        mzLog.d(TAG, "doing the search");
        // Any value other than 1, 2 or 3, such as the default 0 before the first spinner
        // selection, matches no case, so nothing starts.
        switch (getSearchInValue()) {
            case 1:
                Intent SRHomeIntent = new Intent(this, SRHomeActivity.class);
                mzLog.d(TAG, "keywords: " + keywords.getText().toString().trim());
                SRHomeIntent.putExtra("SEARCH_PARAMS_KEYWORDS", keywords.getText().toString().trim());
                SRHomeIntent.putExtra("SEARCH_PARAMS_PLACE_TYPE", getSearchPlaceType());
                SRHomeIntent.putExtra("SEARCH_PARAMS_DISTANCE", getSearchDistance());
                SRHomeIntent.putExtra("SEARCH_PARAMS_CHECK_OPEN", getSearchCheckOpen());
                SRHomeIntent.putExtra("SEARCH_PARAMS_CHECK_CATERING", getSearchCheckCatering());
                SRHomeIntent.putExtra("SEARCH_PARAMS_CHECK_MZ", getSearchCheckMz());
                SRHomeIntent.putExtra("SEARCH_PARAMS_CHECK_ONLINE_ORDERS", getSearchCheckOnlineOrders());
                startActivity(SRHomeIntent);
                break;
            case 2:
                Intent SRFullMenuIntent = new Intent(this, SRCompleteMenuActivity.class);
                mzLog.d(TAG, "keywords: " + keywords.getText().toString().trim());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_KEYWORDS", keywords.getText().toString().trim());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_CATEGORY", getSearchCategory());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_MAX_PRICE", getMaxPrice());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_PLACE_TYPE", getSearchPlaceType());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_DISTANCE", getSearchDistance());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_CHECK_OPEN", getSearchCheckOpen());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_CHECK_CATERING", getSearchCheckCatering());
                SRFullMenuIntent.putExtra("SEARCH_PARAMS_CHECK_MZ", getSearchCheckMz());
                startActivity(SRFullMenuIntent);
                break;
            case 3:
                Intent SRPlacesIntent = new Intent(this, SRPlacesActivity.class);
                SRPlacesIntent.putExtra("SEARCH_PARAMS_KEYWORDS", keywords.getText().toString().trim());
                SRPlacesIntent.putExtra("SEARCH_PARAMS_PLACE_TYPE", getSearchPlaceType());
                SRPlacesIntent.putExtra("SEARCH_PARAMS_DISTANCE", getSearchDistance());
                SRPlacesIntent.putExtra("SEARCH_PARAMS_CHECK_OPEN", getSearchCheckOpen());
                SRPlacesIntent.putExtra("SEARCH_PARAMS_CHECK_CATERING", getSearchCheckCatering());
                SRPlacesIntent.putExtra("SEARCH_PARAMS_CHECK_MZ", getSearchCheckMz());
                SRPlacesIntent.putExtra("SEARCH_PARAMS_CHECK_ONLINE_ORDERS", getSearchCheckOnlineOrders());
                startActivity(SRPlacesIntent);
                break;
        }
    }

    //get the items for autocomplete matching typed letters
    public ArrayList<HashMap<String, String>> filterItems(CharSequence constraint)
    {
        //create the array where to store the results and
        ArrayList<HashMap<String,String>> results = new ArrayList<>();
        // Runs on the filter's worker thread and returns an empty list until the init task has
        // stored places.
        int nr = autoCompletePlacesArr.size();

        if(nr > 0){
            //go through all items and add only those whose name contains the typed letters
            for(int i=0; i<nr; i++){
                HashMap<String, String> map = autoCompletePlacesArr.get(i);
                // The match is case-insensitive and may fall anywhere in the name, so "piz"
                // matches "Big Pizza"; a null name matches nothing. The result holds the same map
                // objects, not copies.
                if(StringUtils.containsIgnoreCase(map.get("name"), constraint)) results.add(map);
            }
        }

        return results;
    }

    /**
     * Fetches places and food categories once per screen creation. doInBackground only does the
     * network call, and onPostExecute parses the reply on the main thread, where it may touch the
     * views.
     */
    private class InitSearchTask extends AsyncTask<String, String, String> {
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            MyHttpClient client = MyHttpClient.newInstance(SearchActivity.this);
            String result = null;

            // Any failure is logged and leaves result null, which onPostExecute treats as no data.
            try {
                result = client.doPost("https://api.sample-host.example/index/initsearch");
            } catch (Exception e) {
                mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // Null or empty replies are ignored, leaving no suggestions and an empty category
            // spinner.
            if(result != null && !result.equals("")){
                mzLog.d(TAG, "result: " + result);

                try{
                    JSONObject jObj;
                    JSONArray itemsArr;
                    HashMap<String, String> map;
                    int itemsNr;
                    jObj = new JSONObject(result);
                    // getJSONArray throws when the key is missing, and the catch below then ends
                    // parsing with nothing loaded.
                    itemsArr = jObj.getJSONArray("companies");

                    itemsNr = itemsArr.length();
                    if (itemsNr > 0)
                    {
                        // The places are built in a local list and published in one assignment
                        // after the loop, so the filter sees either the old list or the finished
                        // one. An empty companies array keeps the previous list.
                        ArrayList<HashMap<String, String>> places = new ArrayList<>();
                        for (int i = 0; i < itemsNr; i++) {
                            JSONObject obj = itemsArr.getJSONObject(i);

                            if (obj != null) {
                                map = new HashMap<>();
                                map.put("idcmp", obj.getString("idcmp"));
                                map.put("name", obj.getString("name"));
                                places.add(map);
                            }
                        }
                        autoCompletePlacesArr = places;
                    }

                    // This step runs only if the companies part parsed without throwing.
                    itemsArr = jObj.getJSONArray("fcategories");
                    itemsNr = itemsArr.length();
                    if (itemsNr > 0)
                    {
                        //first add the "All" option
                        categoryList.add(new SearchObject(0, getString(R.string.def_cat_toate)));

                        //now the actual categories
                        for (int i = 0; i < itemsNr; i++) {
                            JSONObject obj = itemsArr.getJSONObject(i);

                            if (obj != null) {
                                // The id arrives as a string and is parsed, so "12" becomes 12. A
                                // non-numeric id throws, and the catch then stops the remaining
                                // categories, leaving the adapter unset.
                                int catId = Integer.valueOf(obj.getString("idfcat"));
                                String catName = obj.getString("name");
                                categoryList.add(new SearchObject(catId, catName));
                            }
                        }
                        mzLog.d(TAG, "categories: " + categoryList.size());

                        //now set the adapter for the categories spinner
                        spinnerCategory.setAdapter(new SearchSpinnerAdapter(SearchActivity.this, categoryList));
                        // The first entry is the all option with value 0, which matches the
                        // default searchCategory.
                        spinnerCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                                setSearchCategory(categoryList.get(position).getValue());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    }

                }
                catch (Exception e) {
                    // Any parse failure is only printed, and the screen keeps whatever was loaded
                    // before it.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Adapter for place suggestions whose shown rows come from the items field, which the filter
     * replaces, rather than from the list passed to the parent.
     */
    private class PlacesAutoCompleteAdapter extends SimpleAdapter implements Filterable {

        private Context context;
        private ArrayList<HashMap<String,String>> items;
        private String tagName;
        private int tagId, resource;

        /*Constructor to set up all needed variables and call parent's constructor*/
        public PlacesAutoCompleteAdapter(Context context, ArrayList<HashMap<String, String>> items, int resource, String[] from, int[] to) {

            super(context, items, resource, from, to);

            this.context = context;
            // items begins as the empty list from the constructor, and publishResults later swaps
            // it for the filter results.
            this.items = items;
            // Only the first key and the first view id are kept, so each row shows a single text.
            this.tagName = from[0];
            this.tagId = to[0];
            this.resource = resource;
        }

        //get the size of filtered items to display in the dropdown
        public int getCount(){
            int nr=0;

            try{
                // The count follows the latest filter results, so the dropdown shows exactly those
                // matches.
                nr = this.items.size();
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return nr;
        }

        //get the specific object from the filtered result arry
        public HashMap<String, String> getItem(int index){
            HashMap<String, String> map = null;

            try{
                // An out-of-range index is printed and returns null.
                map = items.get(index);
            }
            catch (Exception e){
                e.printStackTrace();
            }

            return map;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A recycled row is reused as is; a new one is inflated from the same layout without
            // attaching it to the parent.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(resource, parent, false);
            }

            TextView ret = ((TextView)row.findViewById(tagId));
            // The row text is the value under the kept key, which is "name" as set up in
            // toggleAutoComplete.
            ret.setText(getItem(position).get(tagName));
            return row;
        }

        //get the filter that will perform searches against the loaded places list
        public Filter getFilter() {
            // Each call returns a new filter whose matching is done by the activity's filterItems.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    ArrayList<HashMap<String, String>> tmpResults = new ArrayList<>();

                    // A null constraint produces an empty result instead of calling filterItems.
                    if (constraint != null) {
                        // Filtering runs off the main thread. It reads autoCompletePlacesArr,
                        // which the init task replaces whole on the main thread, so results
                        // depend on whether that load has finished.
                        tmpResults = filterItems(constraint);
                    }

                    filterResults.values = tmpResults;
                    filterResults.count = tmpResults.size();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    // Replacing items is what makes getCount and getItem reflect the new matches.
                    items = (ArrayList<HashMap<String, String>>) results.values;

                    // With matches the list is refreshed, and with none it is invalidated so the
                    // dropdown has nothing to show.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }
            };
        }
    }

    /**
     * Holds 1, 2 or 3 once the mode spinner has reported a selection, and 0 before that.
     */
    public int getSearchInValue() {
        return searchInValue;
    }

    public void setSearchInValue(int searchInValue) {
        mzLog.d(TAG, "searchInValue: " + searchInValue);
        this.searchInValue = searchInValue;
    }

    public int getSearchPlaceType() {
        return searchPlaceType;
    }

    public void setSearchPlaceType(int searchPlaceType) {
        mzLog.d(TAG, "searchPlaceType: " + searchPlaceType);
        this.searchPlaceType = searchPlaceType;
    }

    public int getSearchDistance() {
        return searchDistance;
    }

    public void setSearchDistance(int searchDistance) {
        mzLog.d(TAG, "searchDistance: " + searchDistance);
        this.searchDistance = searchDistance;
    }

    /**
     * Read by doTheSearch as the price sent in mode 2.
     */
    public int getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(int maxPrice) {
        mzLog.d(TAG, "maxPrice: " + maxPrice);
        this.maxPrice = maxPrice;
    }

    public int getSearchCheckOpen() {
        return searchCheckOpen;
    }

    public void setSearchCheckOpen(int searchCheckOpen) {
        this.searchCheckOpen = searchCheckOpen;
    }

    public int getSearchCheckCatering() {
        return searchCheckCatering;
    }

    public void setSearchCheckCatering(int searchCheckCatering) {
        this.searchCheckCatering = searchCheckCatering;
    }

    public int getSearchCheckMz() {
        return searchCheckMz;
    }

    public void setSearchCheckMz(int searchCheckMz) {
        this.searchCheckMz = searchCheckMz;
    }

    public int getSearchCheckOnlineOrders() {
        return searchCheckOnlineOrders;
    }

    public void setSearchCheckOnlineOrders(int searchCheckOnlineOrders) {
        this.searchCheckOnlineOrders = searchCheckOnlineOrders;
    }

    /**
     * 0 is the all-categories entry, and also the value before the category spinner is filled.
     */
    public int getSearchCategory() {
        return searchCategory;
    }

    public void setSearchCategory(int searchCategory) {
        this.searchCategory = searchCategory;
    }
}
