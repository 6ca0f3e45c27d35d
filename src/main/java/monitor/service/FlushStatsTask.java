/*
 * Runnable wrapper: each run fetches the MonitoringStats instance for its context and calls
 * submitStoredReports, with no exception handling of its own.
 */
package monitor.service;

import android.content.Context;

import com.pelmelix.sdk.utility.MonitoringStats;

/**
 * Submits the stored monitoring stats reports; run by the stats alarm.
 */
public class FlushStatsTask implements Runnable {
    private final Context context;

    public FlushStatsTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        MonitoringStats.getInstance(context).submitStoredReports();
    }
}
