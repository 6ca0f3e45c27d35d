/*
 * Runs the app's screens, receivers, services and workers on a freshly started app and checks what
 * each one shows, starts, posts, stores or schedules. setUp calls AppHost.startApp before every
 * test, so each test gets onCreate's set-up anew: the crash handler, the check-in alarm and
 * WorkManager. Activities are driven through Robolectric's lifecycle builders and shadow
 * activities. Results are read from the started intents, toasts, notifications, preferences,
 * scheduled alarms and written files.
 */
package com.pelmelix.signaltracker.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.area.AreaListFragment;
import com.google.android.gms.maps.model.Tile;
import com.pelmelix.signaltracker.AppHost;
import com.pelmelix.signaltracker.util.PermissionsWorkManager;
import dataplan.DataPlanFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import com.pelmelix.signaltracker.MyFcmMessageListenerService;
import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.application.SignalTrackerApplication;
import com.pelmelix.signaltracker.receiver.AppCheckInReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppScreensTest {
    private SignalTrackerApplication app;

    @Before
    public void setUp() throws Exception {
        // Each test starts a new app, so the state checked below comes from this test's onCreate
        // rather than from an earlier test.
        AppHost.startApp();
        app = (SignalTrackerApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void aboutShowsTheVersionAndTenTapsShowTheDetailsThenTheDbTools() {
        AboutActivity about = Robolectric.setupActivity(AboutActivity.class);
        TextView version = about.findViewById(R.id.version_name);
        assertEquals("v1.0", version.getText().toString());

        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        assertTrue(version.getText().toString().contains("8.2.0.34"));
        // The permissions the activity asked for are passed back unchanged, so the grant answers
        // exactly that request.
        String[] asked = shadowOf(about).getLastRequestedPermission().requestedPermissions;
        about.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DBUtilsActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void dbToolsButtonsAskForADocument() {
        DBUtilsActivity tools = Robolectric.setupActivity(DBUtilsActivity.class);

        tools.findViewById(R.id.export_sh_button).performClick();
        Intent export = shadowOf(tools).getNextStartedActivityForResult().intent;
        tools.findViewById(R.id.import_sdk_button).performClick();
        int importCode = shadowOf(tools).getNextStartedActivityForResult().requestCode;

        assertEquals(Intent.ACTION_CREATE_DOCUMENT, export.getAction());
        assertEquals(103, importCode);
    }

    @Test
    public void dbToolsExportCopiesBothDatabasesToThePickedDocument() throws Exception {
        DBUtilsActivity tools = Robolectric.setupActivity(DBUtilsActivity.class);
        String[] names = {"signalTracker", "appMonitor"};
        int[] buttons = {R.id.export_sh_button, R.id.export_sdk_button};
        for (int i = 0; i < 2; i++) {
            File picked = new File(app.getCacheDir(), names[i] + ".copy");
            Uri uri = Uri.fromFile(picked);
            // Registering the stream makes the content resolver write output for this URI into
            // picked.
            shadowOf(tools.getContentResolver()).registerOutputStream(uri, new FileOutputStream(picked));
            tools.findViewById(buttons[i]).performClick();
            // getNextStartedActivity consumes the intent that this click started, so each loop
            // pass answers its own request.
            shadowOf(tools).receiveResult(shadowOf(tools).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));

            assertTrue(picked.length() > 0);
            assertArrayEquals(Files.readAllBytes(app.getDatabasePath(names[i]).toPath()), Files.readAllBytes(picked.toPath()));
            assertEquals("Database exported", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void sendLogMailsTheCrashLogAndFinishes() {
        SendLog sendLog = Robolectric.buildActivity(SendLog.class,
                new Intent(app, SendLog.class).putExtra("crashLog", "java.lang.RuntimeException: boom")).setup().get();

        sendLog.buttonClick(null);
        Intent mail = shadowOf(sendLog).getNextStartedActivity();
        sendLog.finishClick(null);

        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("java.lang.RuntimeException: boom"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Android version: "));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("App version: 1\n"));
        assertTrue(sendLog.isFinishing());
    }

    @Test
    public void aCrashOpensSendLogWithItsStackTrace() {
        // The default handler installed at start-up is called directly. It must start SendLog with
        // the exception's stack trace as "crashLog" and kill the process, which the shadow
        // records.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SendLog.class.getName(), opened.getComponent().getClassName());
        assertTrue(opened.getStringExtra("crashLog").startsWith("java.lang.IllegalStateException: boom\n\tat "));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        MyFcmMessageListenerService service = Robolectric.setupService(MyFcmMessageListenerService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);

        // Each call delivers a MESSAGING_EVENT intent the way the system starts the service, with
        // start ids 1 and 2. The first message carries a notification body and the second carries
        // "wzrk_pn" extras, and each must post one notification.
        service.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender").putExtra("gcm.notification.body", "New signal map"), 0, 1);
        service.onStartCommand(new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("wzrk_pn", "true").putExtra("nt", "Tip").putExtra("nm", "Try the crowd map"), 0, 2);

        // The plain push message is posted under the id 123456789 with its body as the content
        // text.
        assertEquals("New signal map", shadowOf(shadowOf(notifications).getNotification(123456789)).getContentText().toString());
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void checkInIsLoggedOncePerDayAndTheAlarmRearmsIt() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        long next = PreferenceManager.getDefaultSharedPreferences(app).getLong("app_check_in_time", -1);
        // Start-up stored a future app check-in time and armed an alarm for AppCheckInReceiver at
        // that same time.
        assertTrue(next > System.currentTimeMillis());
        long alarmAt = -1;
        // Only alarms whose PendingIntent targets AppCheckInReceiver count. If several match, the
        // last one wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent target = alarm.operation == null ? new Intent() : shadowOf(alarm.operation).getSavedIntent();
            if (alarm.operation != null && target.getComponent() != null && target.getComponent().getClassName().equals(AppCheckInReceiver.class.getName())) {
                alarmAt = alarm.triggerAtTime;
            }
        }
        assertEquals(next, alarmAt);

        // A receive before the stored time leaves that time unchanged, so a check-in is not logged
        // twice in one day.
        new AppCheckInReceiver().onReceive(app, new Intent(app, AppCheckInReceiver.class));
        assertEquals(next, PreferenceManager.getDefaultSharedPreferences(app).getLong("app_check_in_time", -1));

        // Saving data must store a future SDK check-in time.
        app.onDataSaved();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getLong("sdk_check_in_time", -1) > System.currentTimeMillis());

        // Due in the afternoon, both check-ins move to 01:00 the next day.
        TimeZone zone = TimeZone.getDefault();
        try {
            // The offset moves the local hour to 15. For example, at 09 UTC it is (15 - 9 + 24) %
            // 24 = 6 hours, giving 15:00 local. At 20 UTC it is 19 hours, giving 15:00 on the next
            // local day.
            int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
            TimeZone.setDefault(new SimpleTimeZone((15 - utcHour + 24) % 24 * 3_600_000, "afternoon"));
            // Both stored times and the in-memory sdkCheckInTime are reset to -1, so both
            // check-ins are scheduled anew in the afternoon zone instead of keeping their earlier
            // times.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("app_check_in_time", -1).putLong("sdk_check_in_time", -1).commit();
            app.sdkCheckInTime = -1;
            app.scheduleAppCheckIn();
            app.onDataSaved();
            // Each stored time, read in the afternoon zone, must fall at hour 1.
            for (String key : new String[]{"app_check_in_time", "sdk_check_in_time"}) {
                Calendar at = Calendar.getInstance();
                at.setTimeInMillis(PreferenceManager.getDefaultSharedPreferences(app).getLong(key, -1));
                assertEquals(1, at.get(Calendar.HOUR_OF_DAY));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void holdersShowTheDataPlanAndTheSavedAreas() {
        FragmentHolderNoActionBarHolder dataPlan = Robolectric.buildActivity(FragmentHolderNoActionBarHolder.class,
                new Intent(app, FragmentHolderNoActionBarHolder.class).putExtra("whichFragment", "data plan set")).setup().get();
        assertTrue(dataPlan.fragment instanceof DataPlanFragment);
        assertTrue(dataPlan.fragment.isVisible());

        FragmentHolderActivity areas = Robolectric.buildActivity(FragmentHolderActivity.class,
                new Intent(app, FragmentHolderActivity.class).putExtra("whichFragment", "Custom Area List")).setup().get();
        assertEquals("Saved areas", ((TextView) areas.findViewById(R.id.toolbar_title)).getText().toString());
        assertTrue(areas.getSupportFragmentManager().findFragmentByTag("Custom Area List") instanceof AreaListFragment);
    }

    @Test
    public void tileDemoLaysItsCoordinateTilesOverTheMap() {
        TileCoordinateDemoActivity demo = Robolectric.setupActivity(TileCoordinateDemoActivity.class);
        // Idling the main looper runs the set-up that the activity posted.
        shadowOf(Looper.getMainLooper()).idle();

        // getTile(3, 5, 4) must return a tile with a positive width and non-empty image data.
        Tile tile = new TileCoordinateDemoActivity.GridTileProvider(demo).getTile(3, 5, 4);
        assertTrue(tile.width > 0);
        assertTrue(tile.data.length > 0);
    }

    @Test
    public void permissionsReminderWorkerPostsItsNotification() throws Exception {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(PermissionsWorkManager.class).build();
        // The five-second wait covers only the enqueue result. The worker runs later on
        // WorkManager's executor.
        WorkManager.getInstance(app).enqueue(work).getResult().get(5, TimeUnit.SECONDS);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The loop polls up to 200 times, 25 ms apart, for about 5 seconds in all. It idles the
        // main looper on each pass until notification 1 appears.
        for (int i = 0; i < 200 && shadowOf(notifications).getNotification(1) == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(app.getString(R.string.permissions_notification_title),
                shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle().toString());
    }
}
