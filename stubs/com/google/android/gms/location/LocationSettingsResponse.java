// Stand-in for Play services' LocationSettingsResponse: the result of a
// successful SettingsClient.checkLocationSettings.
package com.google.android.gms.location;

public class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
