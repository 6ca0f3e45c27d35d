/*
 * Reports a failed location client connection to the log and does nothing more.
 */
package com.pelmelix.jallenex.maps.utils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Without the location client the map keeps working from LocationManager fixes, so a failed
 * connection is only logged.
 */
public class ConnectionFailedHandler implements GoogleApiClient.OnConnectionFailedListener {
    public final MapViewUtility mapUtility;

    public ConnectionFailedHandler(MapViewUtility mapUtility) {
        this.mapUtility = mapUtility;
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Only the error code is logged. No retry or resolution is started, and mapUtility is left
        // untouched.
        android.util.Log.w("MapViewUtility", "location client failed: " + result.getErrorCode());
    }
}
