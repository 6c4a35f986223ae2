/*
 * Shows paginated place search results, posting the filters from the launching intent through an
 * AsyncTask and appending each page to the list. onCreate reads the filters and starts the first
 * LoadPlacesTask. The task reads the page and filters in the background and posts them, then
 * parses the reply on the UI thread and passes the results to PlacesLoaded. onScrollStateChanged
 * starts the next page only after the previous task has finished, and stopLoading ends paging once
 * the adapter holds the server's total.
 */
package com.sytalia.android.activity;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.adapter.SRPlacesAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.Place;
import com.sytalia.android.object.PlaceList;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.mzLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class SRPlacesActivity extends BaseActivity implements OnScrollListener {

	public static final String TAG = "SR_PLACES_ACTIVITY";
	private boolean stopLoading = false;
	private AsyncTask<String, String, String> loadTask; // the page request in flight
	private int perPage = 15;
	private ListView placesListView;
	private SRPlacesAdapter placesAdapter;
	private TextView noPlacesView;
	/**
	 * Server total from the last parsed reply; a null or unparsable reply leaves the previous
	 * value in place.
	 */
	private int maxResults = 0;
	private int threshold = 5;
	private int page;
	private String keywords;
	private int badge;
	private int maxDistance;
	private int isOpen;
	private int isCatering;
	private int isMz;
	private int isOnlineOrders;
	/**
	 * Read in the background task for the stored country id.
	 */
	private SharedPreferences sharedPreferences;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");
		
		setContentView(R.layout.activity_places);
		setPageTitle(getResources().getString(R.string.search_results));
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		setPage(1);
		
		// Blank keywords become null, so the request leaves them out.
		String kw = getIntent().getStringExtra("SEARCH_PARAMS_KEYWORDS");
		if (kw != null && !kw.equals("")) 
			setKeywords(kw);
		else
			setKeywords(null);
		
		setBadge(getIntent().getIntExtra("SEARCH_PARAMS_PLACE_TYPE", 0));
		setMaxDistance(getIntent().getIntExtra("SEARCH_PARAMS_DISTANCE", 0));
		setIsOpen(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_OPEN", 0));
		setIsCatering(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_CATERING", 0));
		setIsMz(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_MZ", 0));
		setIsOnlineOrders(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_ONLINE_ORDERS", 0));
		
		placesListView = (ListView)findViewById(R.id.placesList);
		placesListView.setOnScrollListener(this);
		noPlacesView = (TextView)findViewById(R.id.noPlaces);
		
		// Kept so the scroll listener can check that this request has finished before it starts
		// another.
		loadTask = new LoadPlacesTask().execute();
	}
	
	/**
	 * Page 1, or a missing adapter, builds a new adapter from the parsed list; later pages add
	 * each place and refresh. Reaching the server's total sets stopLoading. An empty later page
	 * changes nothing, while an empty first page swaps the list for the no-places view.
	 */
	protected void PlacesLoaded(JSONArray cards, int maxCards) {
		mzLog.d(TAG, "cards length: " + cards.length());
		if (cards.length() > 0) {
			PlaceList places = new PlaceList().fromJSONArray(cards);
			
			if (placesAdapter == null || getPage() == 1) {
				placesAdapter = new SRPlacesAdapter(this, places);
				placesListView.setAdapter(placesAdapter);
			}
			else {
				for (Place p : places)
					placesAdapter.add(p);
				placesAdapter.notifyDataSetChanged();
			}
			
			if (placesAdapter.getCount() == maxCards)
				stopLoading = true;
		}
		else {
			if (getPage() == 1) { 
				placesListView.setVisibility(View.GONE);
				noPlacesView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Marks one row as selected and redraws the whole list so the adapter can expand that row.
	 */
	public void expandPlace(int position) {
	    placesAdapter.setSelectedPosition(position);
	    placesAdapter.notifyDataSetChanged();
	}
	
	private class LoadPlacesTask extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected String doInBackground(String... params) {
			String ret = null;
			MyHttpClient http = MyHttpClient.newInstance(SRPlacesActivity.this);
			
			try {
				http.addPostParam("regId", ((MyApp)getApplication()).getRegId());
				// Falls back to country id 1 when no country is stored in preferences.
				http.addPostParam("idcountry", String.valueOf(sharedPreferences.getInt("PREF_COUNTRY_ID", 1)));
				http.addPostParam("page", String.valueOf(getPage()));
				http.addPostParam("perPage", String.valueOf(perPage));
				
				if (getKeywords() != null)
					http.addPostParam("keywords", getKeywords());
				
				if (getBadge() > 0)
					http.addPostParam("badge", String.valueOf(getBadge()));
				
				if (getMaxDistance() > 0)
					http.addPostParam("maxdistance", String.valueOf(getMaxDistance()));
				
				if (getIsOpen() > 0)
					http.addPostParam("main_open_status", "1");
				
				if (getIsCatering() > 0)
					http.addPostParam("catering_open_status", "1");
				
				if (getIsMz() > 0)
					http.addPostParam("mz_open_status", "1");
				
				if (getIsOnlineOrders() > 0)
					http.addPostParam("with_online_orders", "1");
				
				// Any failure, including network errors, leaves ret null, and onPostExecute treats
				// that like an empty page; a later page that failed is asked for again on the next
				// scroll.
				ret = http.doPost("https://api.foodlist.example/index/cmplist");
			}
			catch (Exception e) {
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
			}
			
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			// Starts empty, so a null, blank or unparsable reply reaches PlacesLoaded as an empty
			// page.
			JSONArray cards = new JSONArray();
			if (result != null && !result.equals("")) {
				mzLog.d(TAG, "result: " + result);
				try {
					JSONObject json = new JSONObject(result);
					maxResults = json.getInt("total");
			        cards = json.getJSONArray("results");
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			PlacesLoaded(cards, maxResults);
			// Example: a null reply for page 3 returns the counter to 2, so the next qualifying
			// scroll requests 3; a failed page 1 keeps the counter at 1.
			if (result == null && getPage() > 1)
				setPage(getPage() - 1);
		}
	}
	
	/* Scroll Listener */
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// one page at a time: not while the last request is still in flight
		if (!stopLoading && scrollState == OnScrollListener.SCROLL_STATE_IDLE && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
			// With 30 rows and threshold 5, a last visible position of 25 or more qualifies.
			if (placesListView.getLastVisiblePosition() >= placesListView.getCount() - threshold) {
				mzLog.d(TAG, "loading more elements...");
				// The page is bumped before the task starts because doInBackground reads it
				// through getPage. A second idle scroll before the reply arrives asks for nothing.
				setPage(getPage() + 1);
				loadTask = new LoadPlacesTask().execute();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Nothing to do here
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public int getBadge() {
		return badge;
	}

	public void setBadge(int badge) {
		this.badge = badge;
	}

	public int getMaxDistance() {
		return maxDistance;
	}

	public void setMaxDistance(int maxDistance) {
		this.maxDistance = maxDistance;
	}

	public int getIsOpen() {
		return isOpen;
	}

	public void setIsOpen(int isOpen) {
		this.isOpen = isOpen;
	}

	public int getIsCatering() {
		return isCatering;
	}

	public void setIsCatering(int isCatering) {
		this.isCatering = isCatering;
	}

	public int getIsMz() {
		return isMz;
	}

	public void setIsMz(int isMz) {
		this.isMz = isMz;
	}

	public int getIsOnlineOrders() {
		return isOnlineOrders;
	}

	public void setIsOnlineOrders(int isOnlineOrders) {
		this.isOnlineOrders = isOnlineOrders;
	}
}
