// Stand-in for Google Play services' maps model (not served here): how a marker looks.
package com.google.android.gms.maps.model;

/**
 * Keeps only these six settings; Play services' MarkerOptions also has rotation, draggable,
 * visible and zIndex, among others.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    public float anchorU = 0.5f;
    public float anchorV = 1f;
    float alpha = 1f;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }
}
