/*
 * Stand-in for the maps clustering utility: ClusterItem, anything placed on the map by a
 * ClusterManager.
 */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();
}
