// Stand-in for Google Play services' maps model (not served here): a polygon on the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon extends MapObject {
    public final PolygonOptions options;

    public Polygon(PolygonOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }
}
