// Stand-in for Play services' GeofencingClient: keeps the geofences it is given,
// by request id, with their PendingIntent. It does not monitor them; a test sends
// the transition intent itself (see GeofencingEvent).
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingClient {
    private final Map<String, PendingIntent> mGeofences = new LinkedHashMap<>();

    GeofencingClient() {
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        for (Geofence geofence : request.getGeofences()) {
            mGeofences.put(geofence.getRequestId(), pendingIntent);
        }
        // Always succeeds, even past the 100 active geofences Play services allows an app; an id
        // added again gets the new PendingIntent.
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        mGeofences.keySet().removeAll(requestIds);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        mGeofences.values().removeAll(Collections.singleton(pendingIntent));
        return Tasks.forResult(null);
    }

    // For tests: the request ids of the geofences kept now, in the order they were added.
    public List<String> getGeofenceRequestIds() {
        return new ArrayList<>(mGeofences.keySet());
    }
}
