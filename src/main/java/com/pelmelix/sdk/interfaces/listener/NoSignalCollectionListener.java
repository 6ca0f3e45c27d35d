/*
 * Receives the records made when no network signal was found.
 */
package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

public interface NoSignalCollectionListener extends Listener {
    void onNoSignalCollected(NoNetworkSignalInfo info);
}
