/*
 * Hears each collected location and how many locations were saved.
 */
package com.pelmelix.sdk.interfaces.listener;

import android.location.Location;

public interface LocationCollectionListener extends Listener {
    void onLocationCollected(Location location);

    void onLocationsSaved(int count);
}
