/*
 * Both PendingIntents come from LocationHelper.receiverIntent with request code 2. stopCollection
 * must build them with that same code and action, or cancel and removeUpdates would not match what
 * startCollection registered.
 */
package monitor.service;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelmelix.sdk.utility.M2SdkLogger;

/**
 * Signal collection beside the phone state listeners: an alarm asks for a COLLECT_SIGNAL_STRENGTH
 * pass every 5 minutes, and passive location fixes arrive as network LOCATION_UPDATE broadcasts.
 */
public class SignalStrengthCollector {
    public static final String ACTION_COLLECT_SIGNAL_STRENGTH = "com.pelmelix.m2appinsight.sdk.network.action.COLLECT_SIGNAL_STRENGTH";
    public static final String ACTION_LOCATION_UPDATE = "com.pelmelix.m2appinsight.sdk.network.action.LOCATION_UPDATE";
    /**
     * 5 × 60 × 1000 = 300,000 ms; the first alarm comes one interval after start.
     */
    private static final long COLLECT_INTERVAL = 5 * 60 * 1000;
    private static final M2SdkLogger logger = M2SdkLogger.getLogger();
    private static HandlerThread handlerThread;
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("SignalStrengthCollector");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    public static void startCollection(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC alarms do not wake the device, and inexact repeating lets the system batch them, so
        // a collection may come late.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + COLLECT_INTERVAL,
                COLLECT_INTERVAL, LocationHelper.receiverIntent(context, 2, ACTION_COLLECT_SIGNAL_STRENGTH));
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            // The passive provider with 0 ms and 0 m hands over every fix that other requests
            // obtain, without starting a location request of its own.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                    LocationHelper.receiverIntent(context, 2, ACTION_LOCATION_UPDATE));
        } catch (SecurityException | IllegalArgumentException e) {
            logger.w("SignalStrengthCollector", "No passive location updates - " + e.getMessage());
        }
    }

    public static void stopCollection(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(LocationHelper.receiverIntent(context, 2, ACTION_COLLECT_SIGNAL_STRENGTH));
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(LocationHelper.receiverIntent(context, 2, ACTION_LOCATION_UPDATE));
    }
}
