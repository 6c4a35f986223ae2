/*
 * Stand-in for Google Play services' base library: GooglePlayServicesUtil. Here Play services
 * always count as present, so the app's Play-services paths run.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {}

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
