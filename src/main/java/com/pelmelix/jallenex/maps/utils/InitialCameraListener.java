/*
 * Centres the map once, after layout, on the best last known fix. The layout listener only
 * schedules the move on mainHandler. The delayed runnable reads the utility's state when it fires,
 * not when it was scheduled.
 */
package com.pelmelix.jallenex.maps.utils;

import android.location.Location;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

/**
 * On the map view's next layout, waits delayMillis, then moves the camera to the best last known
 * location at the given zoom; removes itself.
 */
public class InitialCameraListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MapViewUtility mapUtility;
    public final float zoom;
    public final long delayMillis;

    public InitialCameraListener(MapViewUtility mapUtility, float zoom, long delayMillis) {
        this.mapUtility = mapUtility;
        this.zoom = zoom;
        this.delayMillis = delayMillis;
    }

    @Override
    public void onGlobalLayout() {
        // Removed before anything else so that later layout passes do not schedule more camera
        // moves.
        mapUtility.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        mapUtility.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The utility's context or map may have been cleared during the delay, so both are
                // checked again when the runnable fires.
                if (mapUtility.context == null || mapUtility.googleMap == null) {
                    return;
                }
                Location location = mapUtility.getBestLastLocation(mapUtility.context);
                // Without any known fix the camera stays where it is.
                if (location != null) {
                    mapUtility.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(location.getLatitude(), location.getLongitude()), zoom));
                }
            }
        }, delayMillis);
    }
}
