// Stand-in for Play services' LocationRequest: the interval and priority that
// FusedLocationProviderClient passes on to LocationManager.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Both stay 0 unless set, whereas Play services defaults to a one-hour interval and
     * balanced-power priority.
     */
    private long mInterval;
    private int mPriority;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    // Not honoured: the caller removes its updates itself.
    public LocationRequest setExpirationDuration(long millis) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    // Not honoured: LocationManager takes a single interval.
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }

    long getInterval() {
        return mInterval;
    }

    int getPriority() {
        return mPriority;
    }
}
