/*
 * Shows paginated search results as cards in a list. It posts the search filters from the
 * launching intent to a list endpoint and appends each page that comes back. onCreate reads the
 * filters and requests page 1. onScrollStateChanged raises the page counter and calls
 * loadHomeCards when scrolling stops near the end, and the response handler passes the parsed
 * cards to homeCardsLoaded, which builds or extends the adapter. The scroll listener and the
 * response callbacks share page, loading and stopLoading to keep one request in flight and to stop
 * once every result is shown. Favourite toggles and the company screen's result change one card
 * and redraw only its row.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.adapter.SRHomeCardsAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.HomeCard;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SRHomeActivity extends BaseActivity implements OnScrollListener {

	private static String TAG = "SR_HOME_ACTIVITY";
	/**
	 * Set once the adapter holds as many cards as the server's total; after that, scrolling never
	 * requests another page.
	 */
	private boolean stopLoading = false;
	/** True while a page request is in flight; the next page waits for it. */
	private boolean loading = false;
	/**
	 * Page size sent with every request; together with threshold it decides when the next page is
	 * fetched.
	 */
	private int perPage = 15;
	private ListView homeCardsListView;
	private TextView noHomeCardsView;
	private SRHomeCardsAdapter homeCardsAdapter;
	/**
	 * Total from the last successful reply; a later reply that fails to parse keeps the previous
	 * value, and homeCardsLoaded still compares against it.
	 */
	private int maxResults = 0;
	/**
	 * How close to the end the last visible row must be before more rows load: with 30 rows
	 * loaded, a last visible position of 25 or more triggers the next page.
	 */
	private int threshold = 5;
	/**
	 * 1-based page number sent to the server; the scroll listener raises it before each request
	 * and onFailure lowers it again.
	 */
	private int page;
	/**
	 * Read only when page 1 comes back empty, to choose a toast over the no-results text; onCreate
	 * always clears it.
	 */
	private boolean showFavorites;
	private String keywords;
	private int badge;
	private int maxDistance;
	private int isOpen;
	private int isCatering;
	private int isMz;
	private int isOnlineOrders;
	private MyApp myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");
		
		setContentView(R.layout.activity_home);
		setPageTitle(getResources().getString(R.string.search_results));
		myApp = (MyApp)getApplication();
		
		setPage(1);
		setShowFavorites(false);
		
		// An empty keyword string is stored as null, so loadHomeCards leaves the keywords
		// parameter out.
		String kw = getIntent().getStringExtra("SEARCH_PARAMS_KEYWORDS");
		if (kw != null && !kw.equals("")) 
			setKeywords(kw);
		else
			setKeywords(null);
		
		// Missing extras default to 0, which loadHomeCards treats as no filter for each of these
		// values.
		setBadge(getIntent().getIntExtra("SEARCH_PARAMS_PLACE_TYPE", 0));
		setMaxDistance(getIntent().getIntExtra("SEARCH_PARAMS_DISTANCE", 0));
		setIsOpen(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_OPEN", 0));
		setIsCatering(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_CATERING", 0));
		setIsMz(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_MZ", 0));
		setIsOnlineOrders(getIntent().getIntExtra("SEARCH_PARAMS_CHECK_ONLINE_ORDERS", 0));
		
		homeCardsListView = (ListView)findViewById(R.id.homeCardsList);
		homeCardsListView.setOnScrollListener(this);
		noHomeCardsView = (TextView)findViewById(R.id.noHomeCards);
		
		// First request, for page 1; later pages come only from onScrollStateChanged.
		loadHomeCards();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mzLog.d(TAG, "onResume");
	}
	
	/**
	 * Builds the request from the app's default parameters plus the current page and filters, then
	 * posts it asynchronously; the handler parses the reply and hands the cards to
	 * homeCardsLoaded.
	 */
	private void loadHomeCards() {
		RequestParams params = getApp().getDefaultParams();
		params.put("page", getPage());
		params.put("perPage", perPage);
		
		if (getKeywords() != null)
			params.put("keywords", getKeywords());
		
		if (getBadge() > 0)
			params.put("badge", getBadge());
		
		if (getMaxDistance() > 0)
			params.put("maxdistance", getMaxDistance());
		
		// These four flags are sent as 1 whenever the stored value is positive, whatever number
		// the intent carried.
		if (getIsOpen() > 0)
			params.put("main_open_status", 1);
		
		if (getIsCatering() > 0)
			params.put("catering_open_status", 1);
		
		if (getIsMz() > 0)
			params.put("mz_open_status", 1);
		
		if (getIsOnlineOrders() > 0)
			params.put("with_online_orders", 1);
		
		String url = "https://api.foodlist.example/index/mzlist";
		mzLog.d(TAG, "loadHomeCards url: " + url + "?" + params.toString());
		
		AsyncHttpClient client = getAsyncHttpClient();
		// Set before posting, so a scroll that ends while the reply is pending cannot start a
		// second page request.
		loading = true;
		client.post(url, params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        loading = false;
		        String response = new String(responseBody);
		        mzLog.d(TAG, response);
		        // Stays empty when the reply is not a success or fails to parse, and
		        // homeCardsLoaded then handles it like an empty page.
		        ArrayList<HomeCard> items = new ArrayList<HomeCard>();
		        
		        try {
		        	JSONObject json = new JSONObject(response);
		        	if (Utils.isSuccess(json)) {
		        		maxResults = json.getInt("total");
		        		
		        		JSONArray itemsArr = json.getJSONArray("results");
		        		int len = itemsArr.length();
		        		for (int index = 0; index < len; index++)
		        			items.add(new HomeCard().fromJSON(itemsArr.getJSONObject(index)));
		        	}
		        }
				catch (Exception e) {
					mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
				}
		        
		        // Reached for every successful HTTP reply, bad JSON included, so a page 1 with no
		        // usable cards still shows the no-results view.
		        homeCardsLoaded(items, maxResults);
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        // A network failure steps back the page counter the scroll listener advanced, so
		        // the next scroll asks for the failed page again.
		        mzLog.d(TAG, "onFailure [loadHomeCards]");
		        loading = false;
		        setPage(getPage() - 1);
		    }
		});
	}
	
	/**
	 * Page 1, or a missing adapter, starts a fresh adapter so a new search replaces the old rows;
	 * later pages append. Example: a total of 32 at 15 per page gives 15, 30, then 32 cards, and
	 * the third page sets stopLoading. An empty later page changes nothing.
	 */
	private void homeCardsLoaded(ArrayList<HomeCard> cards, int maxCards) {
		if (cards.size() > 0) {
			
			if (homeCardsAdapter == null || getPage() == 1) {
				homeCardsAdapter = new SRHomeCardsAdapter(this);
				homeCardsListView.setAdapter(homeCardsAdapter);
			}
			
			homeCardsAdapter.addAll(cards);
			homeCardsAdapter.notifyDataSetChanged();
			
			if (homeCardsAdapter.getCount() == maxCards)
				stopLoading = true;
		}
		else {
			if (getPage() == 1) {
				// When favourites are shown, an empty first page only raises a toast and drops the
				// favourites flag; the list stays visible.
				if (getShowFavorites()) {
					Toast.makeText(this, getString(R.string.no_favorites), Toast.LENGTH_LONG).show();
					setShowFavorites(false);
				}
				else {
					homeCardsListView.setVisibility(View.GONE);
					noHomeCardsView.setText(getString(R.string.no_home_cards_search));
					noHomeCardsView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/* Scroll Listener */
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// one page at a time: not while the last request is still in flight
		if (!stopLoading && !loading && scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// With 15 rows and threshold 5, a last visible position of 10 or more requests the
			// next page.
			if (homeCardsListView.getLastVisiblePosition() >= homeCardsListView.getCount() - threshold) {
				mzLog.d(TAG, "loading more elements...");
				// The page is raised before loadHomeCards because that method reads it through
				// getPage.
				setPage(getPage() + 1);
				loadHomeCards();
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Nothing to do here
	}
	
	/* Getters and Setters */

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}
	
	/* Favorites */
	
	public void addToFavorites(HomeCard homeCard, int position) {
		addFavorite(homeCard, position);
	}
	
	/**
	 * Posts the company id; on a success reply it marks the card at position as a favourite and
	 * redraws that row. A failure is only logged and leaves the card as it was.
	 */
	private void addFavorite(HomeCard homeCard, final int position) {
		RequestParams params = getApp().getDefaultParams();
		params.put("idcmp", homeCard.getCompanyId());
		
		String url = "https://api.foodlist.example/index/addtofavorites";
		mzLog.d(TAG, "addFavorite url: " + url + "?" + params.toString());
		
		AsyncHttpClient client = getAsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        String response = new String(responseBody);
		        mzLog.d(TAG, response);
		        try {
		        	JSONObject json = new JSONObject(response);
		        	if (Utils.isSuccess(json)) {
		        		Toast.makeText(SRHomeActivity.this, getString(R.string.added_to_favorites), Toast.LENGTH_SHORT).show();
		        		// position is the adapter index captured when the call was made; the
		        		// adapter is read only when the reply arrives.
		        		homeCardsAdapter.getItem(position).setFavorite(true);
		        		updateItemAtPosition(position);
		        	}
		        }
				catch (Exception e) {
					mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        mzLog.d(TAG, "onFailure [addFavorite]");
		    }
		});
	}
	
	public void removeFromFavorites(HomeCard homeCard, int position) {
		removeFavorite(homeCard, position);
	}
	
	/**
	 * Works like addFavorite but clears the favourite flag on success.
	 */
	private void removeFavorite(HomeCard homeCard, final int position) {
		RequestParams params = getApp().getDefaultParams();
		params.put("idcmp", homeCard.getCompanyId());
		
		String url = "https://api.foodlist.example/index/removefromfavorites";
		mzLog.d(TAG, "removeFavorite url: " + url + "?" + params.toString());
		
		AsyncHttpClient client = getAsyncHttpClient();
		client.post(url, params, new AsyncHttpResponseHandler() {

		    @Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		        String response = new String(responseBody);
		        mzLog.d(TAG, response);
		        try {
		        	JSONObject json = new JSONObject(response);
		        	if (Utils.isSuccess(json)) {
		        		Toast.makeText(SRHomeActivity.this, getString(R.string.removed_from_favorites), Toast.LENGTH_SHORT).show();
		        		homeCardsAdapter.getItem(position).setFavorite(false);
		        		updateItemAtPosition(position);
		        	}
		        }
				catch (Exception e) {
					mzLog.e(TAG, "Invalid JSON: " + e.getMessage());
				}
		    }

		    @Override
		    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		        mzLog.d(TAG, "onFailure [removeFavorite]");
		    }
		});
	}
	
	/**
	 * Rebinds only the row's current view. getChildAt takes an index among the visible children,
	 * so the adapter position is offset by the first visible position: position 12 with row 10 at
	 * the top is child 2.
	 */
	private void updateItemAtPosition(int position) {
		int visiblePosition = homeCardsListView.getFirstVisiblePosition(); 
	    View view = homeCardsListView.getChildAt(position - visiblePosition); 
	    homeCardsListView.getAdapter().getView(position, view, homeCardsListView);
	}
	
	/* Go to Company */
	
	public void goToCompany(String companyId, String companyName, int position) {
		mzLog.d(TAG, "position: " + position);
		Intent i = new Intent(this, CompanyActivity.class);
		i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
		i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
		i.putExtra("INTENT_EXTRA_POSITION", position);
		i.putExtra("INTENT_EXTRA_FROM_SEARCH", true);
		// Request code REQUEST_COMPANY is the one onActivityResult matches to refresh the row.
		startActivityForResult(i, Extras.REQUEST_COMPANY);
	}
	
	/* Add order from daily menu */
	
	public void addOrderFromDailyMenu(String companyId, String details, String price) {
		// Ordering needs a login: with an empty auth token the user gets an error dialog and no
		// screen opens.
		if (Utils.isEmpty(myApp.getAuthToken())) {
			DialogUtils.buildErrorDialog(this, getString(R.string.not_logged)).show();
		}
		else {
			Intent i = new Intent(this, AddOrderActivity.class);
			i.putExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID", companyId);
			i.putExtra("INTENT_EXTRA_ADD_ORDER_DETAILS", details);
			i.putExtra("INTENT_EXTRA_ADD_ORDER_PRICE", price);
			i.putExtra("INTENT_EXTRA_ADD_ORDER_TYPE", "1"); // daily menu
			startActivity(i);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		mzLog.d(TAG, "Result code: " + resultCode);
		
		if (resultCode == RESULT_OK) {
			mzLog.d(TAG, "Request code: " + requestCode);
			switch (requestCode) {
				case Extras.REQUEST_COMPANY:
					mzLog.d(TAG, "refresh homeCard");
					
					// -1 marks a result without a position, and then no card is touched.
					int adapterPosition = data.getIntExtra("INTENT_EXTRA_POSITION", -1);
					if (adapterPosition > -1) {
						// The company screen sends back the favourite state it ended with.
						homeCardsAdapter.getItem(adapterPosition).setFavorite(data.getBooleanExtra("INTENT_EXTRA_IS_FAVORITE", false));
		        		updateItemAtPosition(adapterPosition);
					}
					break;
				default:
					break;
			}
		}
	}

	public boolean getShowFavorites() {
		return showFavorites;
	}

	public void setShowFavorites(boolean showFavorites) {
		this.showFavorites = showFavorites;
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
