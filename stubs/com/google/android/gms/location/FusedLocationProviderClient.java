// Stand-in for Google Play services' fused location client (not served here): hands each request
// on to the platform LocationManager's GPS and network providers (which Robolectric feeds) and
// passes their fixes to the callback.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, android.location.LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        android.location.LocationListener listener = (Location location) ->
                callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        listeners.put(callback, listener);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                // Priority and interval are ignored, and fastestInterval alone sets the rate,
                // whereas the library aims for the interval and follows the priority.
                locationManager.requestLocationUpdates(provider, request.fastestInterval, request.smallestDisplacement,
                        listener, looper != null ? looper : Looper.myLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission or no such provider: nothing to hear from it.
            }
        }
    }

    public void removeLocationUpdates(LocationCallback callback) {
        android.location.LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
