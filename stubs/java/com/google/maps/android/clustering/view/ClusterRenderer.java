/*
 * Stand-in for the maps clustering utility: ClusterRenderer, what turns a ClusterManager's items
 * into markers. renderItem is this stand-in's own hook, called by ClusterManager.addItem.
 */
package com.google.maps.android.clustering.view;

import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

public interface ClusterRenderer<T extends ClusterItem> {
    Marker renderItem(T item);
}
