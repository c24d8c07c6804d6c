// Stand-in for Play services' GeofencingEvent: reads a geofence transition from the
// intent the host sends. Nothing here sends one; a test makes it like this:
//
//     Intent intent = new Intent(context, PTCGeofenceReceiver.class)
//             .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
//             .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] {"Home"});
//
// and sends it with context.sendBroadcast(intent), or hands it to
// new PTCGeofenceReceiver().onReceive(context, intent).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    // int: Geofence.GEOFENCE_TRANSITION_ENTER or GEOFENCE_TRANSITION_EXIT
    public static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    // String[]: the request ids of the triggering geofences
    public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.EXTRA_REQUEST_IDS";

    private final int mTransition;
    private final List<Geofence> mTriggeringGeofences;

    private GeofencingEvent(int transition, List<Geofence> triggeringGeofences) {
        mTransition = transition;
        mTriggeringGeofences = triggeringGeofences;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        List<Geofence> geofences = new ArrayList<>();
        String[] requestIds = intent.getStringArrayExtra(EXTRA_REQUEST_IDS);
        if (requestIds != null) {
            for (String requestId : requestIds) {
                geofences.add(new Geofence.Builder().setRequestId(requestId).build());
            }
        }
        // No error code or triggering location is read, though Play services' event offers them
        // through hasError and getTriggeringLocation.
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    // -1 when the intent carries no transition
    public int getGeofenceTransition() {
        return mTransition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return mTriggeringGeofences;
    }
}
