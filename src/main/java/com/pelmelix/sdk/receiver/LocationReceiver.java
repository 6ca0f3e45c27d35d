/*
 * Routes location broadcasts on behalf of a wrapping BroadcastReceiver. Boot, app-update and start
 * requests begin location updates and register that receiver once for screen on/off and Wi-Fi
 * network state changes. A stop request posts a StopLocationTask and unregisters the receiver.
 * Collect and update requests post a CollectLocationTask to the LocationHelper handler. The static
 * locationReceiver field records whether the registration is in place, and every instance shares
 * it.
 */
package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.location.Location;

import com.pelmelix.sdk.utility.M2SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import monitor.service.CollectLocationTask;
import monitor.service.LocationHelper;
import monitor.service.StopLocationTask;

/**
 * This class handles the location collection broadcasts for a receiver.  It starts and stops
 * the collection, registers the receiver for the screen going on/off and posts location
 * collection tasks.
 */

public class LocationReceiver {
    private static final M2SdkLogger logger = M2SdkLogger.getLogger();

    private static String tag = "b";

    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);

    /**
     * Non-null only after a successful registration in startCollection; null after a failed
     * registration or a stop.
     */
    private static BroadcastReceiver locationReceiver = null;

    private BroadcastReceiver receiver = null;

    /**
     * The given receiver is the one startCollection registers for screen and Wi-Fi broadcasts.
     */
    public LocationReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * The action must be set; each action matches at most one of the branches below.
     */
    public void handleIntent(Context context, Intent intent) {
        logger.v(tag, "handleOnReceive");

        logger.v(tag, " handle " + intent.getAction());
        // Check if collection status and receivers should be started
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)
                || intent.getAction().equals("com.pelmelix.sdk.location.action.START_COLLECTION")) {
            startCollection(context);
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                logger.i(tag, "Boot Completed", "A boot completion has been detected and the collection process started.");
            }
            if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                logger.i(tag, "Package Replaced", "An app update has been detected and the collection process started.");
            }
        }

        // Stop the collection when requested
        if (intent.getAction().equals("com.pelmelix.sdk.location.action.STOP_COLLECTION")) {
            stopCollection(context);
        }

        if (intent.getAction().equals("com.pelmelix.sdk.location.action.COLLECT_LOCATION")) {
            Context applicationContext = context.getApplicationContext();
            // A direct collect request carries no fix, so null stands in for the location.
            LocationHelper.getHandler().post(new CollectLocationTask(applicationContext, null));
        }

        if (intent.getAction().equals("com.pelmelix.sdk.location.action.LOCATION_UPDATE") && intent.hasExtra("location")) {
            // The extra may hold null; the task is posted with null in that case.
            Location location = (Location) intent.getExtras().get("location");
            if (location != null) {
                logger.v(tag, "Location Update = " + dateFormat.format(location.getTime()) + ", " + location.getProvider() + ", " + location.getLatitude()
                        + ", " + location.getLongitude() + ", " + location.getAccuracy());
            }
            Context applicationContext = context.getApplicationContext();
            LocationHelper.getHandler().post(new CollectLocationTask(applicationContext, location));
        }
    }

    private void startCollection(Context context) {
        logger.d(tag, "handlerStartCollection");

        // Runs on every start; only the registration below is guarded against repeats.
        LocationHelper.startLocationUpdates(context);

        // Make sure the screen state receivbers are registered.
        if (locationReceiver == null) {
            try {
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                // Wi-Fi changes reach the receiver only through a registration made at run time.
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

                // Assigned before registering so that the catch can reset it, letting the next
                // start retry.
                locationReceiver = receiver;
                context.getApplicationContext().registerReceiver(locationReceiver, filter);
            } catch (Exception e) {
                logger.w(tag, "Error registering location receiver - " + e.getMessage());
                locationReceiver = null;
            }
        }
    }

    private void stopCollection(Context context) {

        Context applicationContext = context.getApplicationContext();
        // The stop task runs later on the handler, while the unregister below happens at once.
        LocationHelper.getHandler().post(new StopLocationTask(applicationContext));

        // Stop the screen state receivers if they exist.
        try {
            // Android throws IllegalArgumentException for a receiver that is not registered, for
            // example a stop with no earlier start; that case is ignored.
            context.getApplicationContext().unregisterReceiver(locationReceiver);
        } catch (IllegalArgumentException e) {
        }
        // Cleared so that the next start registers again.
        locationReceiver = null;

    }
}
