/*
 * Tests the app's start flow end to end under Robolectric. Each test switches the network provider
 * on or off, and sometimes simulates a fix, before it builds SplashActivity. It then follows the
 * started activities with AppDriver.next and checks the location and registration id stored in
 * MyApp and the cards Home lists. setUp calls AppDriver.resetServer before every test, then takes
 * the application and its LocationManager, which the tests share.
 */
package com.sytalia.android;

import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.post;
import static com.sytalia.android.AppDriver.text;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.SplashActivity;
import com.sytalia.android.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
	/**
	 * Cast to MyApp so tests can read getRegId, getLatitude and getLongitude after the flow.
	 */
	private MyApp app;
	private LocationManager locationManager;

	@Before
	public void setUp() {
		AppDriver.resetServer();
		app = (MyApp) RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Job 2: no location → regId, getlocation, country then city, Splash again, that city's cards. */
	@Test
	public void firstStartWithoutLocationAsksCountryAndCityThenListsItsCards() {
		// With the provider off, Splash gets no fix and the start takes the route where the user
		// picks a country and then a city.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Robolectric.buildActivity(SplashActivity.class).setup();
		HomeActivity home = next(HomeActivity.class);
		assertFalse(app.getRegId().isEmpty());

		// The picker dialog's cityCountryLayout holds one TextView per entry. After a country is
		// clicked, the latest dialog is looked up again to read its cities.
		LinearLayout countries = ShadowDialog.getLatestDialog().findViewById(R.id.cityCountryLayout);
		assertEquals("Romania", ((TextView) countries.getChildAt(0)).getText().toString());
		countries.getChildAt(0).performClick();
		LinearLayout cities = ShadowDialog.getLatestDialog().findViewById(R.id.cityCountryLayout);
		assertEquals("Oradea", ((TextView) cities.getChildAt(1)).getText().toString());
		cities.getChildAt(1).performClick();
		// Picking a city stores its coordinates in the app and finishes Home, so the flow passes
		// through Splash again with that location.
		assertEquals(47.0465, app.getLatitude(), 1e-6);
		assertEquals(21.9189, app.getLongitude(), 1e-6);
		assertTrue(home.isFinishing());

		next(SplashActivity.class);
		HomeActivity oradea = next(HomeActivity.class);
		ListView list = oradea.findViewById(R.id.homeCardsList);
		// The cards list gets its adapter only after the cards arrive, so the test waits for the
		// adapter before it counts them.
		waitUntil(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		// getView with no recycled view inflates the card fresh, so each of its fields can be read
		// by id through text(card, id).
		View card = list.getAdapter().getView(0, null, list);
		assertEquals("Crisana Restaurant", text(card, R.id.homeCardName));
		assertEquals("- Vegetable soup\n- Meatball soup\n- Chicken breast with rice\n- Bread included",
				text(card, R.id.homeCardMenu));
		assertEquals("20", text(card, R.id.homeCardPriceAmount));
		assertEquals("lei", text(card, R.id.homeCardPriceCurrency));
		assertEquals("1.3km", text(card, R.id.homeCardDistance));
		// getCreatedFromResId gives the resource the badge's drawable was loaded from, which tells
		// the green open badge apart by its id.
		assertEquals(R.drawable.badge_open_green, shadowOf(((ImageView) card.findViewById(R.id.homeCardBadgeOpen))
				.getDrawable()).getCreatedFromResId());
	}

	/** Job 3: the device's fix reaches Splash through the fused provider; Home lists cards near it. */
	@Test
	public void startWithDeviceLocationListsCardsNearIt() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(46.755);
		fix.setLongitude(23.58);
		fix.setTime(System.currentTimeMillis());
		// The fix is simulated before Splash is built, so it is already the provider's location
		// when Splash asks for it.
		shadowOf(locationManager).simulateLocation(fix);

		Robolectric.buildActivity(SplashActivity.class).setup();
		HomeActivity home = next(HomeActivity.class);
		assertEquals(46.755, app.getLatitude(), 1e-6);
		ListView list = home.findViewById(R.id.homeCardsList);
		waitUntil(() -> list.getAdapter() != null);
		// The 4 cards come first for the nearest place, which sits at the fix itself and is
		// delivery-only, so its distance view is GONE.
		assertEquals(4, list.getAdapter().getCount());
		// nearest first: the delivery-only wok place at the fix, whose distance is hidden
		View card = list.getAdapter().getView(0, null, list);
		assertEquals("Delivery Wok", text(card, R.id.homeCardName));
		assertEquals(View.GONE, card.findViewById(R.id.homeCardDistance).getVisibility());
	}

	/** Job 3's mend: no fix within 10 s, or a failed connection, starts the app without a location. */
	@Test
	public void startsWithoutLocationWhenNoFixOrNoConnection() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildActivity(SplashActivity.class).setup();
		// The provider is on but has no fix. Idling the main looper for 10 s runs the delayed work
		// that gives up waiting, and Home then starts with latitude left at 0.0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		next(HomeActivity.class);
		assertEquals(0.0, app.getLatitude(), 0);

		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Any code other than SUCCESS (0) counts as a failed connection, and the failure alone
		// must still lead to Home.
		splash.onConnectionFailed(new ConnectionResult(7));
		next(HomeActivity.class);
	}

	/** Job 2: a failed getregid, then a failed getlocation, each shows an error whose OK tries again. */
	@Test
	public void failedStartRequestShowsAnErrorAndOkTriesAgain() {
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Through AppDriver.post, the next /index/getregid is made to fail with status 500 before
		// Splash starts.
		post("/test/next", "path", "/index/getregid", "status", "500");
		Robolectric.buildActivity(SplashActivity.class).setup();
		AlertDialog registration = startError(null);
		// The getlocation failure is queued before OK is clicked, because OK retries at once and
		// the retried start goes on to getlocation.
		post("/test/next", "path", "/index/getlocation", "status", "500");
		registration.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AlertDialog location = startError(registration);
		// The retried registration succeeded, so a regId is stored even though getlocation failed.
		assertFalse(app.getRegId().isEmpty());
		location.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		next(HomeActivity.class);
	}

	/** Waits for the start's error, a dialog other than the one before. */
	private AlertDialog startError(AlertDialog before) {
		// Compares by reference with before. On the first call before is null, so a null latest
		// dialog fails the first test and isShowing is never called on null.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// Both failed requests must show the same start_failed message.
		assertEquals(app.getString(R.string.start_failed), shadowOf(error).getMessage().toString());
		return error;
	}
}
