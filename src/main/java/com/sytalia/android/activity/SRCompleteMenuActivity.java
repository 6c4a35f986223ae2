/*
 * Shows paged search results. It reads the search filters from the launching intent, posts them
 * with a page number to the product list endpoint, and appends each page it gets back to a list
 * adapter. When scrolling stops near the end of the list, the next page is requested, but only if
 * the previous LoadItemsTask has finished and stopLoading is not set. A failed or unparseable
 * response decrements page, so the same page is requested again. Favorite toggles post the company
 * id in the background and, on success, flip the flag on the adapter item and redraw just that
 * row.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.sytalia.android.R;
import com.sytalia.android.adapter.SRCompleteMenuItemsAdapter;
import com.sytalia.android.object.SRCompleteMenuItem;
import com.sytalia.android.object.SRCompleteMenuItemList;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens to its own ListView's scroll events to drive paging.
 */
public class SRCompleteMenuActivity extends BaseActivity implements OnScrollListener {

	public static final String TAG = "SR_COMPLETE_MENU_ACTIVITY";
	
	private SharedPreferences sharedPreferences;
	
	private int categoryId;
	/**
	 * Total item count from the server's "total" field; 0 until the first successful response,
	 * then refreshed on every successful page.
	 */
	private int maxItems;
	
	private SRCompleteMenuItemsAdapter itemsAdapter;
	private SRCompleteMenuItemList itemList;
	private ListView itemsListView;
	
	/**
	 * One-based; onScrollStateChanged raises it before a request and LoadItemsTask lowers it again
	 * when the request fails.
	 */
	private int page; // current page
	/**
	 * Once set, it is never cleared, so the activity stops requesting pages for the rest of its
	 * life.
	 */
	private boolean stopLoading = false;
	private AsyncTask<String, String, String> loadTask; // the page request in flight
	/**
	 * With 30 rows in the list, a load starts once the last visible position reaches 25 or more.
	 */
	private int threshold = 5; // how far from the end of the list should we begin loading future items
	
	// search params
	private String keywords;
	/**
	 * These filters use 0 to mean "not set"; LoadItemsTask sends each one only when it is
	 * positive.
	 */
	private int badge;
	private int maxDistance;
	private int isOpen;
	private int isCatering;
	private int isMz;
	private int maxPrice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");
		setContentView(R.layout.activity_sr_complete_menu);
		
		setPageTitle(getResources().getString(R.string.search_results));
		
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// The first request asks for page 1, which also tells ItemsLoaded to build a fresh
		// adapter.
		this.page = 1;
		
		setMaxItems(0);
		
		// An empty keyword string becomes null so the keywords parameter is left out of the
		// request.
		String kw = getIntent().getStringExtra("SEARCH_PARAMS_KEYWORDS");
		if (kw != null && !kw.equals("")) {
			this.setKeywords(kw);
		} else {
			this.setKeywords(null);
		}
		
