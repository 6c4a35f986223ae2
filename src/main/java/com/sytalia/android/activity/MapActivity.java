/*
 * Shows company locations as clustered markers on a map and turns a tap on a marker's info window
 * into either the company screen or a city change. onCreate wires the map to a ClusterManager and
 * a custom renderer, then loadMapItems fetches every location and adds each item both to mapItems
 * and to the cluster manager. clickedOnMarker finds the tapped item by matching the marker title
 * against item names. If the item is in the saved city it opens the company screen for a result.
 * Otherwise it asks for confirmation, stores the item's coordinates in the application and
 * restarts from the splash screen. A favourite change reported by the company screen is held in
 * two fields and handed back to the caller on back or home.
 */
package com.sytalia.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sytalia.android.R;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.MapItem;
import com.sytalia.android.util.DialogUtils;
import com.sytalia.android.util.Utils;
import com.sytalia.android.util.mzLog;
import com.sytalia.android.util.Extras;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;

public class MapActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener {

	protected static final String TAG = "MAP_ACTIVITY";

	/**
	 * Zoom used together with the first item's position when the camera is re-centred after
	 * loading.
	 */
	private static final int DEFAULT_ZOOM_LEVEL = 12;

	private MyApp myApp;
	private SharedPreferences sharedPreferences;

	private GoogleMap map;
	/**
	 * After onCreate both the camera-change and the marker-click listeners of the map point here,
	 * so clustering and marker clicks go through this object.
	 */
	private ClusterManager<MapItem> mClusterManager;
	/**
	 * Parallel copy of the items given to the cluster manager; clickedOnMarker searches it by
	 * name, and only loadMapItems fills it.
	 */
	private ArrayList<MapItem> mapItems;

	/**
	 * Stays null until the company screen returns RESULT_OK; a non-empty value makes back and home
	 * return a result to the caller.
	 */
	private String favoriteCompanyId;
	private boolean isRefreshIsFavorite;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mzLog.i(TAG, "onCreate");

		setContentView(R.layout.activity_map);

