/*
 * Fans each fused-provider fix out to two consumers.
 */
package com.pelmelix.jallenex.maps.utils;

import android.location.Location;

import com.google.android.gms.location.LocationListener;

/**
 * Passes fused location fixes to the map utility and to the map's my-location layer.
 */
public class LocationListenerAdapter implements LocationListener {
    public final MapViewUtility mapUtility;

    public LocationListenerAdapter(MapViewUtility mapUtility) {
        this.mapUtility = mapUtility;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The utility sees the fix first. The my-location layer gets it only while the map has
        // activated the source and its listener is set.
        mapUtility.onLocationChanged(location);
        if (mapUtility.locationChangedListener != null) {
            mapUtility.locationChangedListener.onLocationChanged(location);
        }
    }
}
