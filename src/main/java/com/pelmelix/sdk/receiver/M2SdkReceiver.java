/*
 * Receives SDK broadcasts: it counts each delivery, hands every intent to the signal, location and
 * database sub-receivers, then dispatches on the action string. The signal and location handlers
 * run only when data collection is not opted out, while the database handler always runs.
 * Everything after that needs SdkController to exist and report isSetUp; otherwise the intent is
 * dropped. Most actions post a task to the shared IntentServiceHelper handler so the work runs
 * outside onReceive. A control action lets this app's own package export or overwrite the
 * database, adjust logging and broadcast stats.
 */
package com.pelmelix.sdk.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import monitor.service.DatabaseStatsExecutor;
import monitor.service.DatabaseStatsTask;
import monitor.service.BootCompletedTask;
import monitor.service.CheckRunningTask;
import monitor.service.FlushStatsTask;
import monitor.service.IntentServiceHelper;
import monitor.service.RemoveOldAlarmTask;
import monitor.service.UptimeTask;

import app.context.SdkController;
import app.transmit.DataTransmitter;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Objects;

public class M2SdkReceiver extends BroadcastReceiver {

    public static final String ALARM_FLAG = "ALARM_FLAG";

    // Bg Data Alarm Ids
    public static final int ALARM_MONITORING_ID = 789452; //unique id for alarm
    public static final int ALARM_UPTIME_ID = 145638;
    public static final int ALARM_TRANSMISSION_ID = 45861;

    // Status Check Controls.
    public static final String ACTION_CHECK_RUNNING = "com.pelmelix.m2appinsight.sdk.action.CHECK_RUNNING";

    // Alarm Receivers
    public static final String ALARM_TRANSMISSION_ACTION = "com.pelmelix.m2appinsight.sdk.action.ACTION_TRANSMISSION";

    private static final String TAG = "M2SdkReceiver";

    public static final String ACTION_PRINT_LOGS_INFO = "com.pelmelix.sdk.action.ACTION_PRINT_LOGS_INFO";
    public static final String ACTION_EXPORT_LOGS = "com.pelmelix.sdk.action.ACTION_EXPORT_LOGS";
    private static final String EXTRA_CONSOLE_LOGGING_LEVEL = "com.pelmelix.sdk.EXTRA_CONSOLE_LOGGING_LEVEL";
    private static final String EXTRA_ENABLE_CONSOLE_LOGGING = "com.pelmelix.sdk.EXTRA_ENABLE_CONSOLE_LOGGING";
    private static final String EXTRA_MAX_LOG_FILE_SIZE = "com.pelmelix.sdk.EXTRA_MAX_LOG_FILE_SIZE";

    public static final String ACTION_PRINT_DEBUG_INFO = "com.pelmelix.sdk.action.ACTION_PRINT_DEBUG_INFO";

    /**
     * Reassigned from MonitoringStats.getInstance at the start of every onReceive, so it is null
     * until the first broadcast reaches this instance.
     */
    public MonitoringStats monitoringStats;

    /**
     * Looked up again on each onReceive; if the lookup throws, the value from an earlier call on
     * this instance is kept and used for the setup check.
     */
    private SdkController m2SDKController = null;

    public M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Each sub-receiver is built with this receiver and is given every intent before the action
     * dispatch below.
     */
    public SignalStrengthReceiver signalStrengthReceiver = new SignalStrengthReceiver(this);
    public LocationReceiver locationReceiver = new LocationReceiver(this);
    public DatabaseActionReceiver databaseActionReceiver = new DatabaseActionReceiver(this);


    @SuppressLint("NewApi")
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Counted before the null-action check, so even intents without an action are tallied.
        monitoringStats = MonitoringStats.getInstance(context);
        monitoringStats.incrementStat(MonitoringStats.MonitoringStatKey.RECEIVER_ON_RECEIVE);

        String action = intent.getAction();
        if (action == null) {
            logger.v(TAG, "onReceive", "null");
            return;
        } else {
            logger.v(TAG, "onReceive", action + " - " + this);
        }

        // Opted-out users still reach the rest of the method; only signal-strength and location
        // handling is skipped.
        if(!M2Sdk.getOptOutDataCollection()) {
            logger.v(TAG, "User has opted in to data collection, handle network and location stats");
            signalStrengthReceiver.handleSignalIntent(context, intent);
            locationReceiver.handleIntent(context, intent);
        }

        // Runs regardless of the opt-out flag and before the controller check, so database intents
        // are handled even when the SDK is not set up.
        databaseActionReceiver.handleDatabaseIntent(context, intent);

        // get controller
        try {
            m2SDKController = SdkController.getInstance(context);
        } catch (Exception e) {
            logger.e(TAG, "In onReceive and error getting controller");
            e.printStackTrace();
        }

        // bail out if not setup
        if (m2SDKController == null || !m2SDKController.isSetUp) {
            logger.e(TAG, "In onReceive and controller is not ready - " + (m2SDKController == null ? "null" : "not setup - " + m2SDKController));
            return;
        }

