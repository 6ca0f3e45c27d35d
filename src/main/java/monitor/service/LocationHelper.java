/*
 * One broadcast PendingIntent is registered with both the GPS and network providers, and a second
 * one with a repeating alarm, both aimed at M2SdkReceiver. stopLocationUpdates rebuilds the same
 * two PendingIntents so the system matches and removes what startLocationUpdates registered.
 * getHandler gives this helper a lazily started worker thread of its own, separate from the other
 * helpers' threads.
 */
package monitor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.pelmelix.sdk.receiver.M2SdkReceiver;
import com.pelmelix.sdk.utility.M2SdkLogger;

/**
 * Location collection: GPS and network fixes are delivered to M2SdkReceiver as LOCATION_UPDATE
 * broadcasts, and an alarm asks for a COLLECT_LOCATION pass every 15 minutes.
 */
public class LocationHelper {
    public static final String ACTION_LOCATION_UPDATE = "com.pelmelix.sdk.location.action.LOCATION_UPDATE";
    public static final String ACTION_COLLECT_LOCATION = "com.pelmelix.sdk.location.action.COLLECT_LOCATION";
    /**
     * At most one fix per minute per provider (60,000 ms); the minimum distance is passed as 0
     * below.
     */
    private static final long MIN_UPDATE_TIME = 60 * 1000;
    /**
     * 15 × 60 × 1000 = 900,000 ms, used both as the first delay and as the repeat period.
     */
    private static final long COLLECT_INTERVAL = 15 * 60 * 1000;
    private static final M2SdkLogger logger = M2SdkLogger.getLogger();
    private static HandlerThread handlerThread;
    private static Handler handler;

    public static synchronized Handler getHandler() {
        if (handlerThread == null || !handlerThread.isAlive()) {
            handlerThread = new HandlerThread("LocationHelper");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        return handler;
    }

    /**
     * Shared with SignalStrengthCollector, which passes request code 2. FLAG_UPDATE_CURRENT reuses
     * a matching PendingIntent (same action, component and request code), so start and stop get
     * equal objects.
     */
    static PendingIntent receiverIntent(Context context, int requestCode, String action) {
        Intent intent = new Intent(context, M2SdkReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void startLocationUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        PendingIntent updates = receiverIntent(context, 1, ACTION_LOCATION_UPDATE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            // Each provider is tried on its own: a missing permission or an absent provider is
            // logged, and the other provider still registers.
            try {
                locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME, 0, updates);
            } catch (SecurityException | IllegalArgumentException e) {
                logger.w("LocationHelper", "No location updates from " + provider + " - " + e.getMessage());
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, and inexact repeating lets the system shift deliveries;
        // the first one comes one interval after now.
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + COLLECT_INTERVAL,
                COLLECT_INTERVAL, receiverIntent(context, 1, ACTION_COLLECT_LOCATION));
    }

    public static void stopLocationUpdates(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(receiverIntent(context, 1, ACTION_LOCATION_UPDATE));
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(receiverIntent(context, 1, ACTION_COLLECT_LOCATION));
    }
}
