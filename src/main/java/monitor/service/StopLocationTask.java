/*
 * Wraps LocationHelper.stopLocationUpdates as a Runnable, so the stop can be posted to a handler
 * thread.
 */
package monitor.service;

import android.content.Context;


/**
 * Stops the location updates and the location collection alarm.
 */
public class StopLocationTask implements Runnable {
    private final Context context;

    public StopLocationTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        LocationHelper.stopLocationUpdates(context);
    }
}
