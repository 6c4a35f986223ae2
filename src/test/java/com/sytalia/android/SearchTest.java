/*
 * Robolectric tests of the search screen and its three result screens: daily menus in
 * SRHomeActivity, dishes in SRCompleteMenuActivity and places in SRPlacesActivity. Tests choose
 * spinner positions with select and open the search screen with openSearch; both idle the main
 * looper for 100 ms so the posted work and listeners run. Query strings are checked through the
 * request log that requests returns, paging through the /test/pagesize and /test/next posts, and
 * favourite state by the resource id of the star drawable that star reads. Results are opened
 * either by searching or by building the result activity with a saved intent, which shows what the
 * server kept between screens.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.clickMenu;
import static com.sytalia.android.AppDriver.count;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.requests;
import static com.sytalia.android.AppDriver.row;
import static com.sytalia.android.AppDriver.scrollStops;
import static com.sytalia.android.AppDriver.scrollUntilTwoRows;
import static com.sytalia.android.AppDriver.signIn;
import static com.sytalia.android.AppDriver.startApp;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalia.android.activity.AddOrderActivity;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.SRCompleteMenuActivity;
import com.sytalia.android.activity.SRHomeActivity;
import com.sytalia.android.activity.SRPlacesActivity;
import com.sytalia.android.activity.SearchActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.SearchObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	private MyApp app;

	@Before
	public void setUp() {
		AppDriver.resetServer();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Job 2: from Home; the categories and place names come from initsearch. */
	@Test
	public void searchFromHomeFillsCategoriesAndAPickedPlaceNameOpensItsCompany() throws Exception {
		startApp(CLUJ_LAT, CLUJ_LNG);
		Activity home = next(HomeActivity.class);
		clickMenu(home, R.id.action_search);
		Intent intent = nextIntent();
		assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
		// the window is shown and has the focus, as on a device (the dropdown opens only then)
		Activity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().windowFocusChanged(true).get();
		// Marks the window visible as well, which the autocomplete dropdown also needs before it
		// can show.
		search.getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
		Spinner categories = search.findViewById(R.id.spinnerCategory);
		waitUntil(() -> categories.getAdapter() != null);
		// "all" and the 14 categories of the country's dishes
		assertEquals(15, categories.getAdapter().getCount());
		assertEquals("Side dishes", ((SearchObject) categories.getAdapter().getItem(1)).getName());

		// Search-in position 2 is places mode, where keywords complete to place names.
		select(search, R.id.spinnerSearchIn, 2);
		AutoCompleteTextView keywords = search.findViewById(R.id.searchKeywords);
		keywords.requestFocus();
		keywords.setText("napo");
		waitUntil(keywords::isPopupShowing);
		// "napo" matches one place; completing it fills the text and starts the company page right
		// away.
		assertEquals(1, keywords.getAdapter().getCount());
		keywords.setListSelection(0);
		keywords.performCompletion();
		assertEquals("Pizzeria Napoli", keywords.getText().toString());
		Intent company = nextIntent();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("2", company.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
		assertEquals("Pizzeria Napoli", company.getStringExtra("INTENT_EXTRA_COMPANY_NAME"));
		assertTrue(company.getBooleanExtra("INTENT_EXTRA_FROM_SEARCH", false));
	}

	/** Job 3 signed out: paging, the company page and the favourite state it returns, the order button. */
	@Test
	public void dailyMenuSearchPagesOpensTheCompanyAndShowsTheFavouriteItReturns() {
		post("/test/pagesize", "n", "1");
		// Page size 1 is set before searching, so results arrive one daily menu at a time.
		Activity results = searchDailyMenus("soup");
		ListView list = results.findViewById(R.id.homeCardsList);
		waitUntil(() -> count(list) == 1);
		scrollStops(results, list);
		waitUntil(() -> count(list) == 2);
		assertEquals("Bistro Central", text(row(list, 0), R.id.homeCardName));
		assertEquals("Delivery Wok", text(row(list, 1), R.id.homeCardName));
		String first = requests("/index/mzlist").get(0);
		// The keywords, the open-now checkbox (main_open_status=1) and the 5000 m distance all go
		// into the first query.
		assertTrue(first, first.contains("keywords=soup") && first.contains("main_open_status=1") && first.contains("maxdistance=5000"));

		row(list, 0).findViewById(R.id.homeCardOrder).performClick();
		// Signed out, the order button only shows the not-signed-in dialog.
		assertEquals(app.getString(R.string.not_logged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		row(list, 0).findViewById(R.id.homeCardLayoutTop).performClick();
		Intent company = nextIntent();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("1", company.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
		assertTrue(company.getBooleanExtra("INTENT_EXTRA_FROM_SEARCH", false));
		// Still empty here; the full star appears only from the result handed back below.
		assertEquals(R.drawable.icon_star_empty_home_card, star(row(list, 0), R.id.homeCardFavorite));
		// the company page added the place to the favourites and hands back its state
		shadowOf(results).receiveResult(company, Activity.RESULT_OK, new Intent()
				.putExtra("INTENT_EXTRA_IS_FAVORITE", true).putExtra("INTENT_EXTRA_POSITION", 0));
		assertEquals(R.drawable.icon_star_home_card, star(row(list, 0), R.id.homeCardFavorite));
	}

	/** Job 3: one page at a time; a page that fails comes on the next scroll; no navigation app is no crash. */
	@Test
	public void dailyMenuResultsAskAFailedPageAgainAndNavigationWithoutAnAppDoesNotCrash() {
		post("/test/pagesize", "n", "1");
		Activity results = searchDailyMenus("soup");
		ListView list = results.findViewById(R.id.homeCardsList);
		waitUntil(() -> count(list) == 1);
		// Makes the next /index/mzlist request fail with status 500, so three requests are made in
		// all.
		post("/test/next", "path", "/index/mzlist", "status", "500");
		scrollUntilTwoRows(results, list);
		assertEquals("Delivery Wok", text(row(list, 1), R.id.homeCardName));
		assertEquals(3, requests("/index/mzlist").size());

		// a device with no app for the navigation link
		shadowOf(app).checkActivities(true);
		row(list, 0).findViewById(R.id.homeCardLocation).performClick();
	}

	/** Job 4: one page at a time; a page that fails comes on the next scroll. */
	@Test
	public void completeMenuResultsLoadOnePageAtATimeAndAskAFailedPageAgain() {
		post("/test/pagesize", "n", "1");
		// Category 15 comes in as an extra; it is the same id the pizza search below sends as
		// idfcat.
		Intent intent = new Intent(app, SRCompleteMenuActivity.class).putExtra("SEARCH_PARAMS_CATEGORY", 15);
		Activity results = Robolectric.buildActivity(SRCompleteMenuActivity.class, intent).setup().get();
		ListView list = results.findViewById(R.id.srCompleteMenuCardsList);
		waitUntil(() -> count(list) == 1);
		post("/test/next", "path", "/index/productlist", "status", "500");
		scrollUntilTwoRows(results, list);
		List<String> asked = requests("/index/productlist");
		assertEquals(3, asked.size());
		assertTrue(asked.get(2), asked.get(1).contains("page=2") && asked.get(2).contains("page=2"));
	}

	/** Jobs 3 and 6 signed in: the star adds and removes on the server; the order button opens the order. */
	@Test
	public void signedInDailyMenuStarsReachTheServerAndOrderOpensTheOrderScreen() throws Exception {
		signIn("ana@example.org", "secret");
		Activity results = searchDailyMenus("soup");
		ListView list = results.findViewById(R.id.homeCardsList);
		waitUntil(() -> count(list) == 2);
		// Signed in, the star click goes to the server, and the full star shows only after its
		// reply.
		row(list, 0).findViewById(R.id.homeCardFavorite).performClick();
		waitUntil(() -> star(row(list, 0), R.id.homeCardFavorite) == R.drawable.icon_star_home_card);
		assertEquals(app.getString(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());

		// A new results screen built from the same intent shows that the favourite was kept on the
		// server.
		Activity again = Robolectric.buildActivity(SRHomeActivity.class, results.getIntent()).setup().get();
		ListView kept = again.findViewById(R.id.homeCardsList);
		waitUntil(() -> count(kept) == 2);
		assertEquals(R.drawable.icon_star_home_card, star(row(kept, 0), R.id.homeCardFavorite));
		row(kept, 0).findViewById(R.id.homeCardFavorite).performClick();
		waitUntil(() -> star(row(kept, 0), R.id.homeCardFavorite) == R.drawable.icon_star_empty_home_card);
		assertEquals(app.getString(R.string.removed_from_favorites), ShadowToast.getTextOfLatestToast());

		row(kept, 0).findViewById(R.id.homeCardOrder).performClick();
		Intent order = nextIntent();
		assertEquals(AddOrderActivity.class.getName(), order.getComponent().getClassName());
		// Type "1" is the daily-menu order type, as in the direct additem posts of the order
		// tests.
		assertEquals("1", order.getStringExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID"));
		assertEquals("1", order.getStringExtra("INTENT_EXTRA_ADD_ORDER_TYPE"));
	}

	/** Jobs 4 and 6: the price the bar shows is sent, paging stops at the total, stars, company and gallery. */
	@Test
	public void completeMenuSearchSendsTheShownPriceStopsAtTheTotalAndOpensTheCompanyFromSearch() throws Exception {
		signIn("ana@example.org", "secret");
		post("/test/pagesize", "n", "2");
		Activity search = openSearch();
		Spinner categories = search.findViewById(R.id.spinnerCategory);
		waitUntil(() -> categories.getAdapter() != null);
		// Search-in position 1 is complete-menu mode, which opens SRCompleteMenuActivity.
		select(search, R.id.spinnerSearchIn, 1);
		int pizza = 0;
		while (!((SearchObject) categories.getAdapter().getItem(pizza)).getName().equals("Pizza"))
			pizza++;
		select(search, R.id.spinnerCategory, pizza);
		// Before any change the bar shows its highest value, and that value is sent as maxpret
		// below.
		assertEquals("100 lei", text(search, R.id.searchPriceRangeValues));
		clickMenu(search, R.id.action_do_search);
		Activity results = next(SRCompleteMenuActivity.class);
		ListView list = results.findViewById(R.id.srCompleteMenuCardsList);
		waitUntil(() -> count(list) == 2);
		scrollStops(results, list);
		// Two dishes on the first page and one on the second make three.
		waitUntil(() -> count(list) == 3);
		String first = requests("/index/productlist").get(0);
		assertTrue(first, first.contains("maxpret=100,") && first.contains("idfcat=15"));

		// all 3 dishes are in: a further scroll asks for nothing (the favourite request queues behind it)
		scrollStops(results, list);
		// The first dish starts as a favourite, so its click removes it.
		assertEquals(R.drawable.icon_star_home_card, star(row(list, 0), R.id.srCompleteMenuItemFavorite));
		row(list, 0).findViewById(R.id.srCompleteMenuItemFavorite).performClick();
		waitUntil(() -> star(row(list, 0), R.id.srCompleteMenuItemFavorite) == R.drawable.icon_star_empty_home_card);
		// Still two product requests, so the extra scroll asked for no page past the total of
		// three.
		assertEquals(2, requests("/index/productlist").size());
		assertEquals(3, count(list));
		row(list, 2).findViewById(R.id.srCompleteMenuItemFavorite).performClick();
		waitUntil(() -> star(row(list, 2), R.id.srCompleteMenuItemFavorite) == R.drawable.icon_star_home_card);
		post("/test/pagesize", "n", "0");
		// Rebuilt from the same intent, the screen reloads from the server, so the stars show the
		// kept changes: dish 0 removed, dish 2 added.
		Activity again = Robolectric.buildActivity(SRCompleteMenuActivity.class, results.getIntent()).setup().get();
		ListView kept = again.findViewById(R.id.srCompleteMenuCardsList);
		waitUntil(() -> count(kept) == 3);
		assertEquals(R.drawable.icon_star_empty_home_card, star(row(kept, 0), R.id.srCompleteMenuItemFavorite));
		assertEquals(R.drawable.icon_star_home_card, star(row(kept, 2), R.id.srCompleteMenuItemFavorite));

		row(list, 0).findViewById(R.id.srCompleteMenuItemGallery).performClick();
		Intent gallery = nextIntent();
		assertEquals(CompanyActivity.class.getName(), gallery.getComponent().getClassName());
		assertEquals("2", gallery.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
		assertTrue(gallery.getBooleanExtra("INTENT_EXTRA_TAB_GALLERY", false));
		assertTrue(gallery.getBooleanExtra("INTENT_EXTRA_FROM_SEARCH", false));
		row(list, 2).findViewById(R.id.srCompleteMenuItemCardTop).performClick();
		Intent company = nextIntent();
		assertEquals("4", company.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
		assertTrue(company.getBooleanExtra("INTENT_EXTRA_FROM_SEARCH", false));

		// outside country 1 the bar runs from 500 to 5000
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREF_COUNTRY_ID", 2).commit();
		Activity hungary = openSearch();
		assertEquals("5000 ft", text(hungary, R.id.searchPriceRangeValues));
		SeekBar bar = hungary.findViewById(R.id.priceRange);
		bar.setProgress(0);
		assertEquals("500 ft", text(hungary, R.id.searchPriceRangeValues));
		bar.setProgress(bar.getMax());
		assertEquals("5000 ft", text(hungary, R.id.searchPriceRangeValues));
	}

	/** Job 5: places with the filters; a place with transport info only still opens. */
	@Test
	public void placesSearchListsMatchesAndAPlaceWithOnlyTransportInfoOpens() {
		// a device without Play services: no navigation link
		app.setPlayServicesAvailable(false);
		Activity search = openSearch();
		select(search, R.id.spinnerSearchIn, 2);
		// Place-type position 2 is sent as badge=2.
		select(search, R.id.spinnerPlaceType, 2);
		clickMenu(search, R.id.action_do_search);
		Activity results = next(SRPlacesActivity.class);
		ListView list = results.findViewById(R.id.placesList);
		waitUntil(() -> count(list) == 2);
		String first = requests("/index/cmplist").get(0);
		assertTrue(first, first.contains("badge=2") && first.contains("maxdistance=5000"));
		assertEquals("Pizzeria Napoli", text(row(list, 0), R.id.placeName));
		assertEquals("Corner Kiosk", text(row(list, 1), R.id.placeName));

		// The kiosk row expands with no order or navigation link, yet its transport dialog still
		// opens.
		row(list, 1).findViewById(R.id.placeTop).performClick();
		View kiosk = row(list, 1);
		assertEquals(View.VISIBLE, kiosk.findViewById(R.id.placeLinks).getVisibility());
		assertEquals(View.GONE, kiosk.findViewById(R.id.placeLinksOrder).getVisibility());
		assertEquals(View.GONE, kiosk.findViewById(R.id.placeLinksNavigate).getVisibility());
		kiosk.findViewById(R.id.placeLinksTransport).performClick();
		AlertDialog transport = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(transport.isShowing());
		assertTrue(shadowOf(transport).getMessage().toString().contains("Bus : 5"));

		row(list, 0).findViewById(R.id.placeGo).performClick();
		Intent company = nextIntent();
		assertEquals(CompanyActivity.class.getName(), company.getComponent().getClassName());
		assertEquals("2", company.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
	}

	private Activity openSearch() {
		Activity search = Robolectric.buildActivity(SearchActivity.class, new Intent(app, SearchActivity.class)).setup().get();
		// Lets 100 ms of main-looper time pass, so the work the screen posts on creation runs
		// before the test goes on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return search;
	}

	private Activity searchDailyMenus(String keywords) {
		Activity search = openSearch();
		((TextView) search.findViewById(R.id.searchKeywords)).setText(keywords);
		// Ticks the open-now checkbox, which sends main_open_status=1.
		search.findViewById(R.id.searchCheckOpen).performClick();
		clickMenu(search, R.id.action_do_search);
		return next(SRHomeActivity.class);
	}

	private static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		// The spinner's selection listener runs from the main looper, so time must pass before its
		// effects can be read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private static int star(View row, int id) {
		// The resource id the row's star drawable was made from, compared with the full and empty
		// star drawables.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
