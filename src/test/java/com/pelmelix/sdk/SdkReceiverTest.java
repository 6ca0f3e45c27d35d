/*
 * Sends intents to the SDK's receivers and checks what follows: uptime accounting,
 * monitoring-stats rollover and submission to a local stub server, database export and overwrite,
 * log rotation and export, and console log forwarding. It also covers alarms set at boot and the
 * upload of pending locations. The receive helper addresses M2SdkReceiver directly, while Wi-Fi
 * broadcasts go out implicitly. Background work is awaited by polling, and alarms are read back
 * from Robolectric's AlarmManager shadow by their action.
 */
package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import app.export.LocationDao;

import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.vo.LocationEx;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import monitor.service.IntentServiceHelper;
import monitor.service.SignalStrengthCollector;

import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;

import app.context.SdkController;
import app.export.DatabaseHelper;

import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.receiver.M2SdkReceiver;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SdkReceiverTest {
    /**
     * Reassigned by tests that need a second reset, either with other permissions or over prepared
     * preferences.
     */
    private Application app;

    @Before
    public void setUpController() {
        app = SdkTestSupport.freshSdk();
        // Every test here starts from a controller that freshSdk has left set up.
        assertTrue(SdkController.getInstance(app).isSetUp);
    }

    /**
     * Makes the intent explicit for M2SdkReceiver, so it is delivered without a runtime
     * registration.
     */
    private void receive(Intent intent) {
        app.sendBroadcast(intent.setClass(app, M2SdkReceiver.class));
    }

    @Test
    public void uptimeAlarmAddsTheTimeBetweenTicks() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("MonitoringStats", 0);
        receive(new Intent("com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME"));
        // The first tick only records when it ran, and uptime is added from the second tick on.
        assertTrue(SdkTestSupport.await(() -> prefs.getLong("RECORDED_TIME", 0) > 0));
        // Advancing the clock 15 minutes before the second tick adds 15 × 60 × 1000 = 900000 ms
        // under today's uptime key.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(15));
        receive(new Intent("com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME"));
        // The key is today's date key followed by the uptime stat name.
        String upTimeKey = MonitoringStats.getInstance(app).currentDateKey() + MonitoringStats.MonitoringStatKey.SERVICE_MONITORING_UP_TIME;
        assertTrue(SdkTestSupport.await(() -> prefs.getLong(upTimeKey, 0) == 15 * 60 * 1000));
    }

    @Test
    public void dayRollOverStoresAReportThatTheStatsAlarmSubmits() throws Exception {
        // The SDK last ran on 2020-01-01: its first stat of today stores that day's report.
        SharedPreferences prefs = app.getSharedPreferences("MonitoringStats", 0);
        // Writes a past day's stats as if the SDK last ran then: a start count of 3 and one hourly
        // collected count, both under that day's key prefix.
        prefs.edit().putString("LAST_KNOWN_KEY", "2020-01-01:").putString("MONITORING_STATS_REPORT_KEYS", "2020-01-01:")
                .putInt("2020-01-01:start", 3).putInt("2020-01-01:mnsi:collected:07", 2).commit();
        // A second reset rebuilds the stats singleton over these preferences, and the report file
        // already exists before any alarm fires.
        app = SdkTestSupport.freshSdk();
        File report = new File(app.getFilesDir(), "2020-01-01:MonitoringStats");
        assertTrue(report.exists());

        // The stub server's list grows as requests arrive, so its size before the alarm separates
        // this submission from earlier ones.
        List<ApiRequestMessage> received = StubServer.start().received("monitoringStats");
        int before = received.size();
        receive(new Intent("com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS"));
        // Submission both sends the report and deletes its file.
        assertTrue(SdkTestSupport.await(() -> !report.exists() && received.size() > before));
        ApiRequestMessage message = received.get(received.size() - 1);
        // The report date is the stored key without its trailing colon, and the start count is
        // carried over unchanged.
        assertEquals("2020-01-01", message.monitoring_stats.report_date);
        assertEquals(Integer.valueOf(3), message.monitoring_stats.start);
        // Stats older than ten days are purged once submitted, hourly ones too.
        assertTrue(SdkTestSupport.await(() -> !prefs.contains("2020-01-01:start")));
        assertFalse(prefs.contains("2020-01-01:mnsi:collected:07"));
    }

    @Test
    public void controlActionsExportAndOverwriteTheDatabase() throws Exception {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.timeStamp = 1_000L;
        info.dbm = -90;
        // One signal row exists before the export.
        DatabaseHelper.getInstance(app).insertRecord(info);
        File dir = app.getExternalFilesDir(null);
        M2Sdk.initialize(app, "test-key");
        assertTrue(SdkTestSupport.await(() -> M2Sdk.appMonitorAgent != null));

        // The control action names this app's own package, and exportDatabase copies the database
        // into external files under the M2AppMonitorDB_ prefix.
        receive(new Intent("com.pelmelix.sdk.ControlAction").putExtra("com.pelmelix.sdk.package_name", app.getPackageName())
                .putExtra("com.pelmelix.sdk.action", "exportDatabase"));
        assertTrue(SdkTestSupport.await(() -> dir.listFiles((d, name) -> name.startsWith("M2AppMonitorDB_")).length == 1));
        File[] exported = dir.listFiles((d, name) -> name.startsWith("M2AppMonitorDB_"));

        // A copy with one more row goes back in through the overwrite action.
        DatabaseHelper.getInstance(app).insertRecord(info);
        // The live database, now holding two rows, becomes M2AppMonitorDB.sqlite, and the one-row
        // export is put back as the live database.
        Files.copy(app.getDatabasePath("appMonitor").toPath(), new File(dir, "M2AppMonitorDB.sqlite").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(exported[0].toPath(), app.getDatabasePath("appMonitor").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Closing and clearing the helper makes the next query open the replaced file, which shows
        // one row.
        DatabaseHelper.getInstance(app).close();
        DatabaseHelper.clearInstance();
        assertEquals(1, M2SdkInterface.getMobileSignalEntries(0, 10_000).size());

        // After the overwrite action, the two-row copy must become the live database again.
        receive(new Intent("com.pelmelix.sdk.action.OVERWRITE_DATABASE"));
        // The helper is closed and replaced while the copy runs: a query meanwhile may find it closed.
        assertTrue(SdkTestSupport.await(() -> {
            try {
                return M2SdkInterface.getMobileSignalEntries(0, 10_000).size() == 2;
            } catch (IllegalStateException closedMeanwhile) {
                return false;
            }
        }));
    }

    @Test
    public void logLinesGoToALogFileThatRotatesAndIsExported() throws Exception {
        M2SdkLogger.setContext(app);
        M2SdkLogger logger = M2SdkLogger.getLogger("test");
        // The log lives under logs/ in internal files, named after the package and the logger
        // name. Its rotated archive has the same name ending in .zip.
        File log = new File(app.getFilesDir(), "logs/" + M2SdkLogger.getPackageName() + "_test.log");
        File zip = new File(app.getFilesDir(), "logs/" + M2SdkLogger.getPackageName() + "_test.zip");
        logger.i("Test", "first line");
        // Lines are written as level, tag and message separated by colons.
        assertTrue(SdkTestSupport.await(() -> log.exists() && read(log).contains("INFO:Test:first line")));

        // A 10-byte limit makes the next line overflow, so the log is archived to the zip and
        // restarted holding only the new line.
        receive(new Intent("com.pelmelix.sdk.ControlAction").putExtra("com.pelmelix.sdk.package_name", app.getPackageName())
                .putExtra("com.pelmelix.sdk.action", "enableLogging").putExtra("com.pelmelix.sdk.EXTRA_MAX_LOG_FILE_SIZE", 10L));
        assertTrue(SdkTestSupport.await(() -> M2SdkLogger.getMaxLogFileSize() == 10L));
        logger.i("Test", "second line");
        assertTrue(SdkTestSupport.await(() -> zip.exists() && read(log).contains("second line") && !read(log).contains("first line")));
        // Sets a 1024 × 1024 byte limit so the 10-byte setting stops rotating the log on every
        // line.
        M2SdkLogger.setMaxLogFileSize(app, 1024 * 1024);

        // The export action copies both the log and its archive into external files under the same
        // names.
        receive(new Intent(M2SdkReceiver.ACTION_EXPORT_LOGS));
        File exported = new File(app.getExternalFilesDir(null), log.getName());
        assertTrue(SdkTestSupport.await(() -> exported.exists() && new File(app.getExternalFilesDir(null), zip.getName()).exists()));
    }

    @Test
    public void consoleLogEntriesFollowTheSetLevelAndGoToTheAppAlone() throws Exception {
        M2SdkLogger.setContext(app);
        M2SdkLogger logger = M2SdkLogger.getLogger("test");
        // A verbose line written while console logging is off must not be forwarded.
        logger.v("Test", "verbose while the console is off");
        receive(new Intent("com.pelmelix.sdk.ControlAction").putExtra("com.pelmelix.sdk.package_name", app.getPackageName())
                .putExtra("com.pelmelix.sdk.action", "enableLogging").putExtra("com.pelmelix.sdk.EXTRA_ENABLE_CONSOLE_LOGGING", true)
                .putExtra("com.pelmelix.sdk.EXTRA_CONSOLE_LOGGING_LEVEL", M2SdkLogger.WARN));
        // The level preference is polled because the control action takes effect asynchronously.
        assertTrue(SdkTestSupport.await(() -> app.getSharedPreferences("AppMonitorLoggerPrefs", 0).contains("CONSOLE_LOGGING_LEVEL")));
        // With the level at WARN, this verbose line is dropped and only the warning is forwarded.
        logger.v("Test", "verbose below the level");
        logger.w("Test", "warning");
        M2SdkLogger.setConsoleLoggingEnabled(app, false);
        M2SdkLogger.setConsoleLoggingLevel(app, M2SdkLogger.ASSERT);

        List<Intent> sent = new ArrayList<>();
        // Robolectric keeps every broadcast sent, and only LogData intents carrying this test's
        // tag are counted.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.pelmelix.sdk.LogData".equals(intent.getAction()) && "Test".equals(intent.getStringExtra("com.pelmelix.sdk.tag"))) {
                sent.add(intent);
            }
        }
        assertEquals(1, sent.size());
        assertEquals("warning", sent.get(0).getStringExtra("com.pelmelix.sdk.log"));
        // Forwarded log broadcasts are addressed to the host app's package alone.
        assertEquals(app.getPackageName(), sent.get(0).getPackage());
    }

    /**
     * Reads the whole file with the platform charset. A file that cannot be read counts as empty,
     * so a polling condition simply tries again.
     */
    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (java.io.IOException e) {
            return "";
        }
    }

    /**
     * Collects the scheduled alarms whose pending intent carries the given action, as kept by
     * Robolectric's AlarmManager shadow.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> alarms(String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    @Test
    public void bootSetsTheStatsAlarmsAgainOnlyForUsersWhoOptedIn() throws Exception {
        String stats = "com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS";
        // Never opted in: a boot starts nothing.
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The condition never holds, so this just runs the main looper for the whole wait, giving
        // a boot handler time to act before the checks.
        SdkTestSupport.await(() -> false);
        assertTrue(alarms(stats).isEmpty());
        // No location updates were requested either.
        assertTrue(shadowOf(app.getSystemService(LocationManager.class)).getLocationUpdatePendingIntents().isEmpty());

        // Storing optOutDataCollection as false under EulaSettings marks the user as opted in.
        app.getSharedPreferences("EulaSettings", 0).edit().putBoolean("optOutDataCollection", false).commit();
        receive(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(SdkTestSupport.await(() -> alarms(stats).size() == 1
                && alarms("com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME").size() == 1));
        // The stats alarm repeats every 8 × 3600000 ms, which is 8 hours.
        assertEquals(8 * 3600_000L, alarms(stats).get(0).interval);
        // Boot also sets the signal strength collection alarm.
        assertTrue(alarms(SignalStrengthCollector.ACTION_COLLECT_SIGNAL_STRENGTH).size() == 1);
    }

    @Test
    public void transmissionAlarmUploadsPendingLocationsAndWifiChangeReschedulesIt() throws Exception {
        app = SdkTestSupport.freshSdk(Manifest.permission.ACCESS_NETWORK_STATE);
        LocationEx fix = new LocationEx(LocationManager.GPS_PROVIDER);
        fix.setTime(1_000L);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        // Saves one pending location for the alarm to upload.
        LocationCollector.getInstance().saveLocation(app, fix, 1);
        List<ApiRequestMessage> uploads = StubServer.start().received("upload");
        int before = uploads.size();
        // The upload runs on the SDK's background thread, not in onReceive: held there, nothing is sent yet.
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the SDK's background handler on the latch, so anything the alarm queues there
        // waits behind this task.
        IntentServiceHelper.getHandler().post(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
            }
        });
        receive(new Intent("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA"));
        // Running the main looper delivers the broadcast, yet nothing is uploaded while the
        // handler is held.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, uploads.size());
        // Releasing the latch lets the queued upload go out carrying the saved fix.
        hold.countDown();
        assertTrue(SdkTestSupport.await(() -> uploads.size() == before + 1));
        assertEquals(52.5, uploads.get(before).location_logs.get(0).latitude, 1e-9);
        // Uploaded locations are removed from the local store.
        assertTrue(SdkTestSupport.await(() -> new LocationDao(DatabaseHelper.getInstance()).getLocations(null, false, null).isEmpty()));

        // The app's start registers the receiver for Wi-Fi changes: on Wi-Fi, sends come every 3 hours.
        M2Sdk.initialize(app, "test-key");
        M2Sdk.startDataCollection(app);
        assertTrue(SdkTestSupport.await(M2Sdk::isMonitoring));
        shadowOf(Looper.getMainLooper()).idle();
        // The connectivity shadow reports a connected Wi-Fi network, and the state-change
        // broadcast carries that same info.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                app.getSystemService(ConnectivityManager.class).getNetworkInfo(ConnectivityManager.TYPE_WIFI)));
        // On Wi-Fi the transmit alarm repeats every 3 × 3600000 ms, and exactly one such alarm is
        // set.
        assertTrue(SdkTestSupport.await(() -> alarms("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA").size() == 1
                && alarms("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA").get(0).interval == 3 * 3600_000L));
    }
}
