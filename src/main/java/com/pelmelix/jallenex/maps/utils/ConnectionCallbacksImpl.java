/*
 * Bridges the location client's connect event to the map utility's location listener, giving it a
 * fix before any live update arrives.
 */
package com.pelmelix.jallenex.maps.utils;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;

import theme.ThemeContext;

/**
 * Once the location client connects, the best last known fix is handed to the location listener.
 */
public class ConnectionCallbacksImpl implements GoogleApiClient.ConnectionCallbacks {
    public final MapViewUtility mapUtility;
    public final ThemeContext context;

    public ConnectionCallbacksImpl(MapViewUtility mapUtility, ThemeContext context) {
        this.mapUtility = mapUtility;
        this.context = context;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Location location = mapUtility.getBestLastLocation(context);
        // With no known fix or no listener yet, nothing is sent on this connection.
        if (location != null && mapUtility.locationListener != null) {
            mapUtility.locationListener.onLocationChanged(location);
        }
    }

    /**
     * A suspension needs no action here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }
}
