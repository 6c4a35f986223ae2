/*
 * Stand-in for Google Play services' maps library: BitmapDescriptor. Here it only remembers the
 * drawable resource it was made from, so a test can tell pin icons apart.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}
