/*
 * Receives battery level, plug state and charging status changes as separate calls.
 */
package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.DeviceBatteryInfo;

/**
 * Hears battery changes; BatteryChangeNotifier calls one method per changed part.
 */
public interface DeviceBatteryListener extends Listener {
    void onBatteryLevelChanged(DeviceBatteryInfo info);

    void onPluggedStateChanged(DeviceBatteryInfo info);

    void onBatteryStatusChanged(DeviceBatteryInfo info);
}
