// Stand-in for Google Places' Places (part of the Play services host, not served).
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {
    private static String apiKey;

    public static void initialize(Context context, String apiKey) {
        Places.apiKey = apiKey;
    }

    public static boolean isInitialized() {
        return apiKey != null;
    }

    /**
     * Gives a client even before initialize, unlike Places, which throws IllegalStateException
     * then.
     */
    public static PlacesClient createClient(Context context) {
        return new PlacesClient();
    }
}
