package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Locale;

import monitor.service.LocationSignalTask;
import monitor.service.SignalStrengthCollector;
import monitor.service.SignalStrengthTask;

/**
 * This class handles the network collection broadcasts for a receiver.  It starts and stops
 * the signal strength collection and posts signal strength collection tasks.
 *
 */

public class SignalStrengthReceiver {

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);

    public SignalStrengthReceiver(BroadcastReceiver receiver) {

    }

    /**
     * Uses its own action prefix, separate from the location actions. Boot and package-replaced
     * broadcasts also start this collection.
     */
    public void handleSignalIntent(Context context, Intent intent) {

        // Start the signal strength collection on boot, on an app update or on request.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)
                || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.START_COLLECTION")) {
            startCollection(context);
        }

        // Stop the collection when requested
        if (intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.STOP_COLLECTION")) {
            stopCollection(context);
        }

        if (intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH")) {
            Context applicationContext = context.getApplicationContext();
            // Posted to the collector's handler so the broadcast call returns before collection
            // runs.
            SignalStrengthCollector.getHandler().post(new SignalStrengthTask(applicationContext));
        }

        if (intent.getAction().equals("com.pelmelix.m2appinsight.sdk.network.action.LOCATION_UPDATE") && intent.hasExtra("location")) {
            // The extra may hold null. The task is posted either way and receives whatever
            // location was found.
            Location location = (Location) intent.getExtras().get("location");
            Context applicationContext = context.getApplicationContext();
            SignalStrengthCollector.getHandler().post(new LocationSignalTask(applicationContext, location));
        }
    }

    private void startCollection(Context context) {
        // Unlike the location receiver's stop, start and stop here call the collector directly on
        // the broadcast thread.
        SignalStrengthCollector.startCollection(context);

    }

    private void stopCollection(Context context) {
        SignalStrengthCollector.stopCollection(context);

    }
}
