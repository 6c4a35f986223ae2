package com.sytalia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sytalia.android.activity.AddOrderActivity;
import com.sytalia.android.activity.SplashActivity;
import com.sytalia.android.app.MyApp;
import com.sytalia.android.object.User;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * Does the host's part for the tests: runs the main looper while the app's requests go to the
 * stand-in server, and creates each activity the app starts, as Android would.
 */
public final class AppDriver {
	/** The device's last fix in Cluj, where most of the stand-in's places are. */
	public static final double CLUJ_LAT = 46.7712, CLUJ_LNG = 23.6236;

	private AppDriver() {}

	/** The app's start, as the launcher starts it, with the device's last fix at lat, lng. */
	public static void startApp(double lat, double lng) {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setLatitude(lat);
		app.setLongitude(lng);
		Robolectric.buildActivity(SplashActivity.class).setup();
	}

	/** Idles the main looper until the condition holds (about 15 s at most, in real time). */
	public static void waitUntil(BooleanSupplier condition) {
		for (int i = 0; i < 750; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting");
	}

	/** Waits for the next activity the app starts and creates it, checking its class. */
	public static <T extends Activity> T next(Class<T> type) {
		Intent intent = nextIntent();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for the next activity intent the app starts and returns it, without creating it. */
	public static Intent nextIntent() {
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Posts a form to the stand-in server outside the app (to reset it or to act as another user). */
	public static String post(String path, String... keysAndValues) {
		try {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < keysAndValues.length; i += 2)
				body.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
						.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost" + path).openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Brings the stand-in server back to its data file. */
	public static void resetServer() {
		post("/test/reset");
	}

	/** Signs in as the sign-in screen does: the profile and the token from /auth/login; returns the token. */
	public static String signIn(String email, String password) {
		try {
			JSONObject json = new JSONObject(post("/auth/login", "email", email, "password", password));
			MyApp app = (MyApp) RuntimeEnvironment.getApplication();
			app.setUser(new User().fromJSON(json.getJSONObject("profile")));
			app.setAuthToken(json.getString("auth"));
			return json.getString("auth");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The requests to a path the stand-in has logged since the last /test/reset. */
	public static List<String> requests(String path) {
		Path log = Paths.get(System.getProperty("javax.net.ssl.trustStore")).resolveSibling("server.log");
		try {
			List<String> lines = Files.readAllLines(log);
			int reset = 0;
			for (int i = 0; i < lines.size(); i++)
				if (lines.get(i).startsWith("POST /test/reset"))
					reset = i;
			return lines.subList(reset, lines.size()).stream().filter(l -> l.startsWith("POST " + path + " "))
					.collect(Collectors.toList());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Accepts the "order added" dialog, checks that it opens AddOrderActivity on the saved order of
	 * the company, and returns that order's first item as the server keeps it.
	 */
	public static JSONObject acceptSavedOrder(String token, String companyId) throws Exception {
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.order_added_continue),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent add = nextIntent();
		assertEquals(AddOrderActivity.class.getName(), add.getComponent().getClassName());
		assertTrue(add.getBooleanExtra("INTENT_EXTRA_ADD_ORDER_ALREADY_SAVED", false));
		assertEquals(companyId, add.getStringExtra("INTENT_EXTRA_ADD_ORDER_COMPANY_ID"));
		JSONObject saved = new JSONObject(post("/order/orderdetails", "auth", token, "id",
				add.getStringExtra("INTENT_EXTRA_ADD_ORDER_ID"))).getJSONObject("details").getJSONObject("order");
		return saved.getJSONArray("items").getJSONObject(0);
	}

	/** An item of the options menu as the action bar shows it, once the menu is (re)built and prepared. */
	public static MenuItem menuItem(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idle();
		return ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(id);
	}

	/** A user's tap on a visible item of the options menu. */
	public static void clickMenu(Activity activity, int id) {
		MenuItem item = menuItem(activity, id);
		assertTrue(item.isVisible());
		activity.onOptionsItemSelected(item);
	}

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The list calls its scroll listener, the screen, when a scroll comes to rest (as a user's scroll near its end). */
	public static void scrollStops(Activity screen, ListView list) {
		((AbsListView.OnScrollListener) screen).onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Stops the scroll twice while the next page is on its way, then again until the list holds two rows. */
	public static void scrollUntilTwoRows(Activity screen, ListView list) {
		scrollStops(screen, list);
		scrollStops(screen, list);
		waitUntil(() -> {
			if (count(list) < 2)
				scrollStops(screen, list);
			return count(list) == 2;
		});
	}

	/** Runs the main looper for a while in real time, as replies come in. */
	public static void idle(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** The number of rows of the list; 0 while it has no adapter. */
	public static int count(ListView list) {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
	}

	/** A row as the list's adapter draws it now. */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}
}
