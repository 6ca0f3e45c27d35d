// Stand-in for Google Play services' maps (not served here): makes camera moves, with Web Mercator
// maths for fitting a box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    /** Centres the box and picks the largest zoom at which it fits in width x height less padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(GoogleMap map) {
                double west = Projection.x(bounds.southwest.longitude);
                double east = Projection.x(bounds.northeast.longitude);
                if (east < west) {
                    east += 1;
                }
                double north = Projection.y(bounds.northeast.latitude);
                double south = Projection.y(bounds.southwest.latitude);
                double tile = 256 * map.density;
                double zoomX = Math.log(Math.max(1, width - 2 * padding) / (tile * Math.max(east - west, 1e-9))) / Math.log(2);
                double zoomY = Math.log(Math.max(1, height - 2 * padding) / (tile * Math.max(south - north, 1e-9))) / Math.log(2);
                LatLng center = new LatLng(Projection.latitude((north + south) / 2), Projection.longitude((west + east) / 2));
                return new CameraPosition(center, (float) Math.min(zoomX, zoomY));
            }
        };
    }
}
