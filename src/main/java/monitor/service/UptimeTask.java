/*
 * A Runnable wrapper: each run fetches the MonitoringStats instance for its context and records
 * the up time once.
 */
package monitor.service;

import android.content.Context;

import com.pelmelix.sdk.utility.MonitoringStats;

/**
 * Records the device up time; run by the 15-minute uptime alarm.
 */
public class UptimeTask implements Runnable {
    private final Context context;

    public UptimeTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MonitoringStats.getInstance(context).recordUptime();
    }
}
