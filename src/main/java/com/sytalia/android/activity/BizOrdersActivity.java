/*
 * Shows a company's orders as a paged list that loads more as the user scrolls, split into new and
 * old tabs and, for new orders only, filtered by status from the options menu. onCreate checks the
 * company id, picks the starting tab and starts LoadBizOrdersTask. The task posts the company id,
 * type, filter and page, then hands the parsed orders to BizOrdersLoaded, which either replaces or
 * extends the adapter. Every tab, filter or refresh change follows the same reset: drop the
 * adapter, go back to page 1, clear stopLoading, then load again.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytalia.android.R;
import com.sytalia.android.adapter.BizOrdersAdapter;
import com.sytalia.android.object.BizOrder;
import com.sytalia.android.util.MyHttpClient;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizOrdersActivity extends BaseActivity implements AbsListView.OnScrollListener
{
	public final static String TAG = "BIZ_ORDERS_ACTIVITY";
	
	private String companyId;
	private String companyName;
	private boolean fromNotification;
	
	/**
	 * Tab code sent as "type": 1 for the new-orders tab, 2 for the old-orders tab.
	 */
	private int type;
	/**
	 * Status code sent as "ordstat", 0 to 4 in the order all, unconfirmed, confirmed, delivered,
	 * rejected, matching the menu items and updateFilterTitle.
	 */
	private int filter;
	/**
	 * Set once a later page comes back empty, so scrolling stops asking for more pages until the
	 * next reset.
	 */
	private boolean stopLoading;
	/**
	 * 1-based page number; BizOrdersLoaded treats page 1 as a fresh list and any higher page as an
	 * append.
	 */
	private int page;
	
	private ListView mListView;
	private BizOrdersAdapter mAdapter; 
	private TextView mEmptyView;
	private TextView mPlaceName;
	
	private TextView tabNewOrders, tabOldOrders;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_biz_orders);
        setPageTitle(getResources().getString(R.string.biz_orders_activity));
        
        companyId = getIntent().getStringExtra("INTENT_EXTRA_COMPANY_ID");
        if (Utils.isEmpty(companyId))
        {
        	mzLog.d(TAG, "no companyId");
        	// finish() returns normally, so everything else in onCreate sits in the else branch and
        	// never touches the missing id.
        	finish();
        }
        else
        {
        	setFilter(0);
        	setPage(1);
        	setStopLoading(false);
        	
        	mPlaceName = (TextView)findViewById(R.id.bizPlaceName);
        	companyName = getIntent().getStringExtra("INTENT_EXTRA_COMPANY_NAME");
        	if (!Utils.isEmpty(companyName))
        	{
        		mPlaceName.setText(companyName);
            	mPlaceName.setVisibility(View.VISIBLE);
        	}
        	
        	// Runs after the plain company name is set, so the heading becomes the name plus the
        	// current filter, e.g. "name (all)".
        	updateFilterTitle();
        	
        	mListView = (ListView)findViewById(R.id.bizOrdersList);
        	mListView.setOnScrollListener(this);
        	mEmptyView = (TextView)findViewById(R.id.noBizOrders);
    		
        	tabNewOrders = (TextView)findViewById(R.id.tabNewOrders);
        	tabOldOrders = (TextView)findViewById(R.id.tabOldOrders);
        	
        	tabNewOrders.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					tabNewOrders.setSelected(true);
					tabOldOrders.setSelected(false);
					
					setType(1);
					setFilter(0);
					// Makes onCreateOptionsMenu run again, so the filter menu appears only for
					// type 1 and its checked item matches the reset filter.
					supportInvalidateOptionsMenu();
					
					// With the adapter null and page reset to 1, BizOrdersLoaded builds a new
					// adapter instead of appending to the other tab's rows.
					mAdapter = null;
					mListView.setAdapter(null);
					
					setPage(1);
					setStopLoading(false);
					
					new LoadBizOrdersTask().execute();
				}
        	});
        	
        	tabOldOrders.setOnClickListener(new View.OnClickListener()
        	{
				@Override
				public void onClick(View v) 
				{
					tabNewOrders.setSelected(false);
					tabOldOrders.setSelected(true);
					
					setType(2);
					setFilter(0);
					supportInvalidateOptionsMenu();
					
					mAdapter = null;
					mListView.setAdapter(null);
					
					setPage(1);
					setStopLoading(false);
					
					new LoadBizOrdersTask().execute();
				}
        	});
        	
        	// A caller asking for rejected orders lands on the old-orders tab; otherwise the
        	// new-orders tab is used.
        	if (getIntent().getBooleanExtra("INTENT_EXTRA_REJECTED_ORDERS", false))
			{
        		tabOldOrders.setSelected(true);
        		setType(2);
			}
        	else
        	{
        		tabNewOrders.setSelected(true);
        		setType(1);
        	}
        	
        	// The list load starts before the details screen may be opened below, so it is already
        	// filled when the user comes back.
        	new LoadBizOrdersTask().execute();
        	
        	// we came from notification 
        	fromNotification = getIntent().getBooleanExtra("INTENT_EXTRA_FROM_NOTIFICATION", false);
        	if (fromNotification)
        	{
        		String orderId = getIntent().getStringExtra("INTENT_EXTRA_ORDER_ID");
        		mzLog.d(TAG, "we have come from notification, companyId: " + companyId + ", orderId: " + orderId);
        		if (!Utils.isEmpty(orderId))
        		{
        			// Opens the order details with request code REQUEST_VIEW_ORDER, which onActivityResult
        			// answers by reloading the list.
        			goToOrderDetails(orderId);
        		}
        	}
        }
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) 
	{
		if(!isStopLoading()) 
		{
        	switch (scrollState) 
        	{
	        	case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	        		break;
	        	case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	        		break;
	        	case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	        		int threshold = 5;
	        		// Loads the next page once the scroll stops within five rows of the end; e.g.
	        		// with 20 rows loaded, a last visible position of 15 meets 15 >= 20 - 5 and
	        		// asks for page+1.
	        		if (mListView.getLastVisiblePosition() >= mListView.getCount() - threshold)
	        		{
	        			mzLog.d(TAG, "loading more elements...");
	        			setPage(getPage() + 1);
	        			new LoadBizOrdersTask().execute();
	        		}
        	}
        }
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
    }
	
	private class LoadBizOrdersTask extends AsyncTask<String, String, String>
	{
		
		@Override
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected String doInBackground(String... params) 
		{
			// The request carries the current type, filter and page, so those must already be set
			// to the wanted values before execute().
			MyHttpClient http = MyHttpClient.newInstance(BizOrdersActivity.this);
			String response;
			
			try 
			{
				http.addPostParam("idcmp", companyId);
				http.addPostParam("type", String.valueOf(getType()));
				http.addPostParam("ordstat", String.valueOf(getFilter()));
				http.addPostParam("page", String.valueOf(getPage()));

				response = http.doPost("https://api.foodorders.example/company-order/myorders");
			} 
			catch (Exception e) 
			{
				mzLog.e(TAG, "Error sending POST: " + (e.getMessage() != null ? e.getMessage() : "UNKNOWN"), e);
				// Any failure while building or sending the request becomes a null result instead
				// of an exception.
				response = null;
			}
			
			return response;
		}
		
		@Override
        protected void onPostExecute(String result) 
        {
			if (!Utils.isEmpty(result))
			{
				try
				{
					ArrayList<BizOrder> bizOrders = new ArrayList<BizOrder>();
					JSONObject resultObj = new JSONObject(result);
					
					// A reply without success still reaches BizOrdersLoaded with an empty list, so
					// page 1 shows the empty view and a later page stops loading.
					if (Utils.isSuccess(resultObj))
					{
						JSONArray ordersArr = resultObj.getJSONArray("orders");
						if (ordersArr.length() > 0)
						{
							for (int i = 0; i < ordersArr.length(); i++)
							{
								bizOrders.add(new BizOrder().fromJSON(ordersArr.getJSONObject(i)));
							}
						}
					}
					
					BizOrdersLoaded(bizOrders);
				}
				catch(Exception e)
				{
					// A parse error skips BizOrdersLoaded, leaving the list, page and stopLoading
					// exactly as they were.
					e.printStackTrace();
				}
			}
			else if (getPage() > 1)
			{
				// A further page that failed to load is asked for again on the next scroll.
				setPage(getPage() - 1);
			}
        }
	}
	
	private void BizOrdersLoaded(ArrayList<BizOrder> bizOrders)
	{
		updateFilterTitle();
		
		if (bizOrders.size() > 0)
    	{
    		mListView.setVisibility(View.VISIBLE);
        	mEmptyView.setVisibility(View.GONE);
    		
	    	// if we already have an adapter with this activity, add the new items to that adapter
	    	// otherwise, just initialize the adapter and set it
	    	if(mAdapter != null && getPage() != 1)
	    	{
	    		for(BizOrder b : bizOrders) 
	        	{
	        		mAdapter.add(b);
	        	}
	    		mAdapter.notifyDataSetChanged();
	    	}
	    	else
	    	{
	    		mAdapter = new BizOrdersAdapter(this, bizOrders);
	        	mListView.setAdapter(mAdapter);
	    	}
    	}
		else
    	{
			mzLog.d(TAG, "no biz orders found");
			
			// Only an empty first page means there are no orders at all; an empty later page just
			// marks the end of the list.
			if (getPage() == 1)
        	{
				mListView.setVisibility(View.GONE);
	        	mEmptyView.setVisibility(View.VISIBLE);
	    		
	        	mAdapter = null;
	        	mListView.setAdapter(null);
        	}
			else
			{
				mzLog.d(TAG, "there are no more biz orders");
				setStopLoading(true);
			}
    	}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// For type 2 nothing is inflated, so no item from R.menu.biz_orders shows on the
		// old-orders tab.
		if (getType() == 1)
		{
			getMenuInflater().inflate(R.menu.biz_orders, menu);
			
			switch(getFilter())
			{
				case 0:
					menu.findItem(R.id.filter_all).setChecked(true);
					break;
				
				case 1:
					menu.findItem(R.id.filter_unconfirmed).setChecked(true);
					break;
					
				case 2:
					menu.findItem(R.id.filter_confirmed).setChecked(true);
					break;
					
				case 3:
					menu.findItem(R.id.filter_delivered).setChecked(true);
					break;
					
				case 4:
					menu.findItem(R.id.filter_rejected).setChecked(true);
					break;
			}
		}
		
		return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret = true;
        
        switch (item.getItemId()) 
        {
        	// Refresh keeps the current tab and filter and only restarts from page 1.
        	case R.id.action_refresh:
        		mAdapter = null;
        		mListView.setAdapter(null);
				setPage(1);
				setStopLoading(false);
				new LoadBizOrdersTask().execute();
        		break;
        	
        	case R.id.filter_all:
        		mzLog.d(TAG, "clicked on filter_all");
        		// Checkable menu items are not checked automatically, so the selected filter is
        		// marked here.
        		item.setChecked(true);
        		setFilter(0);
        		
        		mAdapter = null;
        		mListView.setAdapter(null);
				setPage(1);
				setStopLoading(false);
				new LoadBizOrdersTask().execute();
        		break;
        		
        	case R.id.filter_unconfirmed:
        		mzLog.d(TAG, "clicked on filter_unconfirmed");
        		item.setChecked(true);
        		setFilter(1);
        		
        		mAdapter = null;
        		mListView.setAdapter(null);
				setPage(1);
				setStopLoading(false);
				new LoadBizOrdersTask().execute();
        		break;
        		
        	case R.id.filter_confirmed:
        		mzLog.d(TAG, "clicked on filter_confirmed");
        		item.setChecked(true);
        		setFilter(2);
        		
        		mAdapter = null;
        		mListView.setAdapter(null);
				setPage(1);
				setStopLoading(false);
				new LoadBizOrdersTask().execute();
        		break;
        		
        	case R.id.filter_delivered:
        		mzLog.d(TAG, "clicked on filter_delivered");
        		item.setChecked(true);
        		setFilter(3);
        		
        		mAdapter = null;
        		mListView.setAdapter(null);
				setPage(1);
				setStopLoading(false);
        		new LoadBizOrdersTask().execute();
        		break;
        		
        	case R.id.filter_rejected:
        		mzLog.d(TAG, "clicked on filter_rejected");
        		item.setChecked(true);
        		setFilter(4);
        		
        		mAdapter = null;
        		mListView.setAdapter(null);
				setPage(1);
				setStopLoading(false);
        		new LoadBizOrdersTask().execute();
        		break;
        	
        	default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    
    private void updateFilterTitle()
    {
    	// Without a company name the heading was never shown in onCreate, so nothing is updated.
    	if (!Utils.isEmpty(companyName))
    	{
    		String filterText = null;
    		switch(getFilter())
			{
				case 0:
					filterText = getResources().getString(R.string.filter_all);
					break;
				
				case 1:
					filterText = getResources().getString(R.string.filter_unconfirmed);
					break;
					
				case 2:
					filterText = getResources().getString(R.string.filter_confirmed);
					break;
					
				case 3:
					filterText = getResources().getString(R.string.filter_delivered);
					break;
					
				case 4:
					filterText = getResources().getString(R.string.filter_rejected);
					break;
			}
    		
    		// A filter outside 0 to 4 leaves filterText null and the heading unchanged.
    		if (!Utils.isEmpty(filterText))
    		{
    			String newFilterText = companyName + " (" + filterText + ")";
    			// Skips setText when the heading already shows this text, as on later pages of the
    			// same filter.
    			if (!mPlaceName.getText().toString().equals(newFilterText))
    			{
    				mPlaceName.setText(newFilterText);
    			}
    		}
    	}
    }
    
    public void goToOrderDetails(String orderId)
    {
    	Intent i = new Intent(this, BizOrderDetailsActivity.class);
		i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
		i.putExtra("INTENT_EXTRA_ORDER_ID", orderId);
		// REQUEST_VIEW_ORDER is the request code onActivityResult checks to reload the list.
		startActivityForResult(i, Extras.REQUEST_VIEW_ORDER);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
    	mzLog.d(TAG, "Result code: " + resultCode);
		if (resultCode == RESULT_OK) 
		{
			mzLog.d(TAG, "Request code: " + requestCode);
			switch(requestCode)
			{
				case Extras.REQUEST_VIEW_ORDER:
					mzLog.d(TAG, "must reload orders");
					// Reloads the current type and filter from page 1, as the refresh action does.
					mAdapter = null;
					mListView.setAdapter(null);
					setPage(1);
					setStopLoading(false);
					new LoadBizOrdersTask().execute();
					break;
			}
		}
	}
    
    @Override
    public void onBackPressed() 
    {
    	mzLog.d(TAG, "onBackPressed");
    	
    	// Opened from a notification, back goes to BizPlacesActivity and closes this screen
    	// instead of only returning.
    	if (fromNotification)
    	{
    		Intent i = new Intent(this, BizPlacesActivity.class);
			startActivity(i);

    		finish();
    	}
    	else
    	{
    		Intent i = new Intent();
        	// Inside a parent activity the result must be set on the parent for the caller to
        	// receive RESULT_OK.
        	if (getParent() == null) 
        	{
                setResult(RESULT_OK, i);
            } 
        	else 
            {
                getParent().setResult(RESULT_OK, i);
            }
            finish();
    	}
    	
    	return;
    }
    
    public int getType() 
	{
		return type;
	}

	public void setType(int type) 
	{
		this.type = type;
	}

	public int getFilter() 
	{
		return filter;
	}

	public void setFilter(int filter) 
	{
		this.filter = filter;
	}
	
	public boolean isStopLoading() 
	{
		return stopLoading;
	}

	public void setStopLoading(boolean stopLoading) 
	{
		this.stopLoading = stopLoading;
	}

	public int getPage() 
	{
		return page;
	}

	public void setPage(int page) 
	{
		this.page = page;
	}
}
