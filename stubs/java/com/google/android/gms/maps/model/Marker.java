/*
 * Stand-in for Google Play services' maps library: Marker. Here it holds what its MarkerOptions
 * said and whether its info window is open; nothing is drawn.
 */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }

    public String getSnippet() { return snippet; }

    /** Stand-in accessor: the icon the marker was given (null for the default pin). */
    public BitmapDescriptor getIcon() { return icon; }

    public void showInfoWindow() { infoWindowShown = true; }

    public void hideInfoWindow() { infoWindowShown = false; }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    @Override
    public String toString() {
        return "Marker{" + title + " @ " + position + "}";
    }
}
