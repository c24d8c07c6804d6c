// Stand-in for Play services' Geofence. Nothing monitors regions in this stand-in,
// so a geofence keeps only its request id.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final long NEVER_EXPIRE = -1L;

    private final String mRequestId;

    private Geofence(String requestId) {
        mRequestId = requestId;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public static class Builder {
        private String mRequestId;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        // Region, expiry, responsiveness and transition types are not kept (see above).
        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            return this;
        }

        public Builder setExpirationDuration(long millis) {
            return this;
        }

        public Builder setNotificationResponsiveness(int millis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            return this;
        }

        /**
         * No checks are made, whereas Play services' builder throws when the request id, region,
         * transition types or expiration are unset; this one accepts a null id.
         */
        public Geofence build() {
            return new Geofence(mRequestId);
        }
    }
}
