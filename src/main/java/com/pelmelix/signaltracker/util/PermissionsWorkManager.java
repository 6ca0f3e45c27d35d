/*
 * On Android 10 or later, when background location is not granted and the SHOW_BACKGROUND_LOCATION
 * preference is true or unset, posts a notification that opens HomeActivity when tapped. doWork
 * loads the default shared preferences, creates the Permissions channel on Android 8 or later,
 * builds and posts the notification, then stores showTarget29Notification as false. The worker
 * reports success whether or not a notification is posted.
 */
package com.pelmelix.signaltracker.util;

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

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.HomeActivity;

public class PermissionsWorkManager extends Worker {
    /**
     * Holds the application context set in the constructor; doWork uses it for the permission
     * check, string resources and system services.
     */
    public Context context;

    /**
     * Assigned at the start of each doWork run and null before the first one.
     */
    public SharedPreferences sharedPreferences;

    public PermissionsWorkManager(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
        // Get the instance of the FirebaseAnalytics class
        FirebaseAnalytics.getInstance(context);
        this.context = getApplicationContext();
    }

    @NonNull
    @Override
    public Worker.Result doWork() {

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // if OS >= 29, permission not provided and the prompt is still enabled, notify user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED
                && sharedPreferences.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {

            // The same ID names the channel and is passed to the builder, so on Android 8 or later
            // the notification posts to the channel created below.
            String CHANNEL_ID = "Permissions";
            // Create an explicit intent for an Activity in your app
            Intent intent = new Intent(context, HomeActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            // Channels exist only from API 26; on older versions the builder's channel ID has no
            // effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "name";
                String description = "description";
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                // Creating a channel whose ID already exists is allowed on every run and does not
                // change the importance the user already has.
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.notif_icon);
            builder.setContentTitle(context.getString(R.string.permissions_notification_title));
            builder.setContentText(context.getString(R.string.permissions_notification_text));
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

            // Set the intent that will fire when the user taps the notification
            builder.setContentIntent(pendingIntent);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(context.getString(R.string.permissions_notification_text));
            builder.setStyle(bigTextStyle);

            // Auto-cancel removes the notification once the user taps it.
            builder.setAutoCancel(true);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

            // notificationId is a unique int for each notification that you must define
            int notificationId = 1;
            // Because the ID is fixed at 1, a later run replaces the shown notification instead of
            // stacking a second one.
            notificationManager.notify(notificationId, builder.build());

            // apply() writes this flag asynchronously; nothing in this worker reads it back.
            sharedPreferences.edit().putBoolean("showTarget29Notification", false).apply();

        }

        // Success is returned on every path, so WorkManager never retries this work.
        return Worker.Result.success();
    }
}
