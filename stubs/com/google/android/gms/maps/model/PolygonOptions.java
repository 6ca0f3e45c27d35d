// Stand-in for Google Play services' maps model (not served here): how a polygon looks.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Points arrive only through addAll; Play services' PolygonOptions also has add, addHole, geodesic
 * and zIndex.
 */
public final class PolygonOptions {
    public final List<LatLng> points = new ArrayList<>();
    public int strokeColor = 0xff000000;
    public float strokeWidth = 10f;
    public int fillColor = 0;

    public PolygonOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) {
            this.points.add(point);
        }
        return this;
    }

    public PolygonOptions strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public PolygonOptions strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public PolygonOptions fillColor(int color) {
        fillColor = color;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
