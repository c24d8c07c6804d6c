/*
 * Turns Play services geofence transitions into commands for PTCService. Each geofence in an enter
 * or exit event is sent as its own "ActionToPTCService" broadcast, with "data" set to
 * "GeofenceEnter|" or "GeofenceExit|" followed by the geofence request id. Other transition types,
 * such as dwell, send nothing.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class PTCGeofenceReceiver extends BroadcastReceiver
{
    //------------------------------------------------- NEW Geofence ON RECEIVE ------------------------------------------------------//
    @Override
    public void onReceive(Context context, Intent intent)
    {
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An event carrying an error has no valid transition type, so it matches neither branch
        // and is dropped.
        if(geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_ENTER)
        {
            Log.i("GeofenceTransition", "onReceive: Enter " + geofencingEvent.getTriggeringGeofences());

            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) 
            {
                Intent GeofenceIntent = new Intent("ActionToPTCService");
                // For example, entering a geofence registered with request id "home" sends
                // "GeofenceEnter|home". The bar separates the command from the id.
                GeofenceIntent.putExtra("data", "GeofenceEnter|" +  geofence.getRequestId());
                context.sendBroadcast(GeofenceIntent);
            }
        }
        else if(geofencingEvent.getGeofenceTransition() == Geofence.GEOFENCE_TRANSITION_EXIT)
        {
            Log.i("GeofenceTransition", "onReceive: Exit " + geofencingEvent.getTriggeringGeofences());

            // When one event triggers several geofences, one broadcast is sent per geofence, in
            // list order.
            for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) 
            {
                Intent GeofenceIntent = new Intent("ActionToPTCService");
                GeofenceIntent.putExtra("data", "GeofenceExit|" +  geofence.getRequestId());
                context.sendBroadcast(GeofenceIntent);
            }
        }
    }
}
