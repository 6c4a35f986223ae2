/*
 * Stand-in for Google Play services' location library: the fused location provider. Here the
 * location comes from the device's android.location.LocationManager (under Robolectric, what its
 * shadow was given): on request, the newest last-known location over the enabled providers is
 * posted to the main looper, then further fixes the providers report follow, all capped at the
 * request's number of updates and stopped at its expiration or by removeLocationUpdates. When
 * the device has no location nothing is delivered.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {
    private final Map<LocationListener, Session> sessions = new IdentityHashMap<>();

    FusedLocationProviderApi() {}

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            LocationListener listener) {
        removeLocationUpdates(client, listener);
        Session session = new Session(client.getContext(), request, listener);
        sessions.put(listener, session);
        session.start();
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Session session = sessions.remove(listener);
        if (session != null) session.stop();
    }

    private final class Session implements android.location.LocationListener {
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final LocationManager manager;
        private final LocationRequest request;
        private final LocationListener listener;
        private int delivered;
        private boolean active = true;

        Session(Context context, LocationRequest request, LocationListener listener) {
            this.manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.request = request;
            this.listener = listener;
        }

        void start() {
            if (manager == null) return;
            handler.post(() -> {
                Location best = null;
                for (String provider : providers()) {
                    Location l = lastKnown(provider);
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                }
                if (best != null) onLocationChanged(best);
            });
            for (String provider : providers()) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
                try {
                    manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, this,
                            Looper.getMainLooper());
                } catch (RuntimeException e) {
                    // provider gone or no permission: that provider gives nothing
                }
            }
            long expiration = request.getExpirationDuration();
            if (expiration < Long.MAX_VALUE / 2) handler.postDelayed(this::finish, Math.max(0, expiration));
        }

        private List<String> providers() {
            return manager.getProviders(true);
        }

        private Location lastKnown(String provider) {
            try {
                return manager.getLastKnownLocation(provider);
            } catch (RuntimeException e) {
                return null;
            }
        }

        void stop() {
            active = false;
            handler.removeCallbacksAndMessages(null);
            if (manager != null) manager.removeUpdates(this);
        }

        private void finish() {
            if (sessions.get(listener) == this) sessions.remove(listener);
            stop();
        }

        @Override
        public void onLocationChanged(Location location) {
            if (!active || location == null) return;
            delivered++;
            if (delivered >= request.getNumUpdates()) finish();
            listener.onLocationChanged(new Location(location));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onProviderDisabled(String provider) {}
    }
}
