/*
 * Runs after boot: counts the boot in the monitoring stats, resets alarms unless the user opted
 * out, then sets up the transmission alarm.
 */
package monitor.service;

import android.content.Context;

import app.context.SdkController;

import com.pelmelix.sdk.utility.MonitoringStats;

/**
 * Sets again the alarms that a reboot cleared.
 */
public class BootCompletedTask implements Runnable {
    private final Context context;

    public BootCompletedTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MonitoringStats stats = MonitoringStats.getInstance(context);
        stats.incrementStat(MonitoringStats.MonitoringStatKey.RECEIVER_ON_RECEIVE_BOOT_COMPLETE);
        if (!SdkController.isOptedOut()) {
            stats.resetAlarms();
        }
        // Runs whether or not the user opted out, unlike resetAlarms above.
        SdkController.getInstance(context).setupTransmissionAlarm(true);
    }
}
