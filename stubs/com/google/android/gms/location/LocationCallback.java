// Stand-in for Play services' LocationCallback: callers override onLocationResult
// to get the updates FusedLocationProviderClient delivers.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
