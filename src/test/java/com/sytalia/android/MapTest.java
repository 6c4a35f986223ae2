/*
 * Robolectric tests of the map screen opened from Home's menu. The first checks the markers placed
 * for every place and their open or closed colour, the starting camera, and what an info-window
 * tap does for a place in the user's city and for one in another city. The second hands Home a map
 * result while Home is showing no cards. Both reset the server first and start the app through
 * AppDriver with a saved location.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.clickMenu;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.startApp;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.MapActivity;
import com.sytalia.android.activity.SplashActivity;
import com.sytalia.android.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	@Before
	public void setUp() {
		AppDriver.resetServer();
	}

	@Test
	public void mapPinsEveryPlaceAndOpensTheCompanyHereOrSwitchesToItsCity() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		startApp(CLUJ_LAT, CLUJ_LNG);
		Activity home = next(HomeActivity.class);
		clickMenu(home, R.id.action_map);
		Activity map = next(MapActivity.class);
		// The map is taken from the SupportMapFragment with id map inside the map screen.
		GoogleMap googleMap = ((SupportMapFragment) ((FragmentActivity) map).getSupportFragmentManager()
				.findFragmentById(R.id.map)).getMap();

		// every place of the country, green when open, red when closed
		waitUntil(() -> googleMap.getMarkers().size() == 8);
		assertEquals(R.drawable.local_pin_green, marker(googleMap, "Bistro Central").getIcon().getResourceId());
		assertEquals(R.drawable.local_pin_red, marker(googleMap, "Fast Grill").getIcon().getResourceId());
		// The camera starts centred on the Cluj start latitude, to within 1e-9.
		assertEquals(46.7760, googleMap.getCameraPosition().target.latitude, 1e-9);

		// a place in the user's city opens its company page
		Marker napoli = marker(googleMap, "Pizzeria Napoli");
		// A marker click shows its info window first; the info-window click is what opens the
		// company page, with id 2 for Pizzeria Napoli.
		googleMap.clickMarker(napoli);
		assertTrue(napoli.isInfoWindowShown());
		googleMap.clickInfoWindow(napoli);
		Intent company = nextIntent();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("2", company.getStringExtra("INTENT_EXTRA_COMPANY_ID"));

		// a place in another city: after a yes the app starts again there
		googleMap.clickInfoWindow(marker(googleMap, "Crisana Restaurant"));
		// Confirming the city switch finishes the map and starts SplashActivity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent splash = nextIntent();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		assertTrue(map.isFinishing());
		// Building the splash screen and reaching Home again stores the new city's id, 11, in
		// PREF_CITY_ID; a 0 would mean the preference was never written.
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		next(HomeActivity.class);
		assertEquals(11, PreferenceManager.getDefaultSharedPreferences(app).getInt("PREF_CITY_ID", 0));
	}

	/** Back from the map with a favourite changed there, while Home lists no cards (Szeged has none). */
	@Test
	public void favouriteChangedOnTheMapWhileHomeHasNoCards() {
		// A saved location in Szeged, which has no cards, so Home shows the no-cards text.
		startApp(46.253, 20.1414);
		Activity home = next(HomeActivity.class);
		View noCards = home.findViewById(R.id.noHomeCards);
		waitUntil(() -> noCards.getVisibility() == View.VISIBLE);
		clickMenu(home, R.id.action_map);
		// The map is started for result. The result returned marks company 2 as a favourite, and
		// Home must keep showing the no-cards text instead of failing on a card that is not
		// listed.
		ShadowActivity.IntentForResult map = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(MapActivity.class.getName(), map.intent.getComponent().getClassName());
		shadowOf(home).receiveResult(map.intent, Activity.RESULT_OK, new Intent()
				.putExtra("INTENT_EXTRA_FAVORITE_COMPANY_ID", "2").putExtra("INTENT_EXTRA_IS_FAVORITE", true));
		assertEquals(View.VISIBLE, noCards.getVisibility());
	}

	/**
	 * Returns the first marker whose title is exactly equal, and fails the test when none matches.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers())
			if (m.getTitle().equals(title))
				return m;
		throw new AssertionError("no marker " + title);
	}
}
