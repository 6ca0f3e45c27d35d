// Stand-in for Google Play services' maps model (not served here): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker extends MapObject {
    public final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }
}
