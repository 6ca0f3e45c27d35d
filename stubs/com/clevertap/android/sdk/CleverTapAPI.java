// Stand-in for CleverTap's CleverTapAPI (analytics and push service, not served): the called members only.
package com.clevertap.android.sdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.Map;

public class CleverTapAPI {
    private static CleverTapAPI defaultInstance;

    public final Context context;
    public boolean deviceNetworkInfoReporting;
    public String fcmToken;

    private CleverTapAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CleverTapAPI getDefaultInstance(Context context) {
        if (defaultInstance == null) {
            defaultInstance = new CleverTapAPI(context);
        }
        return defaultInstance;
    }

    public void pushEvent(String eventName) {
        pushEvent(eventName, null);
    }

    public void pushEvent(String eventName, Map<String, Object> eventActions) {
        // Only logs here. CleverTap's pushEvent queues the event and sends it to its servers.
        Log.d("CleverTap", "event " + eventName + (eventActions == null ? "" : " " + eventActions));
    }

    public void enableDeviceNetworkInfoReporting(boolean value) {
        deviceNetworkInfoReporting = value;
    }

    public void pushFcmRegistrationId(String fcmId, boolean register) {
        // Only stored in this stub. CleverTap's sends the token to its servers, or unregisters it.
        fcmToken = register ? fcmId : null;
    }

    public static void createNotificationChannel(Context context, String channelId, CharSequence channelName,
                                                 String channelDescription, int importance, boolean showBadge) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDescription);
            channel.setShowBadge(showBadge);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /** Shows a push payload: "nt" is its title, "nm" its message. */
    public static void createNotification(Context context, Bundle extras) {
        String channelId = "clevertap_channel_id";
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(channelId) == null) {
            manager.createNotificationChannel(new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.stat_notify_chat)
                .setContentTitle(extras.getString("nt"))
                .setContentText(extras.getString("nm"))
                .setAutoCancel(true);
        manager.notify(extras.getString("wzrk_pn", "").hashCode(), builder.build());
    }
}
