/*
 * Starts data collection only when all four hold: a controller exists,
 * MonitorService.monitoringEnabled is false, monitoring is automatic, and the user has not opted
 * out.
 */
package monitor.service;

import android.content.Context;

import app.context.SdkController;

/**
 * Restarts collection when it should run but stopped; run by the 10-minute check alarm.
 */
public class CheckRunningTask implements Runnable {
    private final Context context;

    public CheckRunningTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SdkController controller = SdkController.getInstance(context);
        // The null check comes first, so the later calls are never made on a null controller.
        if (controller != null && !MonitorService.monitoringEnabled
                && controller.isMonitoringAutomatic() && !SdkController.isOptedOut()) {
            controller.startDataCollection(context);
        }
    }
}
