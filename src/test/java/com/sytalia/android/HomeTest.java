/*
 * Robolectric tests that drive HomeActivity end to end, after AppDriver.resetServer has run at the
 * start of each test. Each test starts the app through startHome with a saved location, then waits
 * on the card list's adapter count to check paging, favourites, refresh by location, card actions,
 * the navigation drawer and the network dialog. Loads finish asynchronously, so checks go through
 * waitUntil. Results are read from what Robolectric records: the next started intent, the latest
 * toast, the latest dialog and the latest alert dialog. The tests share the application object and
 * the shadowed location manager from setUp, plus the default shared preferences that
 * lastRefreshSixMinutesAgo rewrites.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.clickMenu;
import static com.sytalia.android.AppDriver.menuItem;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.scrollStops;
import static com.sytalia.android.AppDriver.signIn;
import static com.sytalia.android.AppDriver.startApp;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalia.android.activity.BizPlacesActivity;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.CompleteMenuActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.MyAccountActivity;
import com.sytalia.android.activity.PlacesActivity;
import com.sytalia.android.activity.SignInActivity;
import com.sytalia.android.activity.SignUpActivity;
import com.sytalia.android.activity.SplashActivity;
import com.sytalia.android.adapter.HomeCardsAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.DrawerItem;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * The application under test; its string resources give the expected labels and toasts, and it
	 * holds the registration id, auth token and language that the tests check.
	 */
	private MyApp app;
	/**
	 * The location service seen through its Robolectric shadow; tests turn its network provider on
	 * and off and feed it fixes with simulateLocation.
	 */
	private LocationManager locationManager;

	@Before
	public void setUp() {
		// Called before anything else in each test, so that what an earlier test posted, such as
		// page size, favourites or queued statuses, does not shape this one.
		AppDriver.resetServer();
		app = (MyApp) RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off, Home works from the location passed to startHome;
		// refreshByLocationReloadsNearTheNewFix turns the provider on itself.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
	}

	/** Job 4: pages appended up to the total; after 5 minutes away a resume reloads page 1 and pages again. */
	@Test
	public void listPagesToTotalAndReloadsAfterFiveMinutes() {
		// With two cards per page, the four Cluj cards take two pages: 2 after the first load and
		// 4 after one scroll to the end.
		post("/test/pagesize", "n", "2");
		ActivityController<HomeActivity> controller = startHome(CLUJ_LAT, CLUJ_LNG);
		Activity home = controller.get();
		ListView list = home.findViewById(R.id.homeCardsList);
		waitForCards(list, 2);
		scrollStops(home, list);
		waitForCards(list, 4);
		assertEquals(4, names(list).size());
		scrollStops(home, list);
		// Another scroll at 4 of 4 must not ask for a page past the total, so the loader dialog
		// stays hidden.
		assertFalse(((HomeActivity) home).dLoader.isShowing());

		// Backdating PREF_LAST_REFRESH makes the pause and resume count as more than five minutes
		// away, so the list drops back to page 1 with 2 cards.
		lastRefreshSixMinutesAgo();
		controller.pause().resume();
		waitForCards(list, 2);
		scrollStops(home, list);
		waitForCards(list, 4);

		// a card with no menu, bound to a recycled row, shows no menu of the card before
		HomeCardsAdapter adapter = (HomeCardsAdapter) list.getAdapter();
		// Row inflated for card 0 and then reused for card 1, whose menus are emptied; menu text
		// left over from card 0 would make the assert fail.
		View row = adapter.getView(0, null, list);
		adapter.getItem(1).setMenus(new JSONArray());
		adapter.getView(1, row, list);
		assertEquals("", text(row, R.id.homeCardMenu));
	}

	/** Job 4: with the country chooser open (no location yet), a resume after 5 minutes keeps the chooser. */
	@Test
	public void chooserStaysAfterFiveMinutesAway() {
		// A location of 0, 0 gives the app no place to load cards for, so Home opens the country
		// chooser instead.
		ActivityController<HomeActivity> controller = startHome(0, 0);
		Dialog chooser = ShadowDialog.getLatestDialog();
		assertTrue(chooser.isShowing());
		// Even with the refresh backdated, the resume must neither dismiss nor replace the
		// chooser; the same Dialog object is checked again.
		lastRefreshSixMinutesAgo();
		controller.pause().resume();
		assertTrue(chooser.isShowing());
	}

	/** Job 5: favourites from page 1 (onlyfavorites=1); none → toast and all cards again, paging from page 1. */
	@Test
	public void favouritesToggleStartsFromPageOneAndFallsBackToAll() {
		post("/test/pagesize", "n", "2");
		Activity home = startHome(CLUJ_LAT, CLUJ_LNG).get();
		ListView list = home.findViewById(R.id.homeCardsList);
		waitForCards(list, 2);
		scrollStops(home, list);
		waitForCards(list, 4);

		// With no favourites yet, the toggle shows the no_favorites toast, reloads all cards from
		// page 1 (2 of 4) and leaves the normal-items action visible.
		clickMenu(home, R.id.action_showing_normal_items);
		waitUntil(() -> app.getString(R.string.no_favorites).equals(ShadowToast.getTextOfLatestToast()));
		waitForCards(list, 2);
		assertTrue(menuItem(home, R.id.action_showing_normal_items).isVisible());
		scrollStops(home, list);
		waitForCards(list, 4);
		assertEquals(4, names(list).size());

		// Marks company 1 as a favourite for this device's registration id, so the next toggle
		// lists only Bistro Central.
		post("/index/addtofavorites", "regId", app.getRegId(), "idcmp", "1");
		clickMenu(home, R.id.action_showing_normal_items);
		waitForCards(list, 1);
		assertEquals("Bistro Central", names(list).iterator().next());
		// While only favourites are listed, the favourite-items action is the visible one;
		// clicking it returns to all cards, paged again from 2 to 4.
		assertTrue(menuItem(home, R.id.action_showing_favorite_items).isVisible());

		clickMenu(home, R.id.action_showing_favorite_items);
		waitForCards(list, 2);
		scrollStops(home, list);
		waitForCards(list, 4);
	}

	/** Job 6: a signed-in user's star adds and removes a favourite the server keeps for that user. */
	@Test
	public void signedInUserStarsAFavourite() throws Exception {
		// Signing in first keeps the favourite under the user's token; the token is used at the
		// end to ask the server directly.
		String token = signIn("dan@example.org", "secret2");
		Activity home = startHome(CLUJ_LAT, CLUJ_LNG).get();
		ListView list = home.findViewById(R.id.homeCardsList);
		waitForCards(list, 4);
		View napoli = firstRow(list);
		assertEquals("Pizzeria Napoli", text(napoli, R.id.homeCardName));
		napoli.findViewById(R.id.homeCardFavorite).performClick();
		waitUntil(() -> app.getString(R.string.added_to_favorites).equals(ShadowToast.getTextOfLatestToast()));
		// icon reads the resource id the star drawable was created from, so a filled star shows
		// that this live row was updated after the server answered.
		assertEquals(R.drawable.icon_star_home_card, icon(napoli, R.id.homeCardFavorite));

		// The favourites list now holds exactly the starred card.
		clickMenu(home, R.id.action_showing_normal_items);
		waitForCards(list, 1);
		View favourite = firstRow(list);
		assertEquals("Pizzeria Napoli", text(favourite, R.id.homeCardName));
		favourite.findViewById(R.id.homeCardFavorite).performClick();
		waitUntil(() -> app.getString(R.string.removed_from_favorites).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.icon_star_empty_home_card, icon(favourite, R.id.homeCardFavorite));
		// Asked with the user's token for favourites only, the server reports a total of 0 after
		// the removal.
		assertTrue(post("/index/mzlist", "auth", token, "onlyfavorites", "1").contains("\"total\":0"));
	}

	/** Job 7: refresh by location, with the provider off (dialog, settings) and on; a later list replaces "no cards" and pages. */
	@Test
	public void refreshByLocationReloadsNearTheNewFix() {
		post("/test/pagesize", "n", "2");
		// A saved location in Szeged, where there are no cards: the no-cards text names the city
		// and the list is hidden.
		ActivityController<HomeActivity> controller = startHome(46.253, 20.1414);
		Activity home = controller.get();
		ListView list = home.findViewById(R.id.homeCardsList);
		TextView noCards = home.findViewById(R.id.noHomeCards);
		waitUntil(() -> noCards.getVisibility() == View.VISIBLE);
		assertEquals("No daily menus today in Szeged", noCards.getText().toString());
		assertEquals(View.GONE, list.getVisibility());
		// With no cards, the next started intent is CompleteMenuActivity.
		assertEquals(CompleteMenuActivity.class.getName(), nextIntent().getComponent().getClassName());

		// With the provider off, refresh asks through a dialog titled refresh_title; its positive
		// button opens the location source settings.
		clickMenu(home, R.id.action_refresh);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.refresh_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextIntent().getAction());
		// Turning the provider on and pausing and resuming Home acts as the return from settings.
		// The fix that follows reloads near it: one card, with the list shown and the no-cards
		// text gone.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		controller.pause().resume();
		shadowOf(locationManager).simulateLocation(fix(47.0465, 21.9189));
		waitForCards(list, 1);
		assertEquals("Crisana Restaurant", names(list).iterator().next());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, noCards.getVisibility());

		// A second refresh, with the provider already on, goes straight to the fix, here back in
		// Cluj, and paging restarts at 2 of 4.
		clickMenu(home, R.id.action_refresh);
		shadowOf(locationManager).simulateLocation(fix(CLUJ_LAT, CLUJ_LNG));
		waitForCards(list, 2);
		scrollStops(home, list);
		waitForCards(list, 4);

		// a failed setlocation hides the loader again
		post("/test/next", "path", "/index/setlocation", "status", "500");
		clickMenu(home, R.id.action_refresh);
		Dialog loader = ((HomeActivity) home).dLoader;
		assertTrue(loader.isShowing());
		shadowOf(locationManager).simulateLocation(fix(46.755, 23.58));
		waitUntil(() -> !loader.isShowing());
	}

	/** Job 8: a card's call, navigate, transport, badges, order (signed out) and company page with its star back. */
	@Test
	public void cardActions() {
		Activity home = startHome(CLUJ_LAT, CLUJ_LNG).get();
		ListView list = home.findViewById(R.id.homeCardsList);
		waitForCards(list, 4);
		View napoli = firstRow(list);
		// Row 2 is built from the adapter, because only laid-out rows are children of the list.
		View bistro = list.getAdapter().getView(2, null, list);
		assertEquals("Bistro Central", text(bistro, R.id.homeCardName));

		napoli.findViewById(R.id.homeCardCall).performClick();
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0264000202", dial.getDataString());
		// Bistro's call opens a chooser of numbers, and clicking item 1 dials the second number.
		bistro.findViewById(R.id.homeCardCall).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("tel:0722000101", nextIntent().getDataString());
		// Navigation uses the card's coordinates in a google.navigation URI; transport opens an
		// info dialog that lists the bus lines.
		napoli.findViewById(R.id.homeCardLocation).performClick();
		assertEquals("google.navigation:q=46.776,23.615", nextIntent().getDataString());
		napoli.findViewById(R.id.homeCardTransport).performClick();
		AlertDialog transport = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(transport.isShowing());
		assertEquals(app.getString(R.string.transport_info_title), shadowOf(transport).getTitle().toString());
		assertTrue(shadowOf(transport).getMessage().toString().contains("Bus : 9"));

		// Each badge shows a toast that matches its state: open and delivery green, menu red for
		// Napoli.
		napoli.findViewById(R.id.homeCardBadgeOpen).performClick();
		assertEquals(app.getString(R.string.badge_open_green_text), ShadowToast.getTextOfLatestToast());
		napoli.findViewById(R.id.homeCardBadgeDelivery).performClick();
		assertEquals(app.getString(R.string.badge_delivery_green_text), ShadowToast.getTextOfLatestToast());
		napoli.findViewById(R.id.homeCardBadgeMenu).performClick();
		assertEquals(app.getString(R.string.badge_menu_red_text), ShadowToast.getTextOfLatestToast());
		// Napoli's order button shows its order hours as a toast, while Bistro's, with no one
		// signed in, shows the not_logged alert.
		napoli.findViewById(R.id.homeCardOrder).performClick();
		assertEquals("Daily menu orders 11:00-14:00", ShadowToast.getTextOfLatestToast());
		bistro.findViewById(R.id.homeCardOrder).performClick();
		assertEquals(app.getString(R.string.not_logged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The top of the card opens the company page for result with request code 1000, carrying
		// the company id, the name and the card's position.
		napoli.findViewById(R.id.homeCardLayoutTop).performClick();
		ShadowActivity.IntentForResult company = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CompanyActivity.class.getName(), company.intent.getComponent().getClassName());
		assertEquals(1000, company.requestCode);
		assertEquals("2", company.intent.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
		assertEquals("Pizzeria Napoli", company.intent.getStringExtra("INTENT_EXTRA_COMPANY_NAME"));
		assertEquals(0, company.intent.getIntExtra("INTENT_EXTRA_POSITION", -1));
		// A result that marks position 0 as a favourite updates that row's star without a reload.
		shadowOf(home).receiveResult(company.intent, Activity.RESULT_OK,
				new Intent().putExtra("INTENT_EXTRA_POSITION", 0).putExtra("INTENT_EXTRA_IS_FAVORITE", true));
		assertEquals(R.drawable.icon_star_home_card, icon(napoli, R.id.homeCardFavorite));
	}

	/** Job 9: the drawer of a visitor and, after signing in, of a customer: each item opens its screen. */
	@Test
	public void drawerForVisitorAndCustomer() {
		Activity home = startHome(CLUJ_LAT, CLUJ_LNG).get();
		// The empty-labelled row counts in the positions used below, so sign in is at 6 and sign
		// up at 7.
		ListView drawer = home.findViewById(R.id.nav_drawer_list);
		assertEquals(Arrays.asList(app.getString(R.string.application_title), app.getString(R.string.restaurante),
				app.getString(R.string.complete_menu_activity), app.getString(R.string.nav_drawer_settings),
				app.getString(R.string.limba), "", app.getString(R.string.sign_in_activity),
				app.getString(R.string.sign_up_activity)), labels(drawer));
		click(drawer, 1);
		Intent places = nextIntent();
		assertEquals(PlacesActivity.class.getName(), places.getComponent().getClassName());
		assertTrue(places.getBooleanExtra("INTENT_EXTRA_PLACES_RESTAURANTS", false));
		click(drawer, 2);
		assertEquals(CompleteMenuActivity.class.getName(), nextIntent().getComponent().getClassName());
		click(drawer, 7);
		assertEquals(SignUpActivity.class.getName(), nextIntent().getComponent().getClassName());
		click(drawer, 6);
		Intent signIn = nextIntent();
		assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
		// Position 0 starts Home again with FLAG_ACTIVITY_CLEAR_TASK and finishes the current
		// Home.
		click(drawer, 0);
		Intent again = nextIntent();
		assertEquals(HomeActivity.class.getName(), again.getComponent().getClassName());
		assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertTrue(home.isFinishing());

		// Robolectric only records started intents, so the sign-in screen is built from the intent
		// the drawer produced.
		Activity signInScreen = Robolectric.buildActivity(SignInActivity.class, signIn).setup().get();
		((TextView) signInScreen.findViewById(R.id.signInEmail)).setText("ana@example.org");
		((TextView) signInScreen.findViewById(R.id.signInPassword)).setText("secret");
		signInScreen.findViewById(R.id.signIn).performClick();
		Activity customerHome = next(HomeActivity.class);
		ListView customerDrawer = customerHome.findViewById(R.id.nav_drawer_list);
		// A customer's drawer has my account at 3 and logout at 5, again counting the empty row.
		assertEquals(Arrays.asList(app.getString(R.string.application_title), app.getString(R.string.restaurante),
				app.getString(R.string.complete_menu_activity), app.getString(R.string.my_account_activity), "",
				app.getString(R.string.logout)), labels(customerDrawer));
		click(customerDrawer, 3);
		assertEquals(MyAccountActivity.class.getName(), nextIntent().getComponent().getClassName());
		click(customerDrawer, 5);
		assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
		// Logout clears the stored auth token and goes back to Home.
		assertNull(app.getAuthToken());
	}

	/** Job 9: a business user's drawer; the language row tells the server and restarts the app in that language. */
	@Test
	public void drawerForBusinessUserChangesLanguage() throws Exception {
		// A business user's start lands on BizPlacesActivity instead of Home.
		String token = signIn("biz@example.org", "bizpass");
		startApp(CLUJ_LAT, CLUJ_LNG);
		Activity places = next(BizPlacesActivity.class);
		ListView drawer = places.findViewById(R.id.nav_drawer_list);
		assertEquals(Arrays.asList(app.getString(R.string.nav_drawer_settings), app.getString(R.string.limba), "",
				app.getString(R.string.logout)), labels(drawer));
		// The spinner lives inside a laid-out child row, so the test waits until row 1 exists.
		waitUntil(() -> drawer.getChildCount() > 1);
		Spinner languages = drawer.getChildAt(1).findViewById(R.id.drawerSpinner);
		// The current language, the R.string.ro label, is selected at first.
		assertEquals(app.getString(R.string.ro), languages.getSelectedItem().toString());
		// the spinner as on a device: the choice is reported once, when laid out
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		Intent restart;
		try {
			languages.setSelection(1);
			restart = nextIntent();
		} finally {
			// Cleared in finally, so the property does not carry into other tests if the selection
			// throws.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		// Choosing item 1 restarts at SplashActivity with the app language and the resource locale
		// set to en. The server's profile is updated asynchronously, hence the wait.
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals("en", app.getApplicationLanguage());
		assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
		waitUntil(() -> post("/account/getprofile", "auth", token).contains("\"lang\":\"en\""));

		// In this drawer, logout is at position 3.
		click(drawer, 3);
		assertEquals(HomeActivity.class.getName(), nextIntent().getComponent().getClassName());
		assertNull(app.getAuthToken());
	}

	/** Job 10: losing the network shows the network dialog; its return hides it. */
	@Test
	public void networkLossShowsDialogUntilItReturns() {
		startHome(CLUJ_LAT, CLUJ_LNG);
		// A connectivity broadcast with EXTRA_NO_CONNECTIVITY true reports that the network is
		// lost.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		// Looking for the network_settings view makes sure the wait matches the network dialog and
		// not some other latest dialog.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.network_settings) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
		// The same dialog object must close once a broadcast reports that connectivity is back.
		waitUntil(() -> !dialog.isShowing());
	}

	// ----------------------------------------------------------------------------------- helpers

	/** Starts the app as Android does, with the location the device last saved, up to Home. */
	private ActivityController<HomeActivity> startHome(double lat, double lng) {
		// startApp must lead to an intent for Home. Building from that intent gives Home its
		// launch extras, and setup() runs create, start and resume, so the first load has begun by
		// the time this returns.
		startApp(lat, lng);
		Intent intent = nextIntent();
		assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(HomeActivity.class, intent).setup();
	}

	private void lastRefreshSixMinutesAgo() {
		// Formats the time six minutes ago in the dd.MM.yyyy HH:mm:ss pattern stored under
		// PREF_LAST_REFRESH; at 12:00:00 it stores 11:54:00 of the same day. commit writes
		// synchronously, so the next resume reads the new value.
		String sixMinutesAgo = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 6 * 60 * 1000));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_LAST_REFRESH", sixMinutesAgo).commit();
	}

	private static void waitForCards(ListView list, int count) {
		// The count must be exact, not at least, so a page loaded twice or past the total fails
		// the wait.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
	}

	/**
	 * Builds every row from the adapter, not only the visible children, and collects the names in
	 * a set, so a duplicate card lowers the size.
	 */
	private static Set<String> names(ListView list) {
		Set<String> names = new HashSet<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(text(list.getAdapter().getView(i, null, list), R.id.homeCardName));
		return names;
	}

	/**
	 * Rows exist only after layout, so this waits for a child. The view returned is the live row,
	 * so the asserts see later updates to it.
	 */
	private static View firstRow(ListView list) {
		waitUntil(() -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	private static int icon(View row, int id) {
		// Resource id of the drawable shown by the ImageView with the given id, as recorded by its
		// shadow.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * A network-provider fix at the given coordinates, timestamped now.
	 */
	private static Location fix(double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Reads the DrawerItem label of every adapter entry, including rows that are not laid out.
	 */
	private static List<String> labels(ListView drawer) {
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			labels.add(((DrawerItem) drawer.getAdapter().getItem(i)).getLabel());
		return labels;
	}

	/** A tap on a drawer row. */
	private static void click(ListView drawer, int position) {
		// Inflates the row from the adapter, so the click has a view even when the row is not on
		// screen, and passes the adapter's id along with the position.
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position,
				drawer.getAdapter().getItemId(position));
	}
}
