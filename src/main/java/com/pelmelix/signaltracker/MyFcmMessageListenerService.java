/*
 * Handles Firebase Cloud Messaging callbacks. A data payload is copied into a Bundle. If the
 * Bundle has the "wzrk_pn" key, it goes to CleverTap to build a notification; otherwise a
 * MyFirebaseWorker job is queued through WorkManager. A notification payload's body is shown as a
 * local notification that opens HomeActivity. A message can carry both payloads and then takes
 * both paths. New tokens go to sendRegistrationToServer.
 */
package com.pelmelix.signaltracker;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmelix.signaltracker.activity.HomeActivity;
import com.pelmelix.signaltracker.util.MyFirebaseWorker;

import androidx.core.app.NotificationCompat;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Map;

public class MyFcmMessageListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    /**
     * The same id names both the builder's channel and the channel created on Android O and later,
     * so the two must match.
     */
    private static final String CHANNEL_ID = "firebase_channel";
    /**
     * A fixed id means each new notification from this service replaces the previous one.
     */
    private static final int NOTIFICATION_ID = 123456789;


    public MyFcmMessageListenerService() {
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }


    private void sendRegistrationToServer(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        // Any Throwable from routing or from displaying the notification is logged and swallowed,
        // so no failure leaves this callback.
        try {
            if (remoteMessage.getData().size() > 0) {
                // Each data entry becomes a string extra, because CleverTap receives the payload
                // as a Bundle.
                Bundle extras = new Bundle();
                for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                    extras.putString(entry.getKey(), entry.getValue());
                }

                // The presence of this key alone decides between CleverTap rendering and the
                // background worker.
                boolean clevertapMsg = extras.containsKey("wzrk_pn");

                if (clevertapMsg) {
                    CleverTapAPI.createNotification(getApplicationContext(), extras);
                } else {
                    scheduleJob();
                }

            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                String body = remoteMessage.getNotification().getBody();
                // The body becomes the content text under a fixed default title taken from
                // resources.
                sendNotification(remoteMessage.getNotification().getBody());
            }
        } catch (Throwable t) {
            Log.e(TAG, "Could not handle the message", t);
        }
    }

    private void handleNow() {
    }

    /**
     * Queues MyFirebaseWorker as a single work request.
     */
    private void scheduleJob() {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(MyFirebaseWorker.class).build();
        WorkManager.getInstance(this).enqueue(work);
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, HomeActivity.class);
        // If HomeActivity is already in the task, the activities above it are cleared instead of a
        // new copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this pending intent be sent only once, and request code 0 is reused
        // for every notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        notificationBuilder.setSmallIcon(R.drawable.notif_icon);
        notificationBuilder.setContentTitle(getString(R.string.firebase_notification_default_title));
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating one with an existing id again leaves the
        // registered channel in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.firebase_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
}
