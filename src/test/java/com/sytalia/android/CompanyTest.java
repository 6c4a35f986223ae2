/*
 * Robolectric tests for CompanyActivity, each opened with the extras another screen would put into
 * its intent. The open helper builds the activity and waits until the action bar has tabs and the
 * fragment manager holds one fragment per tab, since the tests read views inside those pages. The
 * tests then check the tab titles and selection, the About and delivery texts, the map marker, the
 * gallery, the share and favourite menu items, and ordering from the daily and complete menus.
 * Server effects are checked by posting straight to endpoints through AppDriver. setUp assigns the
 * app field before each test, and it serves string lookups and the application shadow.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.acceptSavedOrder;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.signIn;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.sytalia.android.activity.AddOrderActivity;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.FullScreenImageActivity;
import com.sytalia.android.adapter.CompleteMenuItemsAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.fragment.CompanyTabDailyMenuFragment;
import com.sytalia.android.fragment.CompanyTabMapFragment;
import com.sytalia.android.fragment.CompanyTabOrdersFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CompanyTest {
	private MyApp app;

	@Before
	public void setUp() {
		AppDriver.resetServer();
		app = (MyApp) RuntimeEnvironment.getApplication();
	}

	@Test
	public void companyPageFromHomeCardShowsItsSectionsInTabs() {
		Activity company = openCompany("1", "Bistro Central", 3);
		assertEquals("Bistro Central", ((CompanyActivity) company).getSupportActionBar().getTitle());
		// Place 1 shows all six tabs in this fixed order, and with no tab extra the first one is
		// selected.
		assertEquals(Arrays.asList(str(R.string.tab_daily_menu), str(R.string.tab_complete_menu), str(R.string.tab_about),
				str(R.string.tab_orders), str(R.string.tab_map), str(R.string.tab_gallery)), tabTitles(company));
		assertSelectedTab(0, company);

		// texts walks the About tab in layout order and skips hidden views, so the list holds
		// exactly the visible values in the order a user sees them.
		List<String> about = texts(company.findViewById(R.id.companyAbout));
		assertEquals(Arrays.asList("Str. Memorandumului 5, Cluj-Napoca", "0264000101", "0722000101", "bistro@example.org",
				"https://bistro.example.org", "Mon-Fri 10-22", "Sat-Sun 12-20", "A small bistro in the old town.",
				"Terrace in summer."), about);

		LinearLayout catering = company.findViewById(R.id.companyOrdersOrarCatering);
		assertEquals(View.VISIBLE, catering.getVisibility());
		assertTrue(texts(catering).contains("Mon-Fri 11-21"));
		// The delivery price and the minimum order are joined by a newline in one TextView.
		assertEquals("Delivery 5 lei\nMinimum order 30 lei",
				((TextView) company.findViewById(R.id.companyOrdersDescription)).getText().toString());

		// the map tab: one marker on the company, named, with its address as the snippet
		GoogleMap map = map(company);
		// The marker may appear only after the tab exists, so the test waits for exactly one.
		// Coordinates are compared within 1e-6 degrees.
		waitUntil(() -> map.getMarkers().size() == 1);
		Marker marker = map.getMarkers().get(0);
		assertEquals("Bistro Central", marker.getTitle());
		assertEquals("Str. Memorandumului 5, Cluj-Napoca", marker.getSnippet());
		assertEquals(46.7705, marker.getPosition().latitude, 1e-6);
		assertEquals(23.5990, marker.getPosition().longitude, 1e-6);
	}

	@Test
	public void tabsMadeAgainShowTheirRowsOnceAndTheMapMayLoadAfterTheScreenIsGone() {
		ActivityController<CompanyActivity> controller = Robolectric.buildActivity(CompanyActivity.class,
				companyIntent("1", "Bistro Central", 0)).setup();
		CompanyActivity company = controller.get();
		FragmentManager fm = company.getSupportFragmentManager();
		waitUntil(() -> tabTitles(company).size() > 0 && fm.getFragments().size() == tabTitles(company).size());
		LinearLayout menus = company.findViewById(R.id.companyDailyMenu);
		LinearLayout catering = company.findViewById(R.id.companyOrdersOrarCatering);
		// The row counts are taken once the screen is built. The same counts must hold after each
		// of the three tabs below has its view made again, so no tab adds its rows twice.
		int menuRows = menus.getChildCount(), cateringRows = catering.getChildCount();
		// the fragments stay while their views are made again
		for (Fragment f : fm.getFragments())
			if (f instanceof CompanyTabDailyMenuFragment || f instanceof CompanyTabOrdersFragment || f instanceof CompanyTabMapFragment) {
				// commitNow runs each transaction at once, so the detach completes before the
				// attach and the counts can be checked right after the loop.
				fm.beginTransaction().detach(f).commitNow();
				fm.beginTransaction().attach(f).commitNow();
			}
		assertEquals(menuRows, menus.getChildCount());
		assertEquals(cateringRows, catering.getChildCount());
		// the screen is left before the map made again has loaded
		controller.pause().stop().destroy();
		// There is no assertion here: the test passes if the map's late work, run on a destroyed
		// screen, throws nothing.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void galleryTapOpensFullScreenImageOnThatImage() {
		// as SRCompleteMenuActivity.goToCompanyGallery opens it
		Intent intent = companyIntent("4", "Casa Veche", 0);
		// These two extras make the screen open on the gallery tab, which for this place is index
		// 3 of 4.
		intent.putExtra("INTENT_EXTRA_TAB_GALLERY", true);
		intent.putExtra("INTENT_EXTRA_FROM_SEARCH", true);
		Activity company = open(intent);
		// no daily menu and no delivery: complete menu, about, map, gallery
		assertEquals(4, tabTitles(company).size());
		assertSelectedTab(3, company);

		GridView grid = company.findViewById(R.id.companyGalleryGridView);
		// Place 4 has three images. getView(1) builds the second thumbnail, whose tag is its
		// thumbnail URL under gallery_url.
		assertEquals(3, grid.getAdapter().getCount());
		ImageView thumb = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(R.id.galleryItem);
		waitUntil(() -> thumb.getDrawable() != null);
		assertEquals(str(R.string.gallery_url) + "/tn_casa2.jpg", thumb.getTag());

		// The tap opens FullScreenImageActivity on the same index, 1, over all three images.
		// findImage then looks for the full-size page, tagged with the same name without the tn_
		// prefix.
		thumb.performClick();
		Activity full = next(FullScreenImageActivity.class);
		ViewPager pager = (ViewPager) full.findViewById(R.id.fullScreenImagePager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		ImageView image = findImage((ViewGroup) full.findViewById(R.id.fullScreenImagePager), str(R.string.gallery_url) + "/casa2.jpg");
		waitUntil(() -> image.getDrawable() != null);
	}

	@Test
	public void shareAndFavouritesReachTheServerAndTheCaller() throws Exception {
		// The token is kept so isFavourite can read the favourite state back from the server.
		String token = signIn("ana@example.org", "secret");
		Activity company = openCompany("1", "Bistro Central", 2);
		Menu menu = shadowOf(company).getOptionsMenu();
		// For a company that is not yet a favourite, only the add item is visible.
		assertTrue(menu.findItem(R.id.action_share_url).isVisible());
		assertTrue(menu.findItem(R.id.action_add_favorite).isVisible());
		assertFalse(menu.findItem(R.id.action_remove_favorite).isVisible());

		// Sharing wraps an ACTION_SEND intent in a chooser, with the company's link as text, so
		// the test unwraps EXTRA_INTENT.
		company.onOptionsItemSelected(menu.findItem(R.id.action_share_url));
		Intent chooser = nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("https://api.service.example/c/bistro-central", share.getStringExtra(Intent.EXTRA_TEXT));

		company.onOptionsItemSelected(menu.findItem(R.id.action_add_favorite));
		// The menu swaps to remove only after the server answers, hence the wait. The toast and
		// the server's is_favorite then confirm the add.
		waitUntil(() -> shadowOf(company).getOptionsMenu().findItem(R.id.action_remove_favorite).isVisible());
		assertEquals(str(R.string.added_to_favorites), ShadowToast.getTextOfLatestToast());
		assertEquals("1", isFavourite(token, "1"));
		company.onBackPressed();
		assertTrue(company.isFinishing());
		// Back finishes with RESULT_OK and returns the new favourite state, the company id and the
		// position the screen was opened with (2 here).
		assertEquals(Activity.RESULT_OK, shadowOf(company).getResultCode());
		Intent result = shadowOf(company).getResultIntent();
		assertTrue(result.getBooleanExtra("INTENT_EXTRA_IS_FAVORITE", false));
		assertEquals(2, result.getIntExtra("INTENT_EXTRA_POSITION", -1));
		assertEquals("1", result.getStringExtra("INTENT_EXTRA_FAVORITE_COMPANY_ID"));

		// a favourite (the user's own, from the data) is removed the same way
		Activity favourite = openCompany("2", "Pizzeria Napoli", 0);
		Menu favouriteMenu = shadowOf(favourite).getOptionsMenu();
		assertTrue(favouriteMenu.findItem(R.id.action_remove_favorite).isVisible());
		favourite.onOptionsItemSelected(favouriteMenu.findItem(R.id.action_remove_favorite));
		waitUntil(() -> shadowOf(favourite).getOptionsMenu().findItem(R.id.action_add_favorite).isVisible());
		assertEquals("0", isFavourite(token, "2"));
		favourite.onBackPressed();
		// Removing mirrors adding: the menu swaps back and the server reports 0. The default of
		// true in this check makes a missing extra fail.
		assertFalse(shadowOf(favourite).getResultIntent().getBooleanExtra("INTENT_EXTRA_IS_FAVORITE", true));
	}

	/**
	 * Menu 1 has two groups of choices, and picking one option makes Order visible. With no user
	 * signed in, the tap shows the not_logged dialog and starts nothing. Signed in, it starts
	 * AddOrderActivity with the chosen dishes joined by "|", the menu price and type 1.
	 */
	@Test
	public void dailyMenuOrderNeedsSignInThenOpensOrderWithChosenDishes() {
		Activity company = openCompany("1", "Bistro Central", 0);
		LinearLayout menus = company.findViewById(R.id.companyDailyMenu);
		assertEquals(2, menus.getChildCount());
		View menu1 = menus.getChildAt(0);
		assertEquals("Menu 1", ((TextView) menu1.findViewById(R.id.dailyMenuTitle)).getText().toString());
		assertEquals("22 lei", ((TextView) menu1.findViewById(R.id.dailyMenuPrice)).getText().toString());
		List<RadioGroup> groups = radioGroups(menu1.findViewById(R.id.dailyMenuItems));
		assertEquals(2, groups.size());
		((RadioButton) groups.get(0).getChildAt(1)).performClick();
		TextView order = menu1.findViewById(R.id.dailyMenuOrder);
		assertEquals(View.VISIBLE, order.getVisibility());

		order.performClick();
		assertEquals(str(R.string.not_logged), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNoStartedActivity();

		signIn("ana@example.org", "secret");
		order.performClick();
		Intent add = nextIntent();
		assertEquals(AddOrderActivity.class.getName(), add.getComponent().getClassName());
		assertEquals("1", add.getStringExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID"));
		assertEquals("Bean soup|Pork schnitzel with fries", add.getStringExtra("INTENT_EXTRA_ADD_ORDER_DETAILS"));
		assertEquals("22 lei", add.getStringExtra("INTENT_EXTRA_ADD_ORDER_PRICE"));
		assertEquals("1", add.getStringExtra("INTENT_EXTRA_ADD_ORDER_TYPE"));
	}

	/**
	 * Place 2's menu has no choice groups: its dishes are plain text lines starting with "- ".
	 * With ordering off, the Order tap only shows a toast with the ordering hours.
	 */
	@Test
	public void fixedMenuWithOrderingOffListsDishesAndOnlyExplains() {
		Activity company = openCompany("2", "Pizzeria Napoli", 0);
		View menu = ((LinearLayout) company.findViewById(R.id.companyDailyMenu)).getChildAt(0);
		assertTrue(radioGroups(menu.findViewById(R.id.dailyMenuItems)).isEmpty());
		assertTrue(texts(menu.findViewById(R.id.dailyMenuItems)).contains("- Minestrone"));
		menu.findViewById(R.id.dailyMenuOrder).performClick();
		assertEquals("Daily menu orders 11:00-14:00", ShadowToast.getTextOfLatestToast());
		assertNoStartedActivity();
	}

	@Test
	public void completeMenuOrderPostsItemAndOffersTheSavedOrder() throws Exception {
		String token = signIn("ana@example.org", "secret");
		// as PlacesAdapter.goToCompany opens it
		Intent intent = companyIntent("2", "Pizzeria Napoli", 0);
		// Dropping the position extra and adding the complete-menu extra make the screen open on
		// tab 1.
		intent.removeExtra("INTENT_EXTRA_POSITION");
		intent.putExtra("INTENT_EXTRA_TAB_COMPLETE_MENU", true);
		Activity company = open(intent);
		assertSelectedTab(1, company);

		ListView list = company.findViewById(R.id.companyCompleteMenuList);
		CompleteMenuItemsAdapter adapter = (CompleteMenuItemsAdapter) list.getAdapter();
		// The loop keeps the last row titled Pizza Margherita, and pos stays -1 if there is none.
		int pos = -1;
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i).getTitle().equals("Pizza Margherita"))
				pos = i;
		// getView with no view to recycle builds a fresh row bound to that item, and its clicks
		// act on the adapter's data.
		View row = adapter.getView(pos, null, list);
		// The row shows the lowest weight price, prefixed with "from".
		assertEquals("from 20 lei", text(row, R.id.completeMenuItemPrice));
		RadioGroup weights = (RadioGroup) ((ViewGroup) row.findViewById(R.id.completeMenuItemWeightLayout)).getChildAt(0);
		assertEquals("Small (20 lei)", ((RadioButton) weights.getChildAt(0)).getText().toString());
		((RadioButton) weights.getChildAt(1)).performClick();
		// The second weight was chosen above. The toppings stay hidden until Add toppings is
		// tapped.
		View toppings = row.findViewById(R.id.completeMenuItemToppingsLayout);
		assertEquals(View.GONE, toppings.getVisibility());
		row.findViewById(R.id.completeMenuItemAddToppings).performClick();
		assertEquals(View.VISIBLE, toppings.getVisibility());
		CheckBox cheese = (CheckBox) ((ViewGroup) toppings).getChildAt(0);
		assertEquals("Cheese (3 lei)", cheese.getText().toString());
		cheese.performClick();

		row.findViewById(R.id.completeMenuItemOrder).performClick();
		// The order is saved for this user at place 2: Large at 28 lei plus Cheese at 3 lei gives
		// 31 lei, and the details join weight and topping with ", ".
		JSONObject item = acceptSavedOrder(token, "2");
		assertEquals("Pizza Margherita", item.getString("name"));
		assertEquals("Large, Cheese", item.getString("details"));
		assertEquals("31 lei", item.getString("price"));

		// a row recycled for a dish without a price shows no price
		adapter.getItem(0).setPrice("0");
		// Passing row as convertView reuses the earlier view, so the check also covers a reused
		// view having its old price cleared.
		assertEquals("", text(adapter.getView(0, row, list), R.id.completeMenuItemPrice));

		// a weight whose title holds a "(" is ordered whole, at its own price
		String dan = signIn("dan@example.org", "secret2");
		// A single weight is left, priced 35 lei. The order is placed under a second account, and
		// acceptSavedOrder reads it for that account.
		adapter.getItem(pos).setWeight(new JSONArray(
				"[{\"title\":\"Family (40 cm)\",\"price_value\":\"35\",\"price_currency\":\"lei\",\"ambalaj_value\":\"1\"}]"));
		adapter.getView(pos, row, list).findViewById(R.id.completeMenuItemOrder).performClick();
		JSONObject family = acceptSavedOrder(dan, "2");
		assertEquals("Family (40 cm)", family.getString("details"));
		assertEquals("35 lei", family.getString("price"));

		// a dish without weights has nothing to order
		adapter.getItem(pos).setWeight(new JSONArray());
		assertEquals(View.GONE, adapter.getView(pos, row, list).findViewById(R.id.completeMenuItemOrder).getVisibility());
	}

	// ---------------------------------------------------------------- helpers

	/** The intent HomeActivity.goToCompany starts. */
	private Intent companyIntent(String companyId, String companyName, int position) {
		// Position is an int extra. The share test reads it back from the result as
		// INTENT_EXTRA_POSITION.
		Intent i = new Intent(app, CompanyActivity.class);
		i.putExtra("INTENT_EXTRA_COMPANY_ID", companyId);
		i.putExtra("INTENT_EXTRA_COMPANY_NAME", companyName);
		i.putExtra("INTENT_EXTRA_POSITION", position);
		return i;
	}

	private Activity openCompany(String companyId, String companyName, int position) {
		return open(companyIntent(companyId, companyName, position));
	}

	/** Creates the company page and waits until its tabs and their pages are built. */
	private static Activity open(Intent intent) {
		Activity company = Robolectric.buildActivity(CompanyActivity.class, intent).setup().get();
		// The tab count must also be above zero, or an empty bar and an empty fragment list would
		// count as equal.
		waitUntil(() -> tabTitles(company).size() > 0
				&& ((CompanyActivity) company).getSupportFragmentManager().getFragments().size() == tabTitles(company).size());
		return company;
	}

	private static void assertSelectedTab(int tab, Activity company) {
		// The action bar's selected tab and the pager's current page must agree.
		assertEquals(tab, ((CompanyActivity) company).getSupportActionBar().getSelectedNavigationIndex());
		assertEquals(tab, ((ViewPager) company.findViewById(R.id.company_pager)).getCurrentItem());
	}

	/** The map of the map tab. */
	private static GoogleMap map(Activity company) {
		// The map sits in a SupportMapFragment nested in the map tab's child fragment manager, and
		// getMap reads it synchronously.
		for (Fragment f : ((CompanyActivity) company).getSupportFragmentManager().getFragments())
			if (f instanceof CompanyTabMapFragment)
				return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.companyMap)).getMap();
		throw new AssertionError("no map tab");
	}

	private String isFavourite(String token, String companyId) throws Exception {
		// is_favorite comes back as the string "1" or "0".
		return new JSONObject(post("/index/getcompany", "auth", token, "idcmp", companyId))
				.getJSONObject("details").getJSONObject("company").getString("is_favorite");
	}

	private void assertNoStartedActivity() {
		// null means no screen was started since the queue of started intents was last read.
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	private static List<String> tabTitles(Activity company) {
		ActionBar bar = ((CompanyActivity) company).getSupportActionBar();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < bar.getTabCount(); i++)
			titles.add(((TextView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_title)).getText().toString());
		return titles;
	}

	private static List<RadioGroup> radioGroups(ViewGroup layout) {
		List<RadioGroup> groups = new ArrayList<>();
		for (int i = 0; i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof RadioGroup)
				groups.add((RadioGroup) layout.getChildAt(i));
		return groups;
	}

	/** The texts of the visible TextViews under the view, in layout order. */
	private static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// A hidden view hides its whole subtree, so nothing under it is collected.
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Buttons, radio buttons and checkboxes extend TextView, so their labels are collected
		// too.
		if (view instanceof TextView)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	private static ImageView findImage(ViewGroup pager, String url) {
		// Only pages the pager currently holds as child views are searched, and these include the
		// page it opened on.
		for (int i = 0; i < pager.getChildCount(); i++)
			if (url.equals(pager.getChildAt(i).getTag()))
				return (ImageView) pager.getChildAt(i);
		throw new AssertionError("no page shows " + url);
	}

	private String str(int id) {
		return app.getString(id);
	}
}
