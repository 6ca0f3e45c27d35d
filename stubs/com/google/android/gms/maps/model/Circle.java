// Stand-in for Google Play services' maps model (not served here): a circle on the map.
package com.google.android.gms.maps.model;

public final class Circle extends MapObject {
    public final CircleOptions options;

    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.center;
    }

    public double getRadius() {
        return options.radius;
    }
}
