package com.pelmelix.utility;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import analytics.AnalyticsTracker;
import com.pelmelix.signaltracker.activity.HomeActivity;
import location.BackgroundLocationDialog;

/**
 * Worker that, on Android 10 or later without background location, logs a check event and, unless
 * the user turned the prompt off, posts a notification whose text comes from the work's input data.
 */
public class BackgroundPermissionWorkManager extends Worker {
    public Context context;
    public SharedPreferences sharedPreferences;
    public AnalyticsTracker analyticsTracker;

    public BackgroundPermissionWorkManager(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        analyticsTracker = AnalyticsTracker.getInstance(context);
        // Keeps the application context rather than the one passed in.
        this.context = getApplicationContext();
    }


    @NonNull
    @Override
    public Worker.Result doWork() {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Title and message come from the input data that the Application puts into the work.
        String title     = getInputData().getString("background_notification_title");
        String msg       = getInputData().getString("background_notification_msg");
        getInputData().getString("background_notification_channel_title");
        getInputData().getString("background_notification_description");

        // Cleared before any check, so the pending flag is reset even when no notification is
        // sent.
        sharedPreferences.edit().putBoolean("background_notification_work_pending", false).apply();

        // if OS >= 29 and permission not provided, notify user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Logged before the opt-out check, so this count includes runs that
            // SHOW_BACKGROUND_LOCATION then suppresses.
            analyticsTracker.logEvent("reask_notification_check", null);

            if (sharedPreferences.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {

                // Read at run time, so the tap target is whatever BackgroundLocationDialog last
                // stored; in a new process nothing is stored, so the Application's target is built.
                Intent intent = BackgroundLocationDialog.notificationIntent;
                if (intent == null) {
                    intent = new Intent(context, HomeActivity.class);
                }

                // Same channel ID as PermissionsWorkManager uses, so both share one channel and
                // the name set by whichever runs last is the one shown.
                String CHANNEL_ID = "Permissions";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    CharSequence name = "Update Background Location Permission";
                    String description = "Update Permission Preferences";
                    int importance = NotificationManager.IMPORTANCE_DEFAULT;
                    NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                    channel.setDescription(description);
                    // Register the channel with the system; you can't change the importance
                    // or other notification behaviors after this
                    NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                    notificationManager.createNotificationChannel(channel);
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                builder.setSmallIcon(2131230830);
                builder.setContentTitle(title);
                builder.setContentText(msg);
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

                // Set the intent that will fire when the user taps the notification
                builder.setContentIntent(pendingIntent);

                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(msg);
                builder.setStyle(bigTextStyle);

                builder.setAutoCancel(true);

                // Logged before notify, so it counts notifications attempted rather than
                // delivered.
                analyticsTracker.logEvent("reask_notification_sent", null);

                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                // notificationId is a unique int for each notification that you must define
                int notificationId = 1;
                // A fixed ID means a later run replaces this notification instead of adding a
                // second one.
                notificationManager.notify(notificationId, builder.build());

                sharedPreferences.edit().putBoolean("showTarget29Notification", false).apply();
            }
        }
        // Returns success on every path, so WorkManager never retries this work.
        return Worker.Result.success();
    }
}
