/*
 * Stand-in for Google Play services' location library: LocationServices, the entry point the
 * app passes to GoogleApiClient and uses for fused location updates.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {}
}
