/*
 * Implements the map's location source by storing the map's listener in the utility, where
 * LocationListenerAdapter reads it.
 */
package com.pelmelix.jallenex.maps.utils;

import com.google.android.gms.maps.LocationSource;

/**
 * Feeds the map's my-location layer through the utility's locationChangedListener.
 */
public class MapLocationSource implements LocationSource {
    public final MapViewUtility mapUtility;

    public MapLocationSource(MapViewUtility mapUtility) {
        this.mapUtility = mapUtility;
    }

    @Override
    public void activate(OnLocationChangedListener listener) {
        mapUtility.locationChangedListener = listener;
        // The last fix is replayed at once, so the my-location dot appears without waiting for the
        // next update.
        if (mapUtility.lastLocation != null) {
            listener.onLocationChanged(mapUtility.lastLocation);
        }
    }

    @Override
    public void deactivate() {
        // Clearing the listener stops LocationListenerAdapter from forwarding fixes to the map.
        mapUtility.locationChangedListener = null;
    }
}
