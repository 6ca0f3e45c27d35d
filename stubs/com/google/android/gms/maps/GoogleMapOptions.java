// Stand-in for Google Play services' maps (not served here): options of a new map view.
package com.google.android.gms.maps;

/**
 * Carries no settings, unlike the real class.
 */
public final class GoogleMapOptions {
}
