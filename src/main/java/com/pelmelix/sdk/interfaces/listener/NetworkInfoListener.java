/*
 * Receives each change in mobile signal strength.
 */
package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

public interface NetworkInfoListener extends Listener {
    void signalStrengthChanged(MobileNetworkSignalInfo info);
}
