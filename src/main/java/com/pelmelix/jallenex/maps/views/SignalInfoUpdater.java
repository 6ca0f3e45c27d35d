/*
 * Runnable that passes one captured MobileNetworkSignalInfo to the static
 * CurrentSignalView.updateSignal for one view, so the update can be queued for later.
 */
package com.pelmelix.jallenex.maps.views;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

public class SignalInfoUpdater implements Runnable {

    public final CurrentSignalView signalView;
    public final MobileNetworkSignalInfo signalInfo;

    public SignalInfoUpdater(CurrentSignalView signalView, MobileNetworkSignalInfo signalInfo) {
        this.signalView = signalView;
        this.signalInfo = signalInfo;
    }

    @Override
    public void run() {
        CurrentSignalView.updateSignal(signalView, signalInfo);
    }
}
