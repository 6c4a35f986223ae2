/*
 * Robolectric tests of the places list: opening it from the drawer, paging one place at a time,
 * the daily-menu filter, the expanded row with its order, navigation and transport links, the
 * empty-list text of the pizza list, and retrying a failed page. Each test resets the server
 * first, sets the server's page size through the /test/pagesize post where paging matters, and
 * checks the query strings the app sent through the request log that requests returns.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.count;
import static com.sytalia.android.AppDriver.menuItem;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.requests;
import static com.sytalia.android.AppDriver.row;
import static com.sytalia.android.AppDriver.scrollStops;
import static com.sytalia.android.AppDriver.scrollUntilTwoRows;
import static com.sytalia.android.AppDriver.startApp;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.PlacesActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
	@Before
	public void setUp() {
		AppDriver.resetServer();
	}

	@Test
	public void restaurantsFromTheDrawerPageFilterExpandAndOpenTheCompany() {
		startApp(CLUJ_LAT, CLUJ_LNG);
		Activity home = next(HomeActivity.class);
		// Set after the home screen is up and before the places screen loads, so every page it
		// asks for holds one place.
		post("/test/pagesize", "n", "1");
		ListView drawer = home.findViewById(R.id.nav_drawer_list);
		// Drawer position 1 opens PlacesActivity.
		drawer.performItemClick(null, 1, 1);
		Activity places = next(PlacesActivity.class);
		ListView list = places.findViewById(R.id.placesList);

		// one place a page: the second page comes when the list settles near its end
		waitUntil(() -> count(list) == 1);
		scrollStops(places, list);
		waitUntil(() -> count(list) == 2);
		assertEquals("Bistro Central", name(list, 0));
		assertEquals("Casa Veche", name(list, 1));
		// The app still asks perPage=15 in its query; only the server's answer is one place a
		// page.
		assertTrue(lastPlacesRequest().contains("perPage=15"));

		// the daily-menu filter keeps only the place serving its menu now
		places.onOptionsItemSelected(menuItem(places, R.id.action_is_mz));
		waitUntil(() -> count(list) == 1);
		assertEquals("Bistro Central", name(list, 0));
		assertTrue(lastPlacesRequest().contains("mz_open_status=1"));

		// Tapping the top of the row expands it; the row is read again so the link bar is checked
		// on the expanded row.
		row(list, 0).findViewById(R.id.placeTop).performClick();
		View bar = row(list, 0);
		assertEquals(View.VISIBLE, bar.findViewById(R.id.placeLinks).getVisibility());
		bar.findViewById(R.id.placeLinksOrder).performClick();
		// The order link opens a list dialog whose first entry starts a call to the place's phone
		// number.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
		assertEquals("tel:0264000101", nextIntent().getDataString());
		bar.findViewById(R.id.placeLinksNavigate).performClick();
		assertEquals("google.navigation:q=46.7705,23.599", nextIntent().getDataString());
		bar.findViewById(R.id.placeLinksTransport).performClick();
		AlertDialog transport = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(transport.isShowing());
		assertTrue(shadowOf(transport).getMessage().toString().contains("Bus : 24, 35"));

		// The go button opens the company page on its complete-menu tab for company "1".
		bar.findViewById(R.id.placeGo).performClick();
		Intent company = nextIntent();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("1", company.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
		assertTrue(company.getBooleanExtra("INTENT_EXTRA_TAB_COMPLETE_MENU", false));
	}

	/** The screen's pizza list: its daily-menu filter can empty it (every city has a restaurant serving now). */
	@Test
	public void noPlacesTextGoesWhenAFilterBringsPlacesBack() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlacesActivity.class)
				.putExtra("INTENT_EXTRA_PLACES_PIZZAS", true);
		Activity places = Robolectric.buildActivity(PlacesActivity.class, intent).setup().get();
		ListView list = places.findViewById(R.id.placesList);
		View noPlaces = places.findViewById(R.id.noPlaces);
		waitUntil(() -> count(list) == 2);

		// The first selection turns the daily-menu filter on and empties the pizza list, so the
		// empty text shows.
		places.onOptionsItemSelected(menuItem(places, R.id.action_is_mz));
		waitUntil(() -> noPlaces.getVisibility() == View.VISIBLE);

		// Selecting the same item again turns the filter off; the two places return and the empty
		// text must go.
		places.onOptionsItemSelected(menuItem(places, R.id.action_is_mz));
		waitUntil(() -> count(list) == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, noPlaces.getVisibility());
	}

	/** One page at a time; a page that fails comes on the next scroll. */
	@Test
	public void onePageLoadsAtATimeAndAFailedPageComesOnTheNextScroll() {
		post("/test/pagesize", "n", "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlacesActivity.class);
		Activity places = Robolectric.buildActivity(PlacesActivity.class, intent).setup().get();
		ListView list = places.findViewById(R.id.placesList);
		waitUntil(() -> count(list) == 1);

		// Makes the next /index/cmplist request fail with status 500.
		post("/test/next", "path", "/index/cmplist", "status", "500");
		scrollUntilTwoRows(places, list);
		assertEquals("Bistro Central", name(list, 0));
		assertEquals("Casa Veche", name(list, 1));
		List<String> asked = requests("/index/cmplist");
		// Three requests: page 1, the failed page 2 and page 2 asked again on the next scroll; the
		// last one is printed if the check fails.
		assertEquals(3, asked.size());
		assertTrue(asked.get(2), asked.get(1).contains("page=2") && asked.get(2).contains("page=2"));
	}

	/** The last places request the stand-in has logged since the last reset. */
	private static String lastPlacesRequest() {
		List<String> all = requests("/index/cmplist");
		// Needs at least one logged request; with none, get(-1) throws IndexOutOfBoundsException.
		return all.get(all.size() - 1);
	}

	private static String name(ListView list, int position) {
		return text(row(list, position), R.id.placeName);
	}
}
