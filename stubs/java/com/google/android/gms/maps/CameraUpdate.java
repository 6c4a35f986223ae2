/*
 * Stand-in for Google Play services' maps library: CameraUpdate, a camera move the stand-in
 * GoogleMap applies at once.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
