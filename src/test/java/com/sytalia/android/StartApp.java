/*
 * Runs the app's launch flow headlessly under Robolectric and prints the screen it ends on. start
 * can first give the device a simulated network location from system properties. It then builds
 * the launch activity and keeps building each activity the current one starts, until none starts
 * within the wait. print chooses between a list's rows and plain texts, using find and texts,
 * which walk only visible views, depth first.
 */
package com.sytalia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The start command (README): launches the app as Android does, creates in turn each activity it
 * opens, and prints what the last screen shows. -Dlat= and -Dlng= give the device a location.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A location is simulated only when lat is non-empty; lng is then read too, so both must
		// be given.
		if (!System.getProperty("lat", "").isEmpty()) {
			Location location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(Double.parseDouble(System.getProperty("lat")));
			location.setLongitude(Double.parseDouble(System.getProperty("lng")));
			LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
			// The network provider is switched on before the fix is simulated, so the app can find
			// that provider on with this fix as its latest location.
			shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
			shadowOf(manager).simulateLocation(location);
		}
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = null;
		// Each pass passes the intent to the built activity, so its extras reach getIntent(), and
		// setup() runs it through create, start and resume.
		while (intent != null) {
			screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class), intent).setup().get();
			intent = null;
			// Waits up to 250 rounds of 20 ms, about 5 s, for another activity to start. Each
			// round first runs queued main-looper work, because starts can come from posted
			// callbacks. If nothing starts, intent stays null, the outer loop ends, and screen is
			// the last activity.
			for (int i = 0; i < 250 && intent == null; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				Thread.sleep(20);
			}
		}
		CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
				? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
		System.out.println("Screen: " + screen.getClass().getSimpleName() + " - " + title);
		// A dialog that is still showing covers the screen, so its views are printed instead. The
		// latest dialog may already be dismissed, hence the isShowing check.
		Dialog dialog = ShadowDialog.getLatestDialog();
		print(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView());
	}

	/** Prints the rows of the first visible list in the view, else its visible texts. */
	private static void print(View root) {
		ListView list = find(root, ListView.class);
		if (list != null && list.getAdapter() != null) {
			ListAdapter adapter = list.getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				System.out.println("  " + String.join(" | ", texts(adapter.getView(i, null, list), new ArrayList<>())));
		} else {
			for (String text : texts(root, new ArrayList<>()))
				System.out.println("  " + text);
		}
	}

	/**
	 * Returns the first match in depth-first, child-order search; a view that is not VISIBLE hides
	 * its whole subtree, even when it matches itself.
	 */
	private static <T extends View> T find(View view, Class<T> type) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static List<String> texts(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE)
			return out;
		// Empty TextViews are skipped and newlines become " / ", so "a\nb" is added as "a / b";
		// out is returned so callers can pass a fresh list inline.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString().replace("\n", " / "));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), out);
		return out;
	}
}
