/*
 * Callbacks for a count of collected data items and for the moment they are saved.
 */
package com.pelmelix.sdk.interfaces.listener;

public interface DataCollectionListener extends Listener {
    void onDataCollected(int count);

    void onDataSaved();
}
