/*
 * Stand-in for Google Play services' analytics library: GoogleAnalytics. Here nothing is
 * reported anywhere; it only hands out trackers that drop their hits.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private GoogleAnalytics() {}

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /** configResId names the tracker's xml configuration; it is not read here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }

    public void enableAutoActivityReports(Application application) {}

    public void reportActivityStart(Activity activity) {}

    public void reportActivityStop(Activity activity) {}
}
