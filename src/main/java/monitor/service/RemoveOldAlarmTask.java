/*
 * Every alarm is cancelled first and set again only when the user has not opted out. The
 * transmission alarm is set up in both cases, after the cancel.
 */
package monitor.service;

import android.content.Context;

import app.context.SdkController;

import com.pelmelix.sdk.utility.MonitoringStats;

/**
 * After an app update, replaces the alarms that the previous version set.
 */
public class RemoveOldAlarmTask implements Runnable {
    private final Context context;

    public RemoveOldAlarmTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MonitoringStats stats = MonitoringStats.getInstance(context);
        stats.incrementStat(MonitoringStats.MonitoringStatKey.RECEIVER_ON_RECEIVE_PACKAGE_CHANGED);
        stats.cancelAlarms();
        if (!SdkController.isOptedOut()) {
            stats.resetAlarms();
        }
        SdkController.getInstance(context).setupTransmissionAlarm(true);
    }
}
