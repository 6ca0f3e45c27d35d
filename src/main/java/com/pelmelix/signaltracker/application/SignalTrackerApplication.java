/*
 * Sets up process-wide services at startup and keeps two once-a-day analytics check-ins. onCreate
 * starts localization, the crash handler, M2Sdk (registering this object as its
 * DataCollectionListener), the Parse installation record, SignalMonitor and the permission step
 * order, then calls scheduleAppCheckIn and, on Android 10 and newer, may enqueue a delayed
 * background-location reminder. Each check-in keeps its next due time in default shared
 * preferences: app_check_in through scheduleAppCheckIn plus an alarm to AppCheckInReceiver, and
 * sdk_check_in through onDataSaved, which also caches its time in sdkCheckInTime.
 */
package com.pelmelix.signaltracker.application;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import analytics.AnalyticsTracker;
import com.clevertap.android.sdk.ActivityLifecycleCallback;
import com.lokalise.sdk.Lokalise;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.interfaces.listener.DataCollectionListener;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.HomeActivity;
import com.pelmelix.signaltracker.activity.SendLog;
import com.pelmelix.signaltracker.receiver.AppCheckInReceiver;
import com.pelmelix.utility.BackgroundPermissionWorkManager;
import com.pelmelix.utility.PermissionChecker;
import com.parse.Parse;
import com.parse.ParseInstallation;

import androidx.multidex.MultiDexApplication;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import location.BackgroundLocationDialog;
import permission.ui.PermissionFragment;

import jallenex.SignalMonitor;

public class SignalTrackerApplication extends MultiDexApplication implements DataCollectionListener {

    /**
     * Set in onCreate before the SDK and Parse setup; null until then.
     */
    public static SignalTrackerApplication sInstance;

    /**
     * Created lazily by whichever of onCreate, scheduleAppCheckIn or onDataSaved needs it first.
     */
    public AnalyticsTracker checkInLogger = null;
    public SharedPreferences prefs;

    /* Time after which the next SDK check in event is logged */
    public long sdkCheckInTime = -1;

    /**
     * Logs the app_check_in analytics event when it is due and schedules the
     * AppCheckInReceiver alarm for the next check in.
     */
    public void scheduleAppCheckIn() {
        Calendar calendar = new GregorianCalendar();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key reads as -1, which is always before now, so the first call ever logs the
        // event at once.
        long when = sharedPreferences.getLong("app_check_in_time", -1);
        calendar.setTimeInMillis(when);
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            if (checkInLogger == null) {
                checkInLogger = AnalyticsTracker.getInstance(this);
            }
            checkInLogger.logEvent("app_check_in", null);
            calendar = new GregorianCalendar();
            // A call at 15:40 yields about 01:00 the next day, and seconds and milliseconds keep
            // their current values.
            calendar.set(GregorianCalendar.HOUR_OF_DAY, 1);
            calendar.set(GregorianCalendar.MINUTE, 0);
            calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
            long triggerTime = calendar.getTimeInMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putLong("app_check_in_time", triggerTime);
            editor.apply();
        }

