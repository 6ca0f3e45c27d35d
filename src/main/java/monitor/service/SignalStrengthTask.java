/*
 * Reads the mobile signal once and hands it to the network controller under its default
 * subscription id. If the read yields null or there is no controller instance, the run saves
 * nothing.
 */
package monitor.service;

import android.content.Context;

import app.context.NetworkMonitoringController;

import com.pelmelix.sdk.network.NetworkUtils;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

/**
 * Stores one signal record read from the registered cell, with the last known location.
 */
public class SignalStrengthTask implements Runnable {
    private final Context context;

    public SignalStrengthTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MobileNetworkSignalInfo info = NetworkUtils.getMobileNetworkSignalInfo(context);
        NetworkMonitoringController controller = NetworkMonitoringController.getInstance(context);
        if (info != null && controller != null) {
            controller.saveMNSIRecord(controller.getDefaultSubscriptionId(), info, null, true);
        }
    }
}
