/*
 * Robolectric tests of push handling through GCM: registering the push id with the server,
 * including again after an app update, and turning incoming messages into notifications for the
 * right signed-in user. setUp resets the server, keeps the MyApp instance and clears GCMManager's
 * singleton as a new process would. Messages are either taken from the server's record of sent
 * pushes or built by hand, passed to GCMIntentService.onHandleIntent directly, and the
 * notification's target intent is read from the NotificationManager shadow and then cleared.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.CLUJ_LAT;
import static com.sytalia.android.AppDriver.CLUJ_LNG;
import static com.sytalia.android.AppDriver.nextIntent;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.signIn;
import static com.sytalia.android.AppDriver.startApp;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.sytalia.android.activity.BizOrderDetailsActivity;
import com.sytalia.android.activity.BizOrdersActivity;
import com.sytalia.android.activity.CompanyActivity;
import com.sytalia.android.activity.MyOrdersActivity;
import com.sytalia.android.activity.SplashActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.service.GCMManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		AppDriver.resetServer();
		app = (MyApp) RuntimeEnvironment.getApplication();
		newProcess();
	}

	@Test
	public void startSendsThePushIdToTheServerAndAgainFromTheBackgroundAfterAnUpdate() throws Exception {
		startApp(CLUJ_LAT, CLUJ_LNG);
		// The registration reply arrives as a started service, which nextService takes from the
		// app's shadow.
		Intent registration = nextService(); // the GCM stand-in's answer to the app's register()
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		deliver(registration);
		String regId = registration.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
		assertEquals(regId, app.getRegId()); // saved once /index/changeregid answered success
		assertTrue(GCMRegistrar.isRegisteredOnServer(app));

		// After an update the app registers again at its start; GCM already holds the id, and the
		// background task sends it on its own, before the main thread runs again.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode++;
		newProcess();
		List<Runnable> background = new ArrayList<>();
		// AsyncTask work is collected instead of run, so the preferences can be checked before and
		// after the background task.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		Robolectric.buildActivity(SplashActivity.class).setup();
		waitUntil(() -> !background.isEmpty());
		assertEquals("101", app.getPreferences().getString("REG_ID", "")); // from /index/getregid
		// Runs the first collected task on a real thread and joins it, so its result is in the
		// preferences before the next assertion.
		Thread task = new Thread(background.get(0));
		task.start();
		task.join();
		assertEquals(regId, app.getPreferences().getString("REG_ID", ""));
	}

	@Test
	public void pushMessageNotifiesOnlyItsSignedInUserAndOpensItsScreen() throws Exception {
		startApp(CLUJ_LAT, CLUJ_LNG);
		nextIntent(); // home
		String ana = new JSONObject(post("/auth/login", "email", "ana@example.org", "password", "secret")).getString("auth");
		// Two portions of the same dish (order_type "2") go onto the customer's open order.
		for (int portions = 0; portions < 2; portions++)
			post("/order/additem", "auth", ana, "idcmp", "1", "order_type", "2", "details", "Beef goulash|Portion", "price", "26 lei");
		// The first order in the customer's new-orders list (type "1") is the one just filled.
		String order = new JSONObject(post("/order/myorders", "auth", ana, "type", "1")).getJSONArray("orders").getJSONObject(0).getString("id");
		post("/order/sendorder", "auth", ana, "id", order, "phone", "0722000001", "address", "Str. Horea 10");
		// Sending the order makes the server record an incoming-order push, the first in its list.
		JSONObject incoming = pushes().getJSONObject(0);
		assertEquals("incoming-order", incoming.getString("msgType"));

		deliver(message(incoming)); // nobody signed in
		// With nobody signed in the message is dropped; notified returns null because nothing was
		// posted.
		assertNull(notified());
		String biz = signIn("biz@example.org", "bizpass");
		deliver(message(incoming));
		Intent opens = notified();
		assertEquals(BizOrdersActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("1", opens.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
		// Opened with the notification's intent, the business orders screen goes on to the details
		// of the sent order.
		Robolectric.buildActivity(BizOrdersActivity.class, opens).setup();
		Intent details = nextIntent();
		assertEquals(BizOrderDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(order, details.getStringExtra("INTENT_EXTRA_ORDER_ID"));

		// Confirming the order records a second push, aimed at the customer.
		post("/company-order/confirmorder", "auth", biz, "idcmp", "1", "id", order, "estimated", "30");
		JSONObject confirmed = pushes().getJSONObject(1);
		deliver(message(confirmed)); // for the customer, not for the business user signed in here
		assertNull(notified());
		signIn("ana@example.org", "secret");
		deliver(message(confirmed));
		opens = notified();
		assertEquals(MyOrdersActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals(order, opens.getStringExtra("INTENT_EXTRA_ORDER_ID"));
		// Hand-built messages: joined_to_order opens My Orders, and cmp_profile opens the company
		// page for its idcmp.
		deliver(message(new JSONObject().put("idp", "1001").put("msgType", "joined_to_order").put("id", order)));
		assertEquals(MyOrdersActivity.class.getName(), notified().getComponent().getClassName());
		deliver(message(new JSONObject().put("idp", "1001").put("msgType", "cmp_profile").put("idcmp", "2")));
		opens = notified();
		assertEquals(CompanyActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("2", opens.getStringExtra("INTENT_EXTRA_COMPANY_ID"));
	}

	/** Each test is a new process for the app: GCMManager's singleton must not outlive it. */
	private static void newProcess() throws Exception {
		// Sets the private static field "instance" to null by reflection; if the field is renamed,
		// getDeclaredField throws and setUp fails for every test.
		Field instance = GCMManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private Intent nextService() {
		final Intent[] next = new Intent[1];
		// A one-element array lets the lambda keep the intent it polled; getNextStartedService
		// removes each intent it returns.
		waitUntil(() -> (next[0] = shadowOf(app).getNextStartedService()) != null);
		return next[0];
	}

	/** The device's part: hands an intent to the app's GCMIntentService. */
	private static void deliver(Intent intent) {
		// Creates the service with the intent and calls onHandleIntent on the current thread, so
		// its work is done when deliver returns.
		Robolectric.buildService(GCMIntentService.class, intent).create().get().onHandleIntent(intent);
	}

	/** A push message, as GCM delivers it: its data as string extras. */
	private Intent message(JSONObject data) throws Exception {
		Intent intent = new Intent(GCMRegistrar.ACTION_RECEIVE).setClassName(app, GCMIntentService.class.getName());
		// Each JSON key becomes a string extra of the same name, as GCM hands message data to the
		// app.
		for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
			String key = keys.next();
			intent.putExtra(key, data.getString(key));
		}
		return intent;
	}

	private static JSONArray pushes() throws Exception {
		// The pushes the server recorded, in the order sent; the tests read them by index.
		return new JSONObject(post("/test/pushes")).getJSONArray("pushes");
	}

	/** The intent the app's notification opens (its last, after the parent stack), then dismisses it; null if none. */
	private Intent notified() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reads the notification posted with id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		if (notification == null)
			return null;
		// Cancelling all makes the next call return null unless a new notification is posted in
		// between.
		manager.cancelAll();
		Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
		// The content intent holds an array of intents with the screens below it first, so the
		// last one is the screen it opens.
		return intents[intents.length - 1];
	}
}
