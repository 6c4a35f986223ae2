/*
 * Robolectric tests for the business side of the app: a business user signs in, sees its places,
 * pages and filters one place's orders, and confirms, delivers or rejects single orders. Every
 * test starts from AppDriver.resetServer, builds screens with build or nextActivity, and uses
 * waitUntil to wait for work the screens finish later. Server state is set up and read back by
 * posting straight to endpoints through AppDriver.post. customerSendsOrders places orders as a
 * customer, and customersOrderStatus reads their status from that customer's side. Results of the
 * details screen reach the orders list only through backToList, which delivers them the way the
 * host would.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.idle;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.menuItem;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.requests;
import static com.sytalia.android.AppDriver.row;
import static com.sytalia.android.AppDriver.scrollStops;
import static com.sytalia.android.AppDriver.signIn;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalia.android.activity.BizOrderDetailsActivity;
import com.sytalia.android.activity.BizOrdersActivity;
import com.sytalia.android.activity.BizPlacesActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.SignInActivity;
import com.sytalia.android.object.BizPlace;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class BizTest {
	@Before
	public void setUp() {
		// The counts asserted below, such as 2 places and 20 or 22 order rows, assume the server
		// data as resetServer leaves it.
		AppDriver.resetServer();
	}

	@Test
	public void signedInBusinessListsItsPlacesAndOpensOnlyOrderingOnes() {
		// With no user signed in, the launch opens HomeActivity. openOrdersOfPlace shows that
		// after sign-in the same launch opens BizPlacesActivity.
		assertEquals(HomeActivity.class.getName(), startApp().getComponent().getClassName());
		Activity signIn = build(SignInActivity.class, null);
		((EditText) signIn.findViewById(R.id.signInEmail)).setText("biz@example.org");
		((EditText) signIn.findViewById(R.id.signInPassword)).setText("bizpass");
		// A successful business sign-in starts BizPlacesActivity, which nextActivity checks and
		// builds, with this account's two places.
		signIn.findViewById(R.id.signIn).performClick();
		Activity places = nextActivity(BizPlacesActivity.class);
		ListView list = places.findViewById(R.id.bizPlacesList);
		assertEquals(2, list.getAdapter().getCount());

		row(list, 1).findViewById(R.id.bizPlaceGo).performClick(); // orders not enabled
		// getNextStartedActivity takes the next intent off the queue of started ones, so null
		// proves the tap on row 1 started nothing at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		row(list, 0).findViewById(R.id.bizPlaceGo).performClick();
		Intent orders = nextIntent();
		assertEquals(BizOrdersActivity.class.getName(), orders.getComponent().getClassName());
		// The place's id travels as a string extra, so the check compares it with the string "1",
		// not a number.
		assertEquals("1", orders.getStringExtra("INTENT_EXTRA_COMPANY_ID"));

		// The adapter is kept by identity because a refresh installs a new adapter object. Waiting
		// for a different object is how the test knows the fetch has landed, and a count still at
		// 2 then shows the old rows were dropped.
		ListAdapter handedIn = list.getAdapter();
		places.onOptionsItemSelected(menuItem(places, R.id.action_refresh));
		waitUntil(() -> list.getAdapter() != handedIn);
		assertEquals(2, list.getAdapter().getCount()); // replaced, not appended to

		// A screen that started with no places shows its empty view; a refresh that finds places hides it.
		Activity empty = build(BizPlacesActivity.class, new Intent(places, BizPlacesActivity.class)
				.putParcelableArrayListExtra("INTENT_EXTRA_BIZ_PLACES", new ArrayList<BizPlace>()));
		View noPlaces = empty.findViewById(R.id.noBizPlaces);
		assertEquals(View.VISIBLE, noPlaces.getVisibility());
		ListView emptyList = empty.findViewById(R.id.bizPlacesList);
		empty.onOptionsItemSelected(menuItem(empty, R.id.action_refresh));
		// This screen had no adapter at all, so any adapter means the refresh result is shown. The
		// empty view and the list must then swap visibility.
		waitUntil(() -> emptyList.getAdapter() != null);
		assertEquals(View.GONE, noPlaces.getVisibility());
		assertEquals(View.VISIBLE, emptyList.getVisibility());
	}

	/**
	 * Orders come 20 to a page: 22 rows arrive as 20 on page 1 and 2 on page 2, and page 3 comes
	 * back empty. The filter and tab steps then reload from the server.
	 */
	@Test
	public void ordersListHasTabsFilterAndPages() throws Exception {
		customerSendsOrders(21);
		// Order 7003 is confirmed straight on the server, so the Confirmed filter has exactly one
		// order to show.
		post("/company-order/confirmorder", "auth", signIn("biz@example.org", "bizpass"), "idcmp", "1", "id", "7003", "estimated", "30");
		Activity orders = openOrdersOfPlace(0);
		ListView list = orders.findViewById(R.id.bizOrdersList);
		assertEquals(20, list.getAdapter().getCount());

		post("/test/next", "path", "/company-order/myorders", "status", "503"); // page 2 fails once
		scrollToEnd(orders, list);
		// Two myorders requests mean page 2 was asked for and failed. The idle gives that failure
		// time to reach the screen, and the count must stay at 20 with nothing appended.
		waitUntil(() -> requests("/company-order/myorders").size() == 2);
		idle(500);
		assertEquals(20, list.getAdapter().getCount());
		scrollToEnd(orders, list); // page 2 is asked for again
		waitUntil(() -> list.getAdapter().getCount() == 22);
		scrollToEnd(orders, list); // page 3 is empty: the list ends there
		// isStopLoading becoming true is the sign that the empty page 3 was seen, after which the
		// count stays at 22.
		waitUntil(() -> ((BizOrdersActivity) orders).isStopLoading());
		assertEquals(22, list.getAdapter().getCount());

		orders.onOptionsItemSelected(menuItem(orders, R.id.filter_confirmed));
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Confirmed", text(row(list, 0), R.id.bizOrderStatusMessage));
		// The active filter's name is added to the place's title in parentheses.
		assertEquals("Bistro Central (" + orders.getString(R.string.filter_confirmed) + ")", text(orders, R.id.bizPlaceName));
		// A filter reload leaves the list without an adapter until its page arrives. With no
		// delivered orders in the new tab, the adapter stays null and the empty view shows
		// instead.
		orders.onOptionsItemSelected(menuItem(orders, R.id.filter_delivered));
		waitUntil(() -> orders.findViewById(R.id.noBizOrders).getVisibility() == View.VISIBLE);
		assertNull(list.getAdapter());

		// The old-orders tab holds the two closed orders and has no filter menu, which the null
		// filter_all item checks. Going back to the new tab shows page 1 of 20 rows again, not the
		// filtered single row.
		orders.findViewById(R.id.tabOldOrders).performClick();
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount()); // 7002 rejected, 7001 delivered
		assertEquals(View.GONE, orders.findViewById(R.id.noBizOrders).getVisibility());
		assertNull(menuItem(orders, R.id.filter_all));
		orders.findViewById(R.id.tabNewOrders).performClick();
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 20);
	}

	/**
	 * Each action on the details screen finishes it with RESULT_OK. Once that result reaches the
	 * list, the list reloads page 1 (20 rows), though 22 were shown before.
	 */
	@Test
	public void orderIsConfirmedDeliveredOrRejectedAndTheListReloadsFromPageOne() throws Exception {
		customerSendsOrders(21);
		Activity orders = openOrdersOfPlace(0);
		ListView list = orders.findViewById(R.id.bizOrdersList);
		scrollToEnd(orders, list);
		waitUntil(() -> list.getAdapter().getCount() == 22);
		// The server's list for place 1 is taken to be in the same order as the screen's rows, so
		// it maps row positions to order ids for the customer-side checks.
		JSONArray sent = new JSONObject(post("/company-order/myorders", "auth", signIn("biz@example.org", "bizpass"), "idcmp", "1", "type", "1"))
				.getJSONArray("orders");

		Activity details = openOrder(list, 0);
		LinearLayout items = details.findViewById(R.id.BODItems);
		// Each sent order holds one item added twice at 26 lei, so the details show a single item
		// row with a quantity of 2.
		assertEquals(1, items.getChildCount());
		assertEquals("2 x", text(items.getChildAt(0), R.id.bizOrderItemNumber));
		assertEquals("26 lei", text(items.getChildAt(0), R.id.bizOrderItemPrice));
		assertEquals("Ana Pop", text(details, R.id.BODUserName));
		assertEquals(View.VISIBLE, details.findViewById(R.id.BODActions).getVisibility());
		details.findViewById(R.id.BODConfirmOrder).performClick(); // no time chosen
		assertEquals("Choose a time", dialogMessage());
		assertFalse(details.isFinishing());
		((Spinner) details.findViewById(R.id.BODEstimatedTime)).setSelection(1);
		// The spinner starts at index 0, which the first tap reported as no time chosen. Index 1
		// is a real estimated time.
		details.findViewById(R.id.BODConfirmOrder).performClick();
		assertEquals("Order confirmed", dialogMessage());
		backToList(orders, details);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(20, list.getAdapter().getCount()); // page 1 again, not page 2 appended
		assertEquals("Confirmed", text(row(list, 0), R.id.bizOrderStatusMessage));
		// The customer's own order list must show the same status, which proves the confirmation
		// reached the server and not only the screen.
		assertEquals("Confirmed", customersOrderStatus(sent.getJSONObject(0).getString("id")));

		// Row 0 is now the order confirmed above, so its details offer Set delivered.
		details = openOrder(list, 0);
		TextView setDelivered = details.findViewById(R.id.BODSetDelivered);
		assertEquals(View.VISIBLE, setDelivered.getVisibility());
		setDelivered.performClick();
		assertEquals("Order delivered", dialogMessage());
		backToList(orders, details);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("Delivered", text(row(list, 0), R.id.bizOrderStatusMessage));

		// Row 1 is still a new order, and rejecting it sends the typed reason along.
		details = openOrder(list, 1);
		((EditText) details.findViewById(R.id.BODRejectReason)).setText("Closed today");
		details.findViewById(R.id.BODRejectOrder).performClick();
		assertEquals("Order rejected", dialogMessage());
		backToList(orders, details);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals("Rejected", text(row(list, 1), R.id.bizOrderStatusMessage));
		assertEquals("Rejected", customersOrderStatus(sent.getJSONObject(1).getString("id")));
	}

	/** Creates an activity as the host does; typed Activity, as app classes load only in the sandbox. */
	@SuppressWarnings("unchecked")
	private static Activity build(Class<?> type, Intent intent) {
		// setup runs create, start, resume and makes the activity visible, so views and the
		// options menu exist when this returns.
		return Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
	}

	/** Waits for the next activity the app starts and creates it (AppDriver.next, typed Activity). */
	private static Activity nextActivity(Class<?> type) {
		Intent intent = nextIntent();
		// The test fails at once if the app started a different screen than the one expected.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return build(type, intent);
	}

	/** Scrolls the list to its last row and lets it come to rest, as a user's fling does. */
	private static void scrollToEnd(Activity orders, ListView list) {
		// getCount() - 1 is the last row. The 100 ms idle lets the list lay out at that position
		// before scrollStops runs.
		list.setSelection(list.getCount() - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		scrollStops(orders, list);
	}

	/** The app's start, as the launcher starts it; returns the intent of the screen it opens. */
	private static Intent startApp() {
		// The launch uses the driver's fixed coordinates. Which screen it opens depends on whether
		// a user is signed in.
		AppDriver.startApp(CLUJ_LAT, CLUJ_LNG);
		return nextIntent();
	}

	/** A signed-in business user's start: its places (fetched), then the orders of one place. */
	private static Activity openOrdersOfPlace(int position) throws Exception {
		// Signing in before launch is what makes the start open BizPlacesActivity rather than
		// HomeActivity.
		signIn("biz@example.org", "bizpass");
		Intent start = startApp();
		assertEquals(BizPlacesActivity.class.getName(), start.getComponent().getClassName());
		Activity places = build(BizPlacesActivity.class, start);
		ListView list = places.findViewById(R.id.bizPlacesList);
		// The places are not yet shown when setup returns, so the row tap waits for the adapter.
		// The orders list below is waited for the same way.
		waitUntil(() -> list.getAdapter() != null);
		row(list, position).findViewById(R.id.bizPlaceGo).performClick();
		Activity orders = nextActivity(BizOrdersActivity.class);
		ListView ordersList = orders.findViewById(R.id.bizOrdersList);
		waitUntil(() -> ordersList.getAdapter() != null);
		return orders;
	}

	private static Activity openOrder(ListView list, int position) {
		row(list, position).findViewById(R.id.bizOrderLayout).performClick();
		Activity details = nextActivity(BizOrderDetailsActivity.class);
		// The details screen fills its item rows only after its data arrives, so an item count
		// above zero marks it ready.
		waitUntil(() -> ((LinearLayout) details.findViewById(R.id.BODItems)).getChildCount() > 0);
		return details;
	}

	/** Waits for the server's message dialog, returns its text and taps its OK. */
	private static String dialogMessage() {
		// Both checks are needed because the latest dialog may be one an earlier call has already
		// dismissed.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling after OK lets the screen's follow-up work run, such as the finishing that
		// backToList then expects.
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** The host's part: the finished details screen hands its result back to the list. */
	private static void backToList(Activity orders, Activity details) {
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		// receiveResult matches details.getIntent() against the intents the orders screen started.
		// onActivityResult then gets the request code that screen used, together with the result
		// code and data.
		shadowOf(orders).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
	}

	/** Another party: a customer sends orders to place 1. */
	private static void customerSendsOrders(int count) throws Exception {
		String auth = new JSONObject(post("/auth/login", "email", "ana@example.org", "password", "secret")).getString("auth");
		// Each pass adds the same 26 lei item twice to one order (52 lei in all), keeps the id
		// from the last add and sends that order. So count orders reach place 1.
		for (int i = 0; i < count; i++) {
			String id = null;
			for (int portions = 0; portions < 2; portions++) // one is below the minimum order
				id = new JSONObject(post("/order/additem", "auth", auth, "idcmp", "1", "order_type", "2",
						"details", "Beef goulash|Portion", "price", "26 lei", "ambalaj", "1"))
						.getJSONObject("details").getJSONObject("order").getString("id");
			post("/order/sendorder", "auth", auth, "id", id, "phone", "0722000001", "address", "Str. Horea 10");
		}
	}

	/** The status the customer's My orders shows for an order of hers. */
	private static String customersOrderStatus(String id) throws Exception {
		String auth = new JSONObject(post("/auth/login", "email", "ana@example.org", "password", "secret")).getString("auth");
		// Type 1 asks for the same list the business side reads with type 1 in the order test.
		JSONArray mine = new JSONObject(post("/order/myorders", "auth", auth, "type", "1")).getJSONArray("orders");
		for (int i = 0; i < mine.length(); i++)
			if (mine.getJSONObject(i).getString("id").equals(id))
				return mine.getJSONObject(i).getString("status_message");
		// Returns null when the customer has no order with that id.
		return null;
	}
}
