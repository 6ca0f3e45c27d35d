/*
 * Restores the last saved camera once the map view has been laid out.
 */
package com.pelmelix.jallenex.maps.utils;

import android.preference.PreferenceManager;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

/**
 * On the map view's next layout, moves the camera to the position stored as "lat,lng,zoom" in the
 * "camera" preference, then removes itself.
 */
public class SavedCameraListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final MapViewUtility mapUtility;

    public SavedCameraListener(MapViewUtility mapUtility) {
        this.mapUtility = mapUtility;
    }

    @Override
    public void onGlobalLayout() {
        // Removed first so the restore runs only on the first layout pass.
        mapUtility.mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        String camera = PreferenceManager.getDefaultSharedPreferences(mapUtility.context.getApplicationContext()).getString("camera", null);
        // With no saved value or no map, the camera keeps its default position.
        if (camera == null || mapUtility.googleMap == null) {
            return;
        }
        // The value must hold at least three comma-separated numbers. For example, "51.5,-0.12,14"
        // moves to latitude 51.5, longitude -0.12 at zoom 14. Fewer parts, or a part that is not a
        // number, throws.
        String[] parts = camera.split(",");
        mapUtility.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1])), Float.parseFloat(parts[2])));
    }
}