        // Only the first matching branch runs. Most actions are compared with equalsIgnoreCase,
        // but the boot, package-replaced and network actions are matched exactly.
        if (action.equalsIgnoreCase("com.pelmelix.m2appinsight.sdk.action.ACTION_SUBMIT_MONITORING_STATS")) {
            logger.v(TAG, "ACTION_SUBMIT_MONITORING_STATS");

            // The task gets the application context rather than the receiver's context, since it
            // runs after onReceive returns.
            IntentServiceHelper.getHandler().post(new FlushStatsTask(context.getApplicationContext()));
        } else if (action.equalsIgnoreCase("com.pelmelix.m2appinsight.sdk.action.ACTION_RECORD_DEVICE_UPTIME")) {
            logger.v(TAG, "ACTION_RECORD_DEVICE_UPTIME");

            IntentServiceHelper.getHandler().post(new UptimeTask(context.getApplicationContext()));
        }

        else if (action.equalsIgnoreCase(ALARM_TRANSMISSION_ACTION)
                || action.equalsIgnoreCase("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA")) {

            // Both transmission actions are ignored unless M2Sdk.getSubmitData() is true, and the
            // stat is counted only when a transmit is actually queued.
            if (M2Sdk.getSubmitData()) {
                logger.v(TAG, "Transmit Data to Server");
                monitoringStats.incrementStat(MonitoringStats.MonitoringStatKey.SERVICE_TRANSMIT_DATA);

                // Throws NullPointerException if the controller is null, but the setup check above
                // has already returned in that case.
                Objects.requireNonNull(m2SDKController);
                IntentServiceHelper.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Uses SdkController.appContext instead of the receiver's context;
                            // exceptions are printed and swallowed instead of propagating on the
                            // handler thread.
                            DataTransmitter.getInstance(SdkController.appContext).scheduleTransmit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // if ACTION_BOOT_COMPLETED
        else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            IntentServiceHelper.getHandler().post(new BootCompletedTask(context.getApplicationContext()));
        }

        // if ACTION_MY_PACKAGE_REPLACED
        else if (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
            IntentServiceHelper.getHandler().post(new RemoveOldAlarmTask(context.getApplicationContext()));
        }

        // if Wi-Fi
        else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
                action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

            // Counted for both the Wi-Fi and the connectivity action, before the state comparison.
            this.monitoringStats.incrementStat(MonitoringStats.MonitoringStatKey.RECEIVER_ON_RECEIVE_CONNECTION_CHANGED);

            // Fetch Wifi State. If the state has changed.
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // Alarm setup is redone only when the connected state in the intent differs from
            // isWifiConnected in the model; the model flag itself is not updated here.
            if (networkInfo.isConnected() != M2SDKModel.getInstance().isWifiConnected) {
                // Runs on a new thread and uses the no-argument getInstance, whose result is
                // null-checked before use.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SdkController controller = SdkController.getInstance();
                            if (controller != null) {
                                controller.setupTransmissionAlarm(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        } else if (action.equalsIgnoreCase("com.pelmelix.sdk.ControlAction")) {
            // Control requests carry a target package and an action as extras; nothing happens
            // unless both are present and the package equals this app's own package name.
            String packageName = intent.getStringExtra("com.pelmelix.sdk.package_name");
            String controlAction = intent.getStringExtra("com.pelmelix.sdk.action");

            if (packageName != null && controlAction != null) {

                if (packageName.compareTo(context.getApplicationContext().getPackageName()) == 0) {

                    if (controlAction.compareTo("exportDatabase") == 0) {
                        try {
                            // If external storage is unavailable, getExternalFilesDir returns
                            // null, and the resulting exception is caught and logged like any
                            // other export failure.
                            String exportedDb = M2Sdk.copyDatabase(context.getExternalFilesDir(null).getPath());
                            logger.v(TAG, "Database Exported to " + exportedDb);
                        } catch (Exception e) {
                            logger.e(TAG, "Export Database", e);
                        }
                    }

                    else if (controlAction.compareTo("overwriteDatabase") == 0) {

                        File extPath = context.getExternalFilesDir(null);
                        if (extPath == null) return;
                        String extStorageSource = extPath.getPath();

                        // Copies M2AppMonitorDB.sqlite from the app's external files directory
                        // over databases/appMonitor under the package's data directory, 1 KB at a
                        // time; FileOutputStream truncates the existing file before writing.
                        File newDatabase = new File(extStorageSource + "/M2AppMonitorDB.sqlite");
                        String dataDirPath = "/data/data/" + packageName + "/databases";
                        File currentDB = new File(dataDirPath + "/appMonitor");

                        FileInputStream newFileInputStream = null;
                        FileOutputStream currentDBFileOutputStream = null;

                        try {
                            newFileInputStream = new FileInputStream(newDatabase);
                            currentDBFileOutputStream = new FileOutputStream(currentDB);

                            byte[] buffer = new byte[1024];
                            int bytesRead;

                            while ((bytesRead = newFileInputStream.read(buffer)) > 0) {
                                currentDBFileOutputStream.write(buffer, 0, bytesRead);
                            }

                            logger.v(TAG, "Overwrote Database From: " + dataDirPath);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        } finally {
                            // Each stream is closed in its own try, so a failure closing one still
                            // lets the other close.
                            if (newFileInputStream != null) {
                                try {
                                    newFileInputStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }

                            if (currentDBFileOutputStream != null) {
                                try {
                                    currentDBFileOutputStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }

                    else if (controlAction.compareTo("enableLogging") == 0) {
                        // Each setting changes only when its extra is present, so one request can
                        // update a single setting without resetting the others; after the hasExtra
                        // checks, the getters' defaults are never used.
                        if (intent.hasExtra(EXTRA_ENABLE_CONSOLE_LOGGING)) {
                            M2SdkLogger.setConsoleLoggingEnabled(context, intent.getBooleanExtra(EXTRA_ENABLE_CONSOLE_LOGGING, false));
                        }
                        
                        if (intent.hasExtra(EXTRA_CONSOLE_LOGGING_LEVEL)) {
                            M2SdkLogger.setConsoleLoggingLevel(context, intent.getIntExtra(EXTRA_CONSOLE_LOGGING_LEVEL, 0));
                        }

                        if (intent.hasExtra(EXTRA_MAX_LOG_FILE_SIZE)) {
                            M2SdkLogger.setMaxLogFileSize(context, intent.getLongExtra(EXTRA_MAX_LOG_FILE_SIZE, 1024 * 1024));
                        }
                    }

                    else if (controlAction.compareTo("broadcastStats") == 0) {
                        // A missing date extra means now. A missing hour extra (-1) selects daily
                        // stats for that date; any other value selects hourly stats with that hour
                        // of day set. Example: hour 14 broadcasts hourly stats for 14:xx of that
                        // date, with minutes and seconds kept from dateMillis.
                        long dateMillis = intent.getLongExtra("com.pelmelix.m2appinsight.sdk.reportDate", Calendar.getInstance().getTimeInMillis());
                        int hour = intent.getIntExtra("com.pelmelix.m2appinsight.sdk.reportDate.hour", -1);

                        Calendar c = Calendar.getInstance();
                        c.setTimeInMillis(dateMillis);

                        if (hour != -1) {
                            c.set(Calendar.HOUR_OF_DAY, hour);
                        }

                        if (hour != -1) {
                            MonitoringStats.getInstance(context).broadcastHourlyStats(c.getTime());
                        } else {
                            MonitoringStats.getInstance(context).broadcastDailyStats(c.getTime());
                        }

                    }
                }
            }
        } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            // Screen on and off are only logged, after the controller setup check.
            logger.d(TAG, "SCREEN ON");
        } else if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_OFF)) {
            logger.d(TAG, "SCREEN OFF");
        } else if (action.equalsIgnoreCase(ACTION_PRINT_LOGS_INFO)) {
            M2SdkLogger.printLogsInfo(context);
        } else if (action.equalsIgnoreCase(ACTION_EXPORT_LOGS)) {
            M2SdkLogger.exportLogs(context);
        } else if (action.equalsIgnoreCase(ACTION_PRINT_DEBUG_INFO)) {
            M2SdkInterface.printDebug();
            // local status Checks.
        } else if (action.equalsIgnoreCase("com.pelmelix.sdk.status.action.OUTPUT_DATABASE_STATS")) {
            // Database stats run on their own handler thread, held in static fields of
            // DatabaseStatsExecutor, rather than on the shared IntentServiceHelper handler.
            Context applicationContext = context.getApplicationContext();
            Handler statsHandler;
            // lazily (re)start the status thread and its handler
            synchronized (DatabaseStatsExecutor.class) {
                // Locking on the class object stops two concurrent broadcasts from both starting a
                // thread, and the handler is read inside the lock so it belongs to the thread just
                // checked.
                HandlerThread statusThread = DatabaseStatsExecutor.handlerThread;
                if (statusThread == null || !statusThread.isAlive()) {
                    DatabaseStatsExecutor.handlerThread = new HandlerThread("SdkStatusThread", android.os.Process.THREAD_PRIORITY_FOREGROUND);
                    DatabaseStatsExecutor.handlerThread.start();
                    // getLooper blocks until the new thread has prepared its looper, so the
                    // Handler is never built on a null looper.
                    Looper looper = DatabaseStatsExecutor.handlerThread.getLooper();
                    DatabaseStatsExecutor.handler = new Handler(looper);
                }
                statsHandler = DatabaseStatsExecutor.handler;
            }
            // Posting happens outside the lock, so the task only needs the handler captured above.
            statsHandler.post(new DatabaseStatsTask(applicationContext));
        } else if (action.equalsIgnoreCase(ACTION_CHECK_RUNNING)) {
            logger.v(TAG, "ACTION_CHECK_RUNNING");

            IntentServiceHelper.getHandler().post(new CheckRunningTask(context.getApplicationContext()));
        }
    }
}