		// Missing extras fall back to 0, which leaves the matching filter out of the request.
		this.setCategoryId(getIntent().getIntExtra("SEARCH_PARAMS_CATEGORY", 0));
		this.setMaxPrice(getIntent().getIntExtra("SEARCH_PARAMS_MAX_PRICE", 0));
		this.setBadge(getIntent().getIntExtra("SEARCH_PARAMS_PLACE_TYPE", 0));
		this.setMaxDistance(getIntent().getIntExtra("SEARCH_PARAMS_DISTANCE", 0));
		this.setIsOpen(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_OPEN", 0));
		this.setIsCatering(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_CATERING", 0));
		this.setIsMz(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_MZ", 0));
		
		itemsListView = (ListView) this.findViewById(R.id.srCompleteMenuCardsList);
		// The scroll listener is set before the first load starts, but it only pages once that
		// load has finished.
		itemsListView.setOnScrollListener(this);
	
		// load the first window of items
		loadTask = new LoadItemsTask().execute();
	}
	
	/**
	 * Runs on the UI thread from LoadItemsTask.onPostExecute. Page 1, or the case with no adapter
	 * yet, builds a new adapter from the parsed list; later pages append to the existing adapter.
	 * A zero-length array sets stopLoading.
	 */
	private void ItemsLoaded(JSONArray items) {
		if (items.length() > 0) {
			this.itemList = new SRCompleteMenuItemList().fromJSONArray(items);
						
			// The page check means a page-1 response always replaces the adapter, even when one
			// already exists.
			if (itemsAdapter != null && this.page != 1) {
				// load more items
				for (SRCompleteMenuItem i : this.itemList) {
					itemsAdapter.add(i);
				}
				itemsAdapter.notifyDataSetChanged();
			} else {				
				// initialize the adapter only with the first window of items
				this.itemsAdapter = new SRCompleteMenuItemsAdapter(this, this.itemList);
				itemsListView.setAdapter(this.itemsAdapter);
			}
			
			// Stops paging once the adapter holds the server's total. For example, with a total of
			// 45 and pages of 20, the count after page 3 is 45 and loading stops.
			if (itemsAdapter.getCount() == this.getMaxItems()) {
				this.stopLoading = true;
			}
		} else {
			mzLog.d(TAG, "no items found");
			// past the last page: ask for no more
			this.stopLoading = true;
			// Only a first page with no results shows the message. A later empty page just ends
			// paging and keeps the rows already shown.
			if (this.page == 1) {
				TextView emptyView = (TextView) this.findViewById(R.id.noSRCompleteMenuCards);
				emptyView.setText(this.getString(R.string.no_items_found));
				itemsListView.setEmptyView(emptyView);
				itemsListView.setAdapter(this.itemsAdapter);
			}
		}
	}

	/**
	 * Paging is decided only when scrolling comes to rest, in onScrollStateChanged, so nothing
	 * happens here.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// one page at a time: not while the last request is still in flight
		if (!this.stopLoading && scrollState == OnScrollListener.SCROLL_STATE_IDLE && loadTask.getStatus() == AsyncTask.Status.FINISHED) {
            // Compares the last visible row against the item count minus threshold, so the next
            // page is fetched before the user reaches the end.
            if (this.itemsListView.getLastVisiblePosition() >= this.itemsListView.getCount() - this.threshold) {
            	mzLog.d(TAG, "loading more elements...");
    			// The page is raised before the task starts because doInBackground reads the field
    			// when it builds the request.
    			this.page++;
            	loadTask = new LoadItemsTask().execute();
            }
        }
	}
	
	/**
	 * The position is kept so the background task can update and redraw the same adapter row when
	 * it succeeds.
	 */
	public void addToFavorites(SRCompleteMenuItem item, int position) {
		new AddFavorite(item, position).execute();
	}
	
	public void removeFromFavorites(SRCompleteMenuItem item, int position) {
		new RemoveFavorite(item, position).execute();
	}
	
	/**
	 * The adapter position travels with the intent and comes back in onActivityResult, where it
	 * tells which row to refresh.
	 */
	public void goToCompany(String companyId, String companyName, int position) {
		Intent i = new Intent(this, CompanyActivity.class);
		i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
		i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
		i.putExtra("INTENT_EXTRA_POSITION", position);
		i.putExtra("INTENT_EXTRA_FROM_SEARCH", true);
		this.startActivityForResult(i, Extras.REQUEST_COMPANY);
	}
	
	public void goToCompanyGallery(String companyId, String companyName, int position) {
		Intent i = new Intent(this, CompanyActivity.class);
		i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
		i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
		i.putExtra("INTENT_EXTRA_POSITION", position);
		// Same as goToCompany, plus a flag that asks the company screen to open its gallery tab.
		i.putExtra("INTENT_EXTRA_TAB_GALLERY", true);
		i.putExtra("INTENT_EXTRA_FROM_SEARCH", true);
		this.startActivityForResult(i, Extras.REQUEST_COMPANY);
	}
	
	// re-render the list row at the given adapter position
	private void updateItemAtPosition(int position) {
		// ListView children exist only for on-screen rows, so the adapter position is shifted by
		// the first visible position. Position 12 with first visible 9 is child 3, which is passed
		// as convertView so the adapter rebinds it in place.
		int visiblePosition = itemsListView.getFirstVisiblePosition();
		View view = itemsListView.getChildAt(position - visiblePosition);
		itemsListView.getAdapter().getView(position, view, itemsListView);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mzLog.d(TAG, "Result code: " + resultCode);
		// Results other than RESULT_OK, such as a back press, leave the list untouched.
		if (resultCode == RESULT_OK) {
			mzLog.d(TAG, "Request code: " + requestCode);
			
			switch (requestCode) {
				case Extras.REQUEST_COMPANY:
					mzLog.d(TAG, "refresh homeCard from CompanyActivity");
					int adapterPosition = data.getIntExtra("INTENT_EXTRA_POSITION", -1);
					// The default of -1 covers a returned intent that carries no position; nothing
					// is updated then.
					if (adapterPosition > -1) {
						// update the current itemsAdapter at the given position, with data from the intent
						this.itemsAdapter.getItem(adapterPosition).setFavorite(data.getBooleanExtra("INTENT_EXTRA_IS_FAVORITE", false));
						this.updateItemAtPosition(adapterPosition);
					}
					break;
			}
		}
	}
	
	/**
	 * Posts the item's company id to the add-to-favorites endpoint, then marks the row at the
	 * stored position as a favorite.
	 */
	private class AddFavorite extends AsyncTask<String, String, String> {
		
		private SRCompleteMenuItem item;
		private int position;
		
		public AddFavorite(SRCompleteMenuItem item, int position) {
			this.item = item;
			this.position = position;
		}
		
		@Override
	    protected void onPreExecute() {
			// nothing to do here
		}
		
		@Override
        protected String doInBackground(String... params) {
			// On any exception the result stays null, and onPostExecute treats that like an empty
			// response and does nothing.
			String result = null;
			MyHttpClient http = MyHttpClient.newInstance(SRCompleteMenuActivity.this);
			
			try {
				http.addPostParam("idcmp", item.getCompanyId());
				result = http.doPost("https://api.foodapp.example/index/addtofavorites");
			} catch (Exception e) {
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
			}
			
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
			if (!Utils.isEmpty(result)) {
				mzLog.d(TAG, "result: " + result);
				
				try {
					// A response that is not a success is dropped silently, with no toast and no
					// change to the row.
					if (Utils.isSuccess(result)) {
						Toast.makeText(SRCompleteMenuActivity.this, SRCompleteMenuActivity.this.getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
						SRCompleteMenuActivity.this.itemsAdapter.getItem(position).setFavorite(true);
						// update the list item in the adapter
						updateItemAtPosition(position);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Mirror of AddFavorite: posts to the remove endpoint and clears the favorite flag on success.
	 */
	private class RemoveFavorite extends AsyncTask<String, String, String> {
		
		private SRCompleteMenuItem item;
		private int position;
		
		public RemoveFavorite(SRCompleteMenuItem item, int position) {
			this.item = item;
			this.position = position;
		}
		
		@Override
	    protected void onPreExecute() {
			// nothing to do here
		}
		
		@Override
        protected String doInBackground(String... params) {
			String result = null;
			MyHttpClient http = MyHttpClient.newInstance(SRCompleteMenuActivity.this);
			
			try {
				http.addPostParam("idcmp", item.getCompanyId());
				result = http.doPost("https://api.foodapp.example/index/removefromfavorites");
			} catch (Exception e) {
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
			}
			
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
			// Checks for null and empty by hand, where AddFavorite uses Utils.isEmpty for the same
			// check.
			if (result != null && !result.equals("")) {
				mzLog.d(TAG, "result: " + result);
				
				try {
					if (Utils.isSuccess(result)) {
						Toast.makeText(SRCompleteMenuActivity.this, SRCompleteMenuActivity.this.getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
						SRCompleteMenuActivity.this.itemsAdapter.getItem(position).setFavorite(false);
						// update the list item in the adapter
						updateItemAtPosition(position);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fetches the page held in the outer page field using the current filters and hands the parsed
	 * array to ItemsLoaded.
	 */
	private class LoadItemsTask extends AsyncTask<String, String, String> {

		@Override
	    protected void onPreExecute() {
		}
		
		@Override
	    protected String doInBackground(String... params) {
			String result = null;
			MyHttpClient http = MyHttpClient.newInstance(SRCompleteMenuActivity.this);

        	try {
        		// The outer field is read on the background thread, so it carries whatever value
        		// onScrollStateChanged set before execute.
        		http.addPostParam("page", String.valueOf(page));
        		http.addPostParam("perPage", String.valueOf(Extras.PERPAGE_COMPLETE_MENU));
        		
        		if (getKeywords() != null) {
        			http.addPostParam("keywords", getKeywords());
        		}
        		if (getBadge() > 0) {
        			http.addPostParam("badge", String.valueOf(getBadge()));
        		}
        		if (getCategoryId() > 0) {
        			http.addPostParam("idfcat", String.valueOf(getCategoryId()));
        		}
        		if (getMaxPrice() > 0) {
            		http.addPostParam("maxpret", String.valueOf(getMaxPrice()));
        		}
        		if (getMaxDistance() > 0) {
        			http.addPostParam("maxdistance", String.valueOf(getMaxDistance()));
        		}
        		// These three flags send a literal "1" whenever their value is positive, whatever
        		// that value is.
        		if (getIsOpen() > 0) {
        			http.addPostParam("main_open_status", "1");
        		}
        		if (getIsCatering() > 0) {
        			http.addPostParam("catering_open_status", "1");
        		}
        		if (getIsMz() > 0) {
        			http.addPostParam("mz_open_status", "1");
        		}
        		
				result = http.doPost("https://api.foodapp.example/index/productlist");

			} catch (Exception e) {
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
			}
        	
			return result;
		}
		
		@Override
        protected void onPostExecute(String result) {
			if (!Utils.isEmpty(result)) {
				mzLog.d(TAG, "result: " + result);

				try {
					JSONObject json = new JSONObject(result);
					// Starts as an empty array, so a response whose result is not "success"
					// reaches ItemsLoaded as an empty page and ends paging.
					JSONArray items = new JSONArray();
					
					if (json.getString("result").equals("success")) {
						items = json.getJSONArray("results");
						// The total is read only on success; a response without "total" throws,
						// and the catch below rolls back the page.
						setMaxItems(json.getInt("total"));
					}
					
					ItemsLoaded(items);
				} catch (Exception e) {
					e.printStackTrace();
					page--; // asked for again on the next scroll
				}
			} else {
				page--; // the request failed: asked for again on the next scroll
			}
		}
	
	}
	
	/**
	 * These accessors hold the filters set in onCreate and are read by LoadItemsTask on its
	 * background thread.
	 */
	public int getCategoryId() {
		return categoryId;
	}
	
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
	
	public int getMaxItems() {
		return maxItems;
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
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

	/**
	 * A value of 0 means no price limit, so the maxpret parameter is left out of the request.
	 */
	public int getMaxPrice() {
		return maxPrice;
	}

	public void setMaxPrice(int maxPrice) {
		this.maxPrice = maxPrice;
	}
	
}
