/*
 * Stand-in for the maps clustering utility: ClusterManager. Here nothing is grouped: each item
 * added becomes one marker on the map at once, made through the renderer (so a
 * DefaultClusterRenderer subclass's onBeforeClusterItemRendered styles it). The manager is the
 * camera and marker listener the app installs; a marker click is left unconsumed, so the info
 * window opens.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.ClusterRenderer;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ClusterManager<T extends ClusterItem>
        implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    private ClusterRenderer<T> renderer;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public void setRenderer(ClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItem(T item) {
        renderer.renderItem(item);
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // nothing to regroup: every item already has its own marker
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return false;
    }
}
