/*
 * Stand-in for Google Play services' analytics library: Tracker. Here it keeps the screen name
 * it is given and drops every hit sent to it.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    private String screenName;
    private boolean advertisingIdCollection;

    Tracker() {}

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getScreenName() {
        return screenName;
    }

    /** The hit is dropped. */
    public void send(Map<String, String> hit) {}
}
