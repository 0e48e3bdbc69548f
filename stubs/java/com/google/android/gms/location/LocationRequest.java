// Stand-in for Play services' LocationRequest: a plain holder of the update settings the app asks for.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long intervalMillis;
    private long fastestIntervalMillis;
    private float smallestDisplacementMeters;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestIntervalMillis = millis;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacementMeters = meters;
        return this;
    }
}
