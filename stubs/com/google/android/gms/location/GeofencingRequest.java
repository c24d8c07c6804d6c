// Stand-in for Play services' GeofencingRequest: the geofences handed to
// GeofencingClient.addGeofences.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingRequest {
    public static final int INITIAL_TRIGGER_ENTER = 1;
    public static final int INITIAL_TRIGGER_EXIT = 2;

    private final List<Geofence> mGeofences;

    private GeofencingRequest(List<Geofence> geofences) {
        mGeofences = geofences;
    }

    List<Geofence> getGeofences() {
        return mGeofences;
    }

    public static class Builder {
        private final List<Geofence> mGeofences = new ArrayList<>();

        // Not kept: nothing monitors regions, so nothing triggers initially.
        public Builder setInitialTrigger(int initialTrigger) {
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            mGeofences.addAll(geofences);
            return this;
        }

        /**
         * Builds with no geofences too, whereas Play services' builder rejects an empty request.
         */
        public GeofencingRequest build() {
            return new GeofencingRequest(new ArrayList<>(mGeofences));
        }
    }
}
