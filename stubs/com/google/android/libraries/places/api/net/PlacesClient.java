// Stand-in for Google Places' PlacesClient (part of the Play services host, not served): no member is called.
package com.google.android.libraries.places.api.net;

public class PlacesClient {
}
