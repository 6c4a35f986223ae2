/*
 * Stand-in for Google Play services' base library: Api. Here it is only a named token passed to
 * GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }
}
