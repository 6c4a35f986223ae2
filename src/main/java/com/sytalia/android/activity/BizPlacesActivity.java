/*
 * Lists the user's business places, taken either ready-made from the starting intent or fetched
 * from the server. The fetch parses profile.biz.restaurants into bizPlacesList, which
 * BizPlacesLoaded then shows or replaces with an empty view. Both refresh and a RESULT_OK for
 * request REQUEST_BIZ_ORDERS empty the list before fetching, because each fetch only appends to it.
 */
package com.sytalia.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.adapter.BizPlacesAdapter;
import com.sytalia.android.object.BizPlace;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BizPlacesActivity extends BaseActivity 
{
	public final static String TAG = "BIZ_PLACES_ACTIVITY";
	
	private ListView mListView;
	private ArrayList<BizPlace> bizPlacesList;
	
	public BizPlacesActivity()
	{
		// Set in the constructor so BaseActivity already sees the flag when its onCreate runs.
		showNavigationDrawer = true;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");
        setContentView(R.layout.activity_biz_places);
        setPageTitle(getResources().getString(R.string.biz_places_activity));
        
        mListView = (ListView)findViewById(R.id.bizPlacesList);
        bizPlacesList = new ArrayList<BizPlace>();
        
        // A caller may pass the places directly; in that case no request is made.
        ArrayList<BizPlace> tmpList = getIntent().getParcelableArrayListExtra("INTENT_EXTRA_BIZ_PLACES");
        if (tmpList == null)
        {
        	// no received biz places, load the list
        	mzLog.d(TAG, "no received biz places, loading list");
        	loadBizPlaces();
        }
        else
        {
        	bizPlacesList = tmpList;
        	BizPlacesLoaded();
        }
        
	}
	
	private void loadBizPlaces()
	{
		// Posts the app's default request parameters; nothing specific to this screen is added.
		RequestParams params = getApp().getDefaultParams();
		
		String url = "https://api.foodorders.example/account/companylanding";
		mzLog.d(TAG, "loadBizPlaces url: " + url + '?' + params.toString());
		
		getAsyncHttpClient().post(url, params, new AsyncHttpResponseHandler()
    	{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) 
			{
				String response = new String(responseBody);
				mzLog.d(TAG, response);
				
				if (!Utils.isEmpty(response))
    			{
					try
    				{
						JSONObject responseObj = new JSONObject(response); 
						JSONArray restaurantsArr = responseObj.getJSONObject("profile")
						.getJSONObject("biz").getJSONArray("restaurants");
						
						if (restaurantsArr.length() > 0)
						{
							for (int i = 0; i < restaurantsArr.length(); i++)
							{
								// Rows are appended to the existing list, so callers must clear or
								// replace it before a reload to avoid duplicates.
								bizPlacesList.add(new BizPlace().fromJSON(restaurantsArr.getJSONObject(i)));
							}
						}
						
						BizPlacesLoaded();
    				}
    				catch(Exception e)
    				{
    					// A malformed reply or a missing profile, biz or restaurants key skips
    					// BizPlacesLoaded, so the list on screen stays as it was.
    					e.printStackTrace();
    				}
    			}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) 
			{
				// A failed request is only logged; the list and screen stay unchanged.
				mzLog.d(TAG, "onFailure [loadBizPlaces]");
			}
    	});
	}
	
	protected void BizPlacesLoaded()
	{
		// Clears any empty view from an earlier empty result so it does not show next to a filled
		// list.
		mListView.setEmptyView(null);
		if (bizPlacesList.size() > 0)
		{
			findViewById(R.id.noBizPlaces).setVisibility(View.GONE);
			BizPlacesAdapter mAdapter = new BizPlacesAdapter(this, bizPlacesList);
			mListView.setAdapter(mAdapter);
			mAdapter.notifyDataSetChanged();
		}
		else
		{
			// With no places, the empty view is attached and the adapter removed so only the empty
			// message shows.
			mListView.setEmptyView(findViewById(R.id.noBizPlaces));
			mListView.setAdapter(null);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.biz_places, menu);
		menu.findItem(R.id.action_refresh).setVisible(true);
		
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean ret = true;
        
        switch (item.getItemId()) 
        {
        	case R.id.action_refresh:
        		// A new list is used so the fetch does not append to the places already shown.
        		bizPlacesList = new ArrayList<BizPlace>();
        		loadBizPlaces();
        		break;
        		
        	default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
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
				case Extras.REQUEST_BIZ_ORDERS:
					mzLog.d(TAG, "must reload biz places");
					// Clears the list and the screen before fetching again, because the fetch
					// appends.
					bizPlacesList.clear();
					mListView.setAdapter(null);
					loadBizPlaces();
					break;
			}
		}
	}
}