        // calendar now holds either the stored due time, when it is still ahead, or the newly
        // computed 01:00 time; with app_check_in_time at tomorrow 01:00 and a call at 15:40, no
        // event is logged and the alarm is re-armed for that same 01:00.
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AppCheckInReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        try {
            // Cancelling with an equal PendingIntent removes any earlier alarm before the new one
            // is set.
            alarmManager.cancel(pendingIntent);
        } catch (Exception e) {
            e.toString();
        }
        try {
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            e.toString();
        }
    }

    public void initM2Sdk() {
        PermissionChecker permissionChecker = PermissionChecker.getInstance(getApplicationContext());
        String sdkKey = getResources().getString(R.string.m2sdk_key);
        M2Sdk.initialize(permissionChecker.context, sdkKey);
        // Data collection starts only once the stored acceptance flag is true; the flag defaults
        // to false. prefs must already be assigned, which onCreate does before calling this.
        if (prefs.getBoolean("acceptedTosAndPP", false)) {
            M2Sdk.startDataCollection(this);
        }
    }

    @Override
    public void onCreate() {
        // Registers the activity lifecycle callbacks only once per process
        ActivityLifecycleCallback.register(this);
        super.onCreate();
        Lokalise.init(this, this.getString(R.string.lokalise_sdk_token), this.getString(R.string.lokalise_project_id));
        Lokalise.setPreRelease(true);
        Lokalise.updateTranslations();

        // Deletes the ZoomTables.data file once, remembered by the "fixed" flag
        try {
            // Any stored "fixed" value stops the delete, whatever it holds; failures are swallowed
            // so startup goes on.
            final SharedPreferences in = getSharedPreferences("google_bug_154855417", Context.MODE_PRIVATE);
            if (!in.contains("fixed")) {
                File f = new File(getFilesDir(), "ZoomTables.data");
                f.delete();
                in.edit().putBoolean("fixed", true).apply();
            }
        } catch (Exception e) {
        }
        sInstance = this;

        // Must be assigned before initM2Sdk below, which reads it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (checkInLogger == null) {
            checkInLogger = AnalyticsTracker.getInstance(getApplicationContext());
        }

        // Installed before the SDK starts, so the SDK's CrashHandler hands crashes on to this one:
        // it opens SendLog with the stack trace and ends the crashed process.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Intent intent = new Intent(getApplicationContext(), SendLog.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The full stack trace travels to SendLog as the "crashLog" string extra.
                intent.putExtra("crashLog", Log.getStackTraceString(throwable));
                startActivity(intent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });

        initM2Sdk();

        // Registers this instance as the SDK listener, which is how onDataSaved gets called.
        M2Sdk.registerListener(sInstance);

        //Initialize Parse SDK
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId("YOUR_PARSE_APP_ID")
                .server(System.getProperty("parse.server", "https://api.example/parse/"))
                .build());

        ParseInstallation installation = null;

        try {
            // Any failure leaves installation null, and the whole Parse update below is skipped.
            installation = ParseInstallation.getCurrentInstallation();
        } catch (Exception e) {
        }

        if (installation != null) {
            installation.put("SDK_INT", Build.VERSION.SDK_INT);
            installation.put("lastStartedAt", new Date());
            String guid = installation.getString("UUID");
            // Stays empty when the installation already has a UUID or the DeviceInfo lookup
            // throws, so no UUID is written in those cases.
            String deviceGuid = "";
            if (guid == null || guid.equalsIgnoreCase("")) {
                try {
                    DeviceInfo deviceInfo = new DeviceInfo();
                    deviceInfo.load(this);
                    // Only when nothing is stored after load does update produce a GUID.
                    if (deviceInfo.getDeviceGuid() == null) {
                        deviceInfo.update(this);
                    }
                    deviceGuid = deviceInfo.getDeviceGuid();
                } catch (Exception e) {
                }
            }

            if (!deviceGuid.equalsIgnoreCase("")) {
                installation.put("UUID", deviceGuid);
            }
            // SDK_INT and lastStartedAt are saved on every start, whether or not a UUID was added.
            installation.saveInBackground();
        }

        SignalMonitor.getInstance(this);

        // Puts the location step first and the phone state step second.
        PermissionFragment.STEP_PHONE_STATE = 2;
        PermissionFragment.STEP_LOCATION = 1;

        AppCheckInReceiver appCheckInReceiver = new AppCheckInReceiver();
        registerReceiver(appCheckInReceiver, new IntentFilter(""));
        // Runs after checkInLogger is created above, so the event can be logged immediately.
        scheduleAppCheckIn();

        /* Android 10 Background Location Notification */
        Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
        String notificationTitle = getResources().getString(R.string.mu_background_permission_notification_title);
        String notificationMessage = getResources().getString(R.string.mu_background_permission_notification_msg);
        String notificationChannelTitle = getResources().getString(R.string.mu_background_permission_notification_channel_name);
        String notificationDescription = getResources().getString(R.string.mu_background_permission_notification_channel_desc);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The reminder is queued only on API 29 or newer, when SHOW_BACKGROUND_LOCATION is true
        // (default), fine location is granted, background location is not, and no reminder is
        // already marked pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (sharedPreferences.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    if (checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        if (sharedPreferences.getBoolean("SHOW_BACKGROUND_LOCATION", true)) {
                            if (!sharedPreferences.getBoolean("background_notification_work_pending", false)) {
                                // Marked before enqueueing so later starts skip this block;
                                // nothing in this file clears the flag.
                                sharedPreferences.edit().putBoolean("background_notification_work_pending", true).apply();
                                // A static field hands the HomeActivity intent to
                                // BackgroundLocationDialog for the notification.
                                BackgroundLocationDialog.notificationIntent = intent;
                        /* Send event to analytics to show when we opted to send the notification */
                                AnalyticsTracker.getInstance(this).logEvent("reask_notification_set_request", null);

                                Map<String, Object> inputData = new HashMap<>();
                                inputData.put("background_notification_title", notificationTitle);
                                inputData.put("background_notification_msg", notificationMessage);
                                inputData.put("background_notification_channel_title", notificationChannelTitle);
                                inputData.put("background_notification_description", notificationDescription);
                                // The four strings reach BackgroundPermissionWorkManager as input
                                // data under these keys.
                                Data data = new Data.Builder().putAll(inputData).build();


                                // The first reminder waits 48 hours and the flag then turns false,
                                // so any later one waits 14 days; with KEEP, a still-pending
                                // "sendAndroid29UpdateNotification" work keeps its delay and the
                                // new request is dropped.
                                if (sharedPreferences.getBoolean("BACKGROUND_LOCATION_FIRST_TIME", true)) {
                                    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BackgroundPermissionWorkManager.class)
                                            .setInitialDelay(48, TimeUnit.HOURS).setInputData(data).build();
                                    sharedPreferences.edit().putBoolean("BACKGROUND_LOCATION_FIRST_TIME", false).apply();
                                    WorkManager.getInstance(this).enqueueUniqueWork("sendAndroid29UpdateNotification",
                                            ExistingWorkPolicy.KEEP,
                                            work);
                                } else {
                                    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(BackgroundPermissionWorkManager.class)
                                            .setInitialDelay(14, TimeUnit.DAYS).setInputData(data).build();
                                    WorkManager.getInstance(this).enqueueUniqueWork("sendAndroid29UpdateNotification",
                                            ExistingWorkPolicy.KEEP,
                                            work);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDataCollected(int status) {
    }

    /**
     * Logs sdk_check_in at most once per due time, each time the SDK reports saved data.
     */
    @Override
    public void onDataSaved() {
        Calendar calendar = new GregorianCalendar();
        // The field starts at -1, so the first call loads the stored time; after a log it holds a
        // real time and the preferences are not read again.
        if (sdkCheckInTime <= 0) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            sdkCheckInTime = sharedPreferences.getLong("sdk_check_in_time", -1);
        }
        calendar.setTimeInMillis(sdkCheckInTime);
        // With the due time at 01:00, a save at 02:10 logs the event and moves the time to 01:00
        // the next day; a later save at 15:00 that day is skipped.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            if (checkInLogger == null) {
                checkInLogger = AnalyticsTracker.getInstance(this);
            }
            checkInLogger.logEvent("sdk_check_in", null);
            Calendar nextCheckInTime = new GregorianCalendar();
            nextCheckInTime.set(GregorianCalendar.HOUR_OF_DAY, 1);
            nextCheckInTime.set(GregorianCalendar.MINUTE, 0);
            nextCheckInTime.add(GregorianCalendar.DAY_OF_YEAR, 1);
            sdkCheckInTime = nextCheckInTime.getTimeInMillis();
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putLong("sdk_check_in_time", sdkCheckInTime);
            editor.apply();
        }
    }
}
