/*
 * Robolectric tests of the ordering flow: opening the order screen from a home card or by intent,
 * changing and deleting items, sending, deleting the whole order, rechecking a saved order after
 * the company page, and the My Orders tabs. Each test starts from a server reset in setUp, signs
 * in through signIn and keeps the returned token in auth, and seeds or inspects server state with
 * direct post calls. The app's screens are then driven by clicks, and waitUntil waits for their
 * asynchronous replies. The private helpers open the order screen with fixed extras, read the
 * order id from the share link, round-trip through CompanyActivity and accept dialogs.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.count;
import static com.sytalia.android.AppDriver.idle;
import static com.sytalia.android.AppDriver.menuItem;
import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.requests;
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
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sytalia.android.activity.AddOrderActivity;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.MyAccountActivity;
import com.sytalia.android.activity.MyOrdersActivity;
import com.sytalia.android.activity.OrderDetailsActivity;
import com.sytalia.android.adapter.HomeCardsAdapter;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.Order;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
	/**
	 * Daily-menu details shared by addItem calls and startNewDailyMenuOrder; when both use it the
	 * server merges them into one line with count 2 (see sendOrderNeedsPhoneThenGoesToTheCompany),
	 * while different details give separate lines.
	 */
	private static final String MENU = "Chicken soup|Pork schnitzel with fries";

	/**
	 * Token returned by signIn, passed as the auth parameter of every direct post; JUnit builds a
	 * new instance per test, so each test must set it before addItem.
	 */
	private String auth;

	@Before
	public void setUp() {
		// Runs before every test so orders, favourites and request logs from one test do not reach
		// the next.
		AppDriver.resetServer();
	}

	@Test
	public void orderFromHomeCardAsksToSignInThenShowsTheOrder() throws Exception {
		MyApp app = app();
		startApp(CLUJ_LAT, CLUJ_LNG);
		Activity home = next(HomeActivity.class);
		ListView list = home.findViewById(R.id.homeCardsList);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		HomeCardsAdapter cards = (HomeCardsAdapter) list.getAdapter();
		// Scans the cards for company "1"; the loop has no upper bound, so the test relies on that
		// company being among the loaded cards.
		int pos = 0;
		while (!cards.getItem(pos).getCompanyId().equals("1"))
			pos++;
		// A row view built with a null convertView; its order button is clicked directly, once
		// signed out and once signed in, so the sign-in check happens at click time, not when the
		// view is made.
		View orderButton = cards.getView(pos, null, list).findViewById(R.id.homeCardOrder);

		orderButton.performClick();
		// Signed out, the click only shows a dialog and starts no activity.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(app).getNextStartedActivity());

		auth = signIn("ana@example.org", "secret");
		orderButton.performClick();
		Activity order = next(AddOrderActivity.class);
		// The main layout turns visible only after the order has loaded, so the assertions below
		// read filled views.
		waitUntil(() -> order.findViewById(R.id.ODMainLayout).getVisibility() == View.VISIBLE);

		assertTrue(text(order, R.id.ODRestaurantName).contains("Bistro Central"));
		LinearLayout items = order.findViewById(R.id.ODItems);
		assertEquals(1, items.getChildCount());
		assertEquals("1", text(items.getChildAt(0), R.id.orderItemNumber));
		// One item at 22 lei plus 5 lei delivery gives the total of 27 lei checked two lines
		// below.
		assertEquals("22 lei", text(items.getChildAt(0), R.id.orderItemPrice));
		assertEquals("1 item", text(order, R.id.ODSummaryMenu));
		assertEquals("5 lei", text(order, R.id.ODSummaryDeliveryPrice));
		assertTrue(text(order, R.id.ODSummaryTotal).endsWith(" 27 lei"));
		// 22 lei is under the 30 lei minimum, so the warning shows and the send button is hidden.
		assertEquals(View.VISIBLE, order.findViewById(R.id.ODBelowMinOrderMessage).getVisibility());
		assertEquals("Minimum order is 30 lei", text(order, R.id.ODBelowMinOrderMessage));
		assertEquals(View.GONE, order.findViewById(R.id.ODSendOrder).getVisibility());
		assertEquals(1, ((LinearLayout) order.findViewById(R.id.ODInfoDiscount)).getChildCount());
		assertTrue(text(order, R.id.ODShareLink).startsWith("https://api.service.example/o/"));
		assertEquals("Ana Pop", text(order, R.id.ODUserName));
		assertEquals("0722000001", text(order, R.id.ODUserPhone));
		assertEquals(View.VISIBLE, order.findViewById(R.id.ODAddressHistoryLayout).getVisibility());
		assertEquals(2, ((Spinner) order.findViewById(R.id.ODAddressHistory)).getAdapter().getCount());
		assertEquals(5, ((Spinner) order.findViewById(R.id.ODWaitingTime)).getAdapter().getCount());
	}

	@Test
	public void plusMinusAndDeleteFollowTheServersFigures() throws Exception {
		auth = signIn("ana@example.org", "secret");
		// Details that differ from MENU, so the screen opened next holds two rows: this one and
		// the MENU line it adds.
		addItem("Bean soup|Chicken stew with polenta");
		Activity order = startNewDailyMenuOrder();
		LinearLayout items = order.findViewById(R.id.ODItems);
		assertEquals(2, items.getChildCount());
		View row = items.getChildAt(1);

		row.findViewById(R.id.orderItemPlus).performClick();
		// The count is updated from the server's reply, so the test waits rather than asserting
		// right after the click.
		waitUntil(() -> text(row, R.id.orderItemNumber).equals("2"));
		// 1 item in the first row plus 2 in this one gives 3 items; the discount shown is the
		// server's figure.
		assertEquals("3 items", text(order, R.id.ODSummaryMenu));
		assertEquals("-6.6 lei", text(order, R.id.ODSummaryDiscount));

		row.findViewById(R.id.orderItemMinus).performClick();
		waitUntil(() -> text(row, R.id.orderItemNumber).equals("1"));
		// Back to one of each row: 2 × 22 = 44 lei.
		assertEquals("44 lei", text(order, R.id.ODSummaryMenuPrice));

		row.findViewById(R.id.orderItemDelete).performClick();
		// Deleting a row asks first; confirm accepts the dialog, and only then the row is removed.
		confirm();
		waitUntil(() -> items.getChildCount() == 1);
		assertEquals("1 item", text(order, R.id.ODSummaryMenu));
		// With one item of 22 lei the order is again under the minimum, so sending is hidden
		// again.
		assertEquals(View.VISIBLE, order.findViewById(R.id.ODBelowMinOrderMessage).getVisibility());
		assertEquals(View.GONE, order.findViewById(R.id.ODSendOrder).getVisibility());
	}

	@Test
	public void sendOrderNeedsPhoneThenGoesToTheCompany() throws Exception {
		auth = signIn("ana@example.org", "secret");
		addItem(MENU);
		Activity order = startNewDailyMenuOrder();
		View row = ((LinearLayout) order.findViewById(R.id.ODItems)).getChildAt(0);
		// addItem already put MENU on the order and the screen adds MENU once more, so the single
		// row counts 2.
		assertEquals("2", text(row, R.id.orderItemNumber));
		assertEquals("22 lei", text(row, R.id.orderItemPrice)); // the price of one
		String id = orderId(order);

		((TextView) order.findViewById(R.id.ODUserPhone)).setText("");
		// With an empty phone, sending stops at a dialog and the screen stays open.
		order.findViewById(R.id.ODSendOrder).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("Enter your phone number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(order.isFinishing());

		((TextView) order.findViewById(R.id.ODUserPhone)).setText("0722999999");
		((TextView) order.findViewById(R.id.ODUserMentions)).setText("No onions");
		((Spinner) order.findViewById(R.id.ODWaitingTime)).setSelection(3);
		// Phone, remarks and waiting-time choice 3 are sent together; the server checks below show
		// where each one lands.
		order.findViewById(R.id.ODSendOrder).performClick();
		waitUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("Order sent"));
		confirm();
		// The screen finishes only after the "Order sent" dialog is accepted.
		waitUntil(order::isFinishing);

		// Reads the order as the business user of company 1 sees it: status_id "2" marks it sent,
		// "mentiuni" holds the remark typed into ODUserMentions, and choice 3 gives a max_pending
		// containing "1 h".
		String biz = new JSONObject(post("/auth/login", "email", "biz@example.org", "password", "bizpass")).getString("auth");
		JSONObject sent = new JSONObject(post("/company-order/orderdetails", "auth", biz, "idcmp", "1", "id", id)).getJSONObject("details");
		assertEquals("2", sent.getJSONObject("order").getString("status_id"));
		assertEquals("No onions", sent.getJSONObject("order").getString("mentiuni"));
		assertTrue(sent.getJSONObject("order").getString("max_pending").contains("1 h"));
		assertEquals("0722999999", sent.getJSONObject("profile").getString("phone"));
	}

	@Test
	public void deleteOrderFromTheMenuAfterConfirming() throws Exception {
		auth = signIn("ana@example.org", "secret");
		Activity order = startNewDailyMenuOrder();
		String id = orderId(order);

		// The options menu item is taken from the activity and passed to onOptionsItemSelected
		// directly, as a tap on it would.
		MenuItem delete = menuItem(order, R.id.action_delete_order);
		assertTrue(delete.isVisible());
		order.onOptionsItemSelected(delete);
		confirm();
		waitUntil(order::isFinishing);
		// Once the order is deleted, the server answers its details request with result "error".
		assertEquals("error", new JSONObject(post("/order/orderdetails", "auth", auth, "id", id)).getString("result"));
	}

	@Test
	public void savedOrderIsCheckedAgainAfterTheCompanyPage() throws Exception {
		auth = signIn("ana@example.org", "secret");
		String id = addItem(MENU);
		// ALREADY_SAVED with an order id and no details or price makes the screen load the
		// existing order instead of adding an item.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), AddOrderActivity.class);
		start.putExtra("INTENT_EXTRA_ADD_ORDER_ALREADY_SAVED", true);
		start.putExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID", "1");
		start.putExtra("INTENT_EXTRA_ADD_ORDER_ID", id);
		Activity order = Robolectric.buildActivity(AddOrderActivity.class, start).setup().get();
		waitUntil(() -> order.findViewById(R.id.ODMainLayout).getVisibility() == View.VISIBLE);
		LinearLayout items = order.findViewById(R.id.ODItems);
		assertEquals(1, ((LinearLayout) order.findViewById(R.id.ODInfoDiscount)).getChildCount());

		// The item id comes from the server's own order details, so the count can be changed
		// behind the screen's back.
		String itemId = new JSONObject(post("/order/orderdetails", "auth", auth, "id", id)).getJSONObject("details")
				.getJSONObject("order").getJSONArray("items").getJSONObject(0).getString("id");
		post("/order/changeitemsnr", "auth", auth, "id", itemId, "nr", "3");
		// Returning from the company page makes the screen check the order again, so it shows
		// count 3 with still one row and one discount line, none of them duplicated.
		visitCompanyPage(order);
		waitUntil(() -> text(items.getChildAt(0), R.id.orderItemNumber).equals("3"));
		assertEquals(1, items.getChildCount());
		assertEquals(1, ((LinearLayout) order.findViewById(R.id.ODInfoDiscount)).getChildCount());
		assertFalse(order.isFinishing());

		// Sent on the server, the order is no longer open, so the next return from the company
		// page closes the screen.
		post("/order/sendorder", "auth", auth, "id", id, "phone", "0722000001", "address", "Str. Horea 10");
		visitCompanyPage(order);
		waitUntil(order::isFinishing);
	}

	@Test
	public void myOrdersTabsDetailsAndReloadWhenTheOrderWasSentMeanwhile() throws Exception {
		auth = signIn("ana@example.org", "secret");
		addItem(MENU);
		// A second addItem with the same details returns the same open order id, which is the only
		// order in the new tab.
		String id = addItem(MENU);
		Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		account.findViewById(R.id.goToOrders).performClick();
		Activity orders = next(MyOrdersActivity.class);
		ListView list = orders.findViewById(R.id.ordersList);
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());

		// The old-orders tab lists two orders already on the server, with "7002" first; row 1 is
		// opened as a delivered order.
		orders.findViewById(R.id.tabOldOrders).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 2);
		assertEquals("7002", ((Order) list.getAdapter().getItem(0)).getId());
		Activity old = openRow(list, 1);
		// A delivered order hides its delivery data and offers refresh but not delete.
		assertEquals(View.GONE, old.findViewById(R.id.ODDeliveryData).getVisibility());
		assertTrue(text(old, R.id.ODOrderStatus).contains("Delivered"));
		assertFalse(menuItem(old, R.id.action_delete_order).isVisible());
		assertTrue(menuItem(old, R.id.action_refresh_order).isVisible());

		orders.findViewById(R.id.tabNewOrders).performClick();
		waitUntil(() -> list.getAdapter().getCount() == 1);
		Activity open = openRow(list, 0);
		assertEquals(View.VISIBLE, open.findViewById(R.id.ODDeliveryData).getVisibility());
		assertTrue(menuItem(open, R.id.action_delete_order).isVisible());

		// Sending the open order on the server makes its details screen finish with RESULT_OK;
		// that result is handed to the orders screen, which reloads and shows status "2".
		post("/order/sendorder", "auth", auth, "id", id, "phone", "0722000001", "address", "Str. Horea 10");
		visitCompanyPage(open);
		waitUntil(open::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(open).getResultCode());
		shadowOf(orders).receiveResult(new Intent(orders, OrderDetailsActivity.class), shadowOf(open).getResultCode(),
				shadowOf(open).getResultIntent());
		waitUntil(() -> ((Order) list.getAdapter().getItem(0)).getStatusId().equals("2"));
	}

	@Test
	public void myOrdersShowsTheChosenTabWhenTheOtherTabsReplyComesLast() throws Exception {
		auth = signIn("ana@example.org", "secret");
		addItem(MENU);
		// Delays the next /order/myorders reply, which is the new-orders load the screen starts on
		// creation.
		post("/test/next", "path", "/order/myorders", "ms", "2000"); // the new orders come late
		Activity orders = Robolectric.buildActivity(MyOrdersActivity.class).setup().get();
		idle(300);
		// The old-orders tab is chosen while the new-orders reply is still pending, so its reply
		// arrives first.
		orders.findViewById(R.id.tabOldOrders).performClick();
		ListView list = orders.findViewById(R.id.ordersList);
		waitUntil(() -> count(list) == 2);
		waitUntil(() -> requests("/order/myorders").size() == 2);
		idle(500);
		// After both replies, the list must still show the chosen old-orders tab, not the late
		// new-orders reply.
		assertEquals(2, count(list));
		assertEquals("7002", ((Order) list.getAdapter().getItem(0)).getId());
	}

	private static MyApp app() {
		return (MyApp) RuntimeEnvironment.getApplication();
	}

	/** Adds a daily menu of Bistro Central to Ana's open order on the server; returns the order id. */
	private String addItem(String details) throws Exception {
		// Posts a daily menu (order_type "1") of company 1 at price 22 and returns
		// details.order.id from the reply.
		return new JSONObject(post("/order/additem", "auth", auth, "idcmp", "1", "details", details, "price", "22",
				"order_type", "1")).getJSONObject("details").getJSONObject("order").getString("id");
	}

	/** Starts the order screen with the extras HomeActivity puts for a daily menu. */
	private static Activity startNewDailyMenuOrder() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AddOrderActivity.class);
		i.putExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID", "1");
		i.putExtra("INTENT_EXTRA_ADD_ORDER_DETAILS", MENU);
		i.putExtra("INTENT_EXTRA_ADD_ORDER_PRICE", "22");
		i.putExtra("INTENT_EXTRA_ADD_ORDER_TYPE", "1");
		// setup() runs create, start and resume, and the wait below covers the order load that
		// follows.
		Activity order = Robolectric.buildActivity(AddOrderActivity.class, i).setup().get();
		waitUntil(() -> order.findViewById(R.id.ODMainLayout).getVisibility() == View.VISIBLE);
		return order;
	}

	private static String orderId(Activity order) {
		String link = text(order, R.id.ODShareLink);
		// Takes the text after the last '/', so a link ending in /o/123 gives "123".
		return link.substring(link.lastIndexOf('/') + 1);
	}

	/** Taps the restaurant name, opens the company page and goes back from it to the order screen. */
	private static void visitCompanyPage(Activity order) {
		order.findViewById(R.id.ODRestaurantName).performClick();
		// The click starts CompanyActivity with INTENT_EXTRA_CHECK_ORDER; Robolectric only records
		// the intent, so the test builds the activity itself.
		Intent intent = nextIntent();
		assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("INTENT_EXTRA_CHECK_ORDER", false));
		Activity company = Robolectric.buildActivity(CompanyActivity.class, intent).create().get();
		company.onBackPressed();
		// Hands the company page's result code and intent to the order screen as if that page had
		// returned to it.
		shadowOf(order).receiveResult(intent, shadowOf(company).getResultCode(), shadowOf(company).getResultIntent());
	}

	private static Activity openRow(ListView list, int position) {
		// Clicks a freshly built row view; the opened activity comes from next.
		list.getAdapter().getView(position, null, list).findViewById(R.id.myOrderLayout).performClick();
		return next(OrderDetailsActivity.class);
	}

	private static void confirm() {
		// Accepts the most recently shown dialog by clicking its positive button; a dialog must
		// have been shown first.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
