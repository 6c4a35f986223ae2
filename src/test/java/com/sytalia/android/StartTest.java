package com.sytalia.android;

import static com.sytalia.android.AppDriver.next;
import static com.sytalia.android.AppDriver.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.sytalia.android.activity.HomeActivity;
import com.sytalia.android.activity.SplashActivity;
import com.sytalia.android.app.MyApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Before
	public void setUp() {
		AppDriver.resetServer();
	}

	@Test
	public void startWithKnownLocationListsNearbyCards() {
		MyApp app = (MyApp) RuntimeEnvironment.getApplication();
		app.setLatitude(46.7712);
		app.setLongitude(23.6236);
		Robolectric.buildActivity(SplashActivity.class).setup();
		HomeActivity home = next(HomeActivity.class);
		ListView list = home.findViewById(R.id.homeCardsList);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		assertTrue(list.getAdapter().getCount() >= 3);
	}
}
