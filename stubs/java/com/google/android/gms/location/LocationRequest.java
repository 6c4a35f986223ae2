/*
 * Stand-in for Google Play services' location library: LocationRequest. Here it only keeps what
 * it is set to; the stand-in FusedLocationProviderApi reads the number of updates, the fastest
 * interval and the expiration duration.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int numUpdates = Integer.MAX_VALUE;
    private long expirationDuration = Long.MAX_VALUE;

    private LocationRequest() {}

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * This only stores the value, unlike Play services, which rejects a negative interval and,
     * until setFastestInterval is called, sets the fastest interval to a sixth of it.
     */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) throw new IllegalArgumentException("numUpdates must be positive");
        this.numUpdates = numUpdates;
        return this;
    }

    public LocationRequest setExpirationDuration(long millis) {
        this.expirationDuration = millis;
        return this;
    }

    public int getPriority() { return priority; }

    public long getInterval() { return interval; }

    public long getFastestInterval() { return fastestInterval; }

    public int getNumUpdates() { return numUpdates; }

    public long getExpirationDuration() { return expirationDuration; }
}
