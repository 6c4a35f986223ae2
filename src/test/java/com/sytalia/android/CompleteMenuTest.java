/*
 * Robolectric tests for the complete-menu path: from the home drawer to the category cards, a
 * category's product list, a product's details and the saved order the Order button creates. setUp
 * resets the server and puts fixed coordinates on the application before any screen starts. Paging
 * is checked through the productlist requests that AppDriver.requests returns, and pages() reduces
 * each one to its page parameter. The row helper finds a list row by its title in either of the
 * two lists.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.acceptSavedOrder;
import static com.sytalia.android.AppDriver.idle;
import static com.sytalia.android.AppDriver.menuItem;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.requests;
import static com.sytalia.android.AppDriver.scrollStops;
import static com.sytalia.android.AppDriver.signIn;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sytalia.android.activity.CompleteMenuActivity;
import com.sytalia.android.activity.CompleteMenuCategoryActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.ProductDetailsActivity;
import com.sytalia.android.activity.SplashActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.DrawerItem;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class CompleteMenuTest {
	private MyApp app;

	@Before
	public void setUp() {
		AppDriver.resetServer();
		app = (MyApp) RuntimeEnvironment.getApplication();
		app.setLatitude(CLUJ_LAT);
		app.setLongitude(CLUJ_LNG);
	}

	@Test
	public void drawerCompleteMenuToCategoryToProductToSavedOrder() throws Exception {
		String token = signIn("ana@example.org", "secret");
		// Starting SplashActivity leads on to HomeActivity, which next() checks and builds.
		Robolectric.buildActivity(SplashActivity.class).setup();
		Activity home = next(HomeActivity.class);
		ListView drawer = home.findViewById(R.id.nav_drawer_list);
		// The drawer item is found by its label, not a fixed index. performItemClick, with the
		// position used as the id, stands in for a user's tap.
		int item = -1;
		for (int i = 0; i < drawer.getAdapter().getCount(); i++)
			if (app.getString(R.string.complete_menu_activity).equals(((DrawerItem) drawer.getAdapter().getItem(i)).getLabel()))
				item = i;
		drawer.performItemClick(drawer.getAdapter().getView(item, null, drawer), item, item);

		Activity menu = next(CompleteMenuActivity.class);
		ListView categories = menu.findViewById(R.id.completeMenuCardsList);
		waitUntil(() -> categories.getAdapter() != null);
		View pizza = row(categories, "Pizza");
		TextView title = pizza.findViewById(R.id.completeMenuCardTitle);
		// Each category title carries a left compound drawable, and createdFromResId tells which
		// resource it was built from.
		assertEquals(R.drawable.pizza_white, shadowOf(title.getCompoundDrawables()[0]).getCreatedFromResId());
		// Pizza holds three products, as the paging test's pages of 2 and 1 rows also show.
		assertEquals("3", ((TextView) pizza.findViewById(R.id.completeMenuCardNr)).getText().toString());
		TextView desserts = row(categories, "Desserts").findViewById(R.id.completeMenuCardTitle);
		assertEquals(R.drawable.dulciuri_white, shadowOf(desserts.getCompoundDrawables()[0]).getCreatedFromResId());
		pizza.findViewById(R.id.completeMenuCardLayout).performClick();

		Activity category = next(CompleteMenuCategoryActivity.class);
		assertEquals("Pizza", ((CompleteMenuCategoryActivity) category).getSupportActionBar().getTitle());
		ListView products = category.findViewById(R.id.completeMenuCategoryList);
		waitUntil(() -> products.getAdapter() != null);
		View margherita = row(products, "Pizza Margherita");
		assertEquals("Pizzeria Napoli", text(margherita, R.id.completeMenuCategoryCardSubtitle));
		assertEquals("20", text(margherita, R.id.completeMenuCategoryCardPriceAmount));
		// The card shows the lowest price, 20, and lists all the weights one per line.
		assertEquals("- Small (20 lei)\n- Large (28 lei)", text(margherita, R.id.completeMenuCategoryCardWeight));
		margherita.findViewById(R.id.completeMenuCategoryCardLayoutTop).performClick();

		Activity product = next(ProductDetailsActivity.class);
		ViewGroup weights = product.findViewById(R.id.productDetailsWeightLayout);
		// The weights appear once the product's details load, so the test waits for their layout
		// to become visible.
		waitUntil(() -> weights.getVisibility() == View.VISIBLE);
		assertEquals("Pizza Margherita", text(product, R.id.productDetailsTitle));
		ViewGroup radios = (ViewGroup) weights.getChildAt(0);
		assertEquals("Large (28 lei)", ((RadioButton) radios.getChildAt(1)).getText().toString());
		((RadioButton) radios.getChildAt(1)).performClick();
		product.findViewById(R.id.productDetailsAddToppings).performClick();
		ViewGroup toppings = product.findViewById(R.id.productDetailsToppingsLayout);
		assertEquals(View.VISIBLE, toppings.getVisibility());
		CheckBox olives = (CheckBox) toppings.getChildAt(1);
		assertEquals("Olives (2 lei)", olives.getText().toString());
		olives.performClick();

		product.findViewById(R.id.productDetailsOrder).performClick();
		// Large at 28 lei plus Olives at 2 lei gives the 30 lei saved in the order at place 2.
		JSONObject dish = acceptSavedOrder(token, "2");
		assertEquals("Pizza Margherita", dish.getString("name"));
		assertEquals("Large, Olives", dish.getString("details"));
		assertEquals("30 lei", dish.getString("price"));
	}

	@Test
	public void categoryPagesStopAtTheEndAndFiltersStartOver() throws Exception {
		// With a page size of 2, Pizza's three products come as pages of 2, 1 and 0 rows.
		post("/test/pagesize", "n", "2");
		Activity category = openPizzaCategory();
		ListView list = category.findViewById(R.id.completeMenuCategoryList);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		scrollStops(category, list);
		scrollStops(category, list); // again while page 2 is on its way: that asks for nothing more
		waitUntil(() -> list.getAdapter().getCount() == 3);
		// The idle gives any extra request time to be sent before pages() is checked.
		idle(1000);
		assertEquals(Arrays.asList("page=1", "page=2"), pages());
		scrollStops(category, list); // page 3 is empty: the list ends there
		waitUntil(() -> requests("/index/productlist").size() == 3);
		idle(1000); // for page 3's empty answer to reach the screen
		// This scroll comes after page 3's empty answer and must send nothing, which the
		// four-entry list below proves.
		scrollStops(category, list);

		// the phone-order filter reloads from page 1, and pages again: the delivering place's two pizzas are left
		// (the screen's own menu: it does not pass it on to Activity, where Robolectric would keep it)
		category.onOptionsItemSelected(menuItem(category, R.id.action_phone_orders));
		// Both conditions are needed: the old list also has an adapter, so only the filtered
		// request together with a count of 2 (down from 3) shows the reload has finished.
		waitUntil(() -> requests("/index/productlist").stream().anyMatch(r -> r.contains("catering_open_status=1"))
				&& list.getAdapter() != null && list.getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("page=1", "page=2", "page=3", "page=1"), pages());
		scrollStops(category, list);
		// The two filtered rows fill exactly one page of 2, so page 2 is asked for, with the
		// filter kept, and adds nothing, leaving the count at 2.
		waitUntil(() -> pages().size() == 5);
		assertTrue(requests("/index/productlist").get(4).contains("catering_open_status=1"));
		assertEquals("page=2", pages().get(4));
		assertEquals(2, list.getAdapter().getCount());

		category.onOptionsItemSelected(menuItem(category, R.id.action_online_orders));
		// The other filter sends its own query parameter, in the sixth request.
		waitUntil(() -> pages().size() == 6);
		assertTrue(requests("/index/productlist").get(5).contains("with_online_orders=1"));
	}

	@Test
	public void productCardCallNavigateAndBadges() {
		Activity category = openPizzaCategory();
		ListView list = category.findViewById(R.id.completeMenuCategoryList);
		waitUntil(() -> list.getAdapter() != null);
		// a delivering place (one phone) and one that takes no phone orders now
		View open = row(list, "Pizza Margherita");
		View closed = row(list, "Pizza Casa");

		open.findViewById(R.id.completeMenuCategoryCardCall).performClick();
		// The delivering place's call button opens the dialer with its one phone number.
		Intent dial = nextIntent();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0264000202", dial.getDataString());
		open.findViewById(R.id.completeMenuCategoryCardLocation).performClick();
		// Navigation goes to the place's coordinates through a google.navigation URI.
		assertEquals("google.navigation:q=46.776,23.615", nextIntent().getDataString());
		open.findViewById(R.id.completeMenuCategoryCardBadgeOpen).performClick();
		assertEquals(app.getString(R.string.badge_open_green_text), ShadowToast.getTextOfLatestToast());
		open.findViewById(R.id.completeMenuCategoryCardBadgeDelivery).performClick();
		assertEquals(app.getString(R.string.badge_delivery_green_text), ShadowToast.getTextOfLatestToast());

		closed.findViewById(R.id.completeMenuCategoryCardBadgeDelivery).performClick();
		assertEquals(app.getString(R.string.badge_delivery_grey_text), ShadowToast.getTextOfLatestToast());
		// For the place that takes no phone orders now, the call tap must show exactly one more
		// toast, whatever its text, and start no screen.
		int toasts = ShadowToast.shownToastCount();
		closed.findViewById(R.id.completeMenuCategoryCardCall).performClick();
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ---------------------------------------------------------------- helpers

	/** Opens the Pizza category as CompleteMenuActivity does. */
	private Activity openPizzaCategory() {
		Intent i = new Intent(app, CompleteMenuCategoryActivity.class);
		i.putExtra("INTENT_EXTRA_CATEGORY_ID", 15);
		i.putExtra("INTENT_EXTRA_CATEGORY_NAME", "Pizza");
		return Robolectric.buildActivity(CompleteMenuCategoryActivity.class, i).setup().get();
	}

	/** The page asked for by each of those requests. */
	private static List<String> pages() {
		// Each request is cut down to its page=N part. The leading greedy .* makes the last page=
		// in the string win, so "a=1&page=2" becomes "page=2", and a request without page= is left
		// whole.
		return requests("/index/productlist").stream().map(r -> r.replaceAll(".*\\b(page=\\d+).*", "$1")).collect(Collectors.toList());
	}

	/** The row of the list whose title text is the given one. */
	private static View row(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row is built fresh with no view to recycle, so the returned view is bound to
			// its item and its click listeners act on that item.
			View row = list.getAdapter().getView(i, null, list);
			// Both title ids are tried so one helper serves the category cards and the product
			// cards. A row that lacks one of them gives null and is skipped.
			for (int id : new int[] {R.id.completeMenuCardTitle, R.id.completeMenuCategoryCardTitle}) {
				View t = row.findViewById(id);
				if (t != null && ((TextView) t).getText().toString().equals(title))
					return row;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
