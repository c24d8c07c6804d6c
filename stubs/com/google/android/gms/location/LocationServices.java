// Stand-in for Play services' LocationServices: hands out the location clients,
// which work over Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;

import java.util.Map;
import java.util.WeakHashMap;

public class LocationServices {
    // Geofences belong to the app, so all callers of one app share one geofencing client.
    private static final Map<Context, GeofencingClient> sGeofencingClients = new WeakHashMap<>();

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static synchronized GeofencingClient getGeofencingClient(Context context) {
        Context app = context.getApplicationContext();
        GeofencingClient client = sGeofencingClients.get(app);
        if (client == null) {
            client = new GeofencingClient();
            sGeofencingClients.put(app, client);
        }
        return client;
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient(context);
    }
}