		setPageTitle(getResources().getString(R.string.map_title));

		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) != ConnectionResult.SUCCESS){
			mzLog.d(TAG, "sorry, Google Play Services are not available");
			this.finish();
		}

		myApp = (MyApp)getApplication();

		setPageTitle(getString(R.string.map_title));

		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		mapItems = new ArrayList<MapItem>();
		isRefreshIsFavorite = false;
		favoriteCompanyId = null;

		// Try to obtain the map from the SupportMapFragment.
		SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		map = supportMapFragment.getMap();

		map.setOnMarkerClickListener(this);
		// Info-window taps are the only path from the map to clickedOnMarker and so to the company
		// or city-change flow.
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override
			public void onInfoWindowClick(Marker marker) {
				clickedOnMarker(marker);
			}
		});

		UiSettings uiSettings = map.getUiSettings();
		uiSettings.setZoomControlsEnabled(true);

		// Point the map's listeners at the listeners implemented by the cluster
		// manager.
		mClusterManager = new ClusterManager<MapItem>(this, map);
		map.setOnCameraChangeListener(mClusterManager);
		map.setOnMarkerClickListener(mClusterManager);

		// The renderer sets each marker's title to the item name, which is the key clickedOnMarker
		// matches on.
		mClusterManager.setRenderer(new OwnIconRendered(this, map, mClusterManager));

		// Called last so the map and cluster manager already exist when the response callback adds
		// items to them.
		loadMapItems();
	}


	/**
	 * load all company locations and re-center the map on the first item
	 */
	private void loadMapItems(){
		RequestParams params = myApp.getDefaultParams();
		params.put("lang", myApp.getApplicationLanguage());

		getAsyncHttpClient().post("https://api.foodorders.example/index/all-locations", params,
				new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Decoded with the platform default charset; an empty body skips parsing entirely.
				String response = new String(responseBody);
				if(!TextUtils.isEmpty(response)){
					try {
						JSONArray itemsArr = new JSONArray(response);

						int itemsNr = itemsArr.length();

						// An empty array leaves the map without markers and the camera where it
						// was.
						if(itemsNr > 0){
							for(int i=0; i<itemsNr; i++){
								MapItem mapItem = new MapItem().fromJSON(itemsArr.getJSONObject(i));
								mapItems.add(mapItem);
								mClusterManager.addItem(mapItem);
							}

							//re-center the map on the first item
							MapItem firstMapItem = new MapItem().fromJSON(itemsArr.getJSONObject(0));
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(
									new LatLng(firstMapItem.getLatitude(), firstMapItem.getLongitude()), DEFAULT_ZOOM_LEVEL));
						}
					} catch (Exception e) {
						// A parse error stops the loop; items added before it stay on the map and
						// in mapItems, and the camera is not moved.
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				mzLog.d(TAG, "onFailure [loadMapItems]");
			}
		});
	}


	@Override
	public boolean onMarkerClick(final Marker marker){
		// Returning false lets the map's default marker-click behaviour run, such as showing the
		// info window.
		return false;
	}
	
	/**
	 * Uses the first item whose name equals the marker title, so items with duplicate names
	 * resolve to the earliest one. Example: saved city 3 and item cityId "3" open the company
	 * screen; cityId "5" shows the new-city dialog instead.
	 */
	public void clickedOnMarker(final Marker marker){
		
		mzLog.d(TAG, "clicked on: "+marker.getTitle());
		final String markerTitle = marker.getTitle();
		
		if(Utils.isEmpty(markerTitle) )
			return ;
		
		for(final MapItem item : mapItems){
			if(item.getName().equals(markerTitle)){
				
				// A missing preference reads as 0, so only an item with cityId "0" would then
				// count as the same city; Integer.valueOf throws NumberFormatException for a
				// non-numeric cityId.
				int savedCityId = sharedPreferences.getInt("PREF_CITY_ID", 0);
				int itemCityId = Integer.valueOf(item.getCityId());
				
				mzLog.d(TAG, "savedCityId: " + savedCityId + ", itemCityId: " + itemCityId);
				
				if (savedCityId == itemCityId) {
					//same city
					Intent companyIntent = new Intent(this, CompanyActivity.class);
					companyIntent.putExtra("INTENT_EXTRA_COMPANY_ID", item.getCompanyId());
					companyIntent.putExtra("INTENT_EXTRA_COMPANY_NAME", item.getName());
					// Request code REQUEST_COMPANY is read back in onActivityResult to pick up a
					// favourite-status change.
					startActivityForResult(companyIntent, Extras.REQUEST_COMPANY);
					} 
				else{
					// Handed to the dialog below as its action; nothing is changed until the
					// dialog runs it.
					Runnable getLocation = new Runnable(){
						@Override
						public void run() {
							
							mzLog.d(TAG, "current coordinates: " + myApp.getLatitude() + ", " + myApp.getLongitude());
							mzLog.d(TAG, "saving new coordinates: " + item.getLatitude() + ", " + item.getLongitude());
								
							//update application location
							myApp.setLatitude(Double.valueOf(item.getLatitude()));
							myApp.setLongitude(Double.valueOf(item.getLongitude()));

							// RESULT_OK is sent with an empty intent; when embedded in a parent
							// activity, the result is set on that parent.
							Intent i = new Intent();
							if(getParent() == null)
								setResult(Activity.RESULT_OK, i);
							else
								getParent().setResult(Activity.RESULT_OK, i);
							
							Intent splashIntent = new Intent(MapActivity.this, SplashActivity.class);
							// NEW_TASK with CLEAR_TASK removes the existing back stack, so the
							// splash screen starts a fresh task using the coordinates just stored.
							splashIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							splashIntent.putExtra("INTENT_EXTRA_NO_LOCATION", true);
							startActivity(splashIntent);
							finish();
						}
					};
					
					DialogUtils.buildCustomDialog(this, 
							getResources().getString(R.string.map_new_city_title), 
							getResources().getString(R.string.map_new_city_text), 
							getResources().getString(R.string.button_yes), 
							getResources().getString(R.string.button_no),
							getLocation).show();
				}
				// Stops after the first matching item even if later items share the name.
				return;
			}
		}
	}


	/**
	 * Gives each single item a pin coloured by its open status, a title and a snippet of its
	 * badges and distance.
	 */
	private class OwnIconRendered extends DefaultClusterRenderer<MapItem> {

		public OwnIconRendered(Context context, GoogleMap map,
				ClusterManager<MapItem> clusterManager) {
			super(context, map, clusterManager);
		}

		@Override
		protected void onBeforeClusterItemRendered(MapItem item, MarkerOptions markerOptions) {
			ArrayList<String> badges = new ArrayList<String>();

			if(item.isRestaurant())
				badges.add(getString(R.string.badge_restaurant));

			if(item.isFastFood())
				badges.add(getString(R.string.badge_fast_food));

			if(item.isPizza())
				badges.add(getString(R.string.badge_pizza));

			// Example: a restaurant and pizza item with distance "2 km" gives "<restaurant badge>,
			// <pizza badge>, 2 km"; with no badges the snippet is just "2 km".
			String snippet = "";

			if(badges.size() > 0)
				snippet += TextUtils.join(", ", badges);

			if( !snippet.equals("") )
				snippet += ", ";

			snippet += item.getDistance();

			// Green pin when isMainOpenStatus is true, red otherwise.
			markerOptions.icon(BitmapDescriptorFactory.fromResource(item.isMainOpenStatus() ? R.drawable.local_pin_green : R.drawable.local_pin_red));
			markerOptions.snippet(snippet);
			markerOptions.title(item.getName());

			// Called after the options are filled so the default renderer uses the icon, snippet
			// and title set here.
			super.onBeforeClusterItemRendered(item, markerOptions);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home:
			mzLog.d(TAG, "pressed back");

			// A result is returned only if the company screen reported a favourite change;
			// otherwise the activity just finishes.
			if( !Utils.isEmpty(favoriteCompanyId) ){
				Intent i = new Intent();
				i.putExtra("INTENT_EXTRA_IS_FAVORITE", isRefreshIsFavorite);
				i.putExtra("INTENT_EXTRA_FAVORITE_COMPANY_ID", favoriteCompanyId);
				if(getParent() == null)
					setResult(Activity.RESULT_OK, i);
				else
					getParent().setResult(Activity.RESULT_OK, i);
				
			}

			finish();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}


	@Override
	public void onBackPressed(){

		mzLog.d(TAG, "onBackPressed");

		// Same result as the home button; without a favourite change the default back handling
		// runs.
		if( !Utils.isEmpty(favoriteCompanyId) ){
			Intent i = new Intent();
			i.putExtra("INTENT_EXTRA_IS_FAVORITE", isRefreshIsFavorite);
			i.putExtra("INTENT_EXTRA_FAVORITE_COMPANY_ID", favoriteCompanyId);
			if(getParent() == null)
				setResult(Activity.RESULT_OK, i);
			else
				getParent().setResult(Activity.RESULT_OK, i);
			
			finish();
		}
		else
			super.onBackPressed();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//called when some other activity finishes
		mzLog.d(TAG, "Result code: " + resultCode);
		if(resultCode == Activity.RESULT_OK){
			mzLog.d(TAG, "Request code: " + requestCode);
			// Only REQUEST_COMPANY results are read; other request codes are ignored.
			switch(requestCode){
			case Extras.REQUEST_COMPANY:
				//coming from CompanyActivity
				favoriteCompanyId = data.getStringExtra("INTENT_EXTRA_FAVORITE_COMPANY_ID");
				isRefreshIsFavorite = data.getBooleanExtra("INTENT_EXTRA_IS_FAVORITE", false);
				break;
			}
		}
	}


}
