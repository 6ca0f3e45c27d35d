/*
 * Keeps one process-wide controller that links an app's listeners to the monitoring service and
 * schedules its alarms. getInstance builds it from the application context, and the constructor
 * loads settings and device info through setUpController, which also sets the repeating
 * transmission alarm. startDataCollection schedules a nightly alarm and starts MonitorService
 * collection, signal-strength collection and location collection. stopMonitoring undoes those
 * steps and tells lifecycle listeners. Events reach registered listeners through the notify
 * methods, which post one Notifier Runnable per listener to the main looper. Shared state lives in
 * the static appContext and instance fields, the M2SDKModel singleton and several
 * SharedPreferences files.
 */
package app.context;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.StatFs;
import android.os.SystemClock;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import monitor.service.LocationHelper;
import monitor.service.MonitorService;
import monitor.service.SignalStrengthCollector;
import monitor.service.StopLocationTask;

import app.export.DatabaseHelper;

import androidx.core.content.ContextCompat;

import util.IntentBuilder;

import com.pelmelix.sdk.interfaces.listener.DataCollectionListener;
import com.pelmelix.sdk.interfaces.listener.DeviceBatteryListener;
import com.pelmelix.sdk.interfaces.listener.InitialSetupListener;
import com.pelmelix.sdk.interfaces.listener.Listener;
import com.pelmelix.sdk.interfaces.listener.LocationCollectionListener;
import com.pelmelix.sdk.interfaces.listener.M2SDKLifeCycleListener;
import com.pelmelix.sdk.interfaces.listener.NetworkInfoListener;
import com.pelmelix.sdk.interfaces.listener.NoSignalCollectionListener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.receiver.M2SdkReceiver;
import com.pelmelix.sdk.utility.CollectionUtility;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil;
import com.pelmelix.sdk.utility.PermissionChecker;
import com.pelmelix.sdk.vo.DeviceInfo;
import com.pelmelix.sdk.vo.InitialSetupNotification;
import com.pelmelix.sdk.vo.IntHolder;
import com.pelmelix.sdk.vo.LocationHolder;
import com.pelmelix.sdk.vo.M2SdkLifeCycleInfo;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements NetworkInfoListener so the service's controller can be registered with
 * NetworkMonitoringController and relay signal-strength updates to its own network listeners.
 */
public class SdkController implements NetworkInfoListener {
    /**
     * Application context shared by the static helpers and many instance methods; it is set by
     * setAppContext or the constructor and is dereferenced without null checks in most methods
     * here.
     */
    public static Context appContext;
    /**
     * Assigned only in getInstance(Context); the constructor refuses to run once it is non-null.
     */
    public static SdkController instance;
    public static M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Each list stays null until addListener first sees a matching type, which is why every notify
     * method checks for null; iterating a CopyOnWriteArrayList walks a snapshot, so adds or
     * removes on other threads do not disturb an ongoing notification.
     */
    public CopyOnWriteArrayList<InitialSetupListener> initialSetupListeners;
    public CopyOnWriteArrayList<M2SDKLifeCycleListener> lifeCycleListeners;
    public CopyOnWriteArrayList<DataCollectionListener> dataCollectionListeners;
    public CopyOnWriteArrayList<DeviceBatteryListener> batteryListeners;
    public CopyOnWriteArrayList<NetworkInfoListener> networkListeners;
    public CopyOnWriteArrayList<LocationCollectionListener> locationListeners;
    public CopyOnWriteArrayList<NoSignalCollectionListener> noSignalListeners;

    public M2SDKModel model;
    public MonitoringStats tracker;

    /**
     * True once setUpController has loaded device info and set the transmission alarm; later calls
     * then return early without redoing the work.
     */
    public boolean isSetUp = false;
    public DatabaseHelper databaseHelper;
    /**
     * replyMessenger, serviceMessenger and isBound are cleared together by IncomingHandler when it
     * receives message code 105 or 106.
     */
    public Messenger replyMessenger;

    public Messenger serviceMessenger = null;
    public boolean isBound = false;

    /**
     * Returns the active SIM subscriptions, or null when the manager is missing, READ_PHONE_STATE
     * is not granted (0 is PERMISSION_GRANTED), the API level is below 22, no subscription is
     * active, or the list changes while being copied.
     */
    public static SubscriptionInfo[] getActiveSubscriptions(Context context, SubscriptionManager subscriptionManager) {
        if (subscriptionManager != null && ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == 0 && Build.VERSION.SDK_INT >= 22) {
            int activeSubscriptionInfoCount = subscriptionManager.getActiveSubscriptionInfoCount();
            if (activeSubscriptionInfoCount > 0) {
                try {
                    // The array is sized from the earlier count; if the list grew meanwhile,
                    // toArray returns a new larger array, and if it shrank, the trailing slots are
                    // null.
                    return subscriptionManager.getActiveSubscriptionInfoList().toArray(new SubscriptionInfo[activeSubscriptionInfoCount]);
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Lazily creates the single controller from the application context; if the constructor
     * throws, the trace is printed, instance stays null and null is returned, so the next call
     * tries again.
     */
    public static synchronized SdkController getInstance(Context context) {
        SdkController controller;
        synchronized (SdkController.class) {
            if (SdkController.instance == null) {
                try {
                    logger.d("M2SDKController", "Instance is null call constructor with context - " + context);
                    SdkController.instance = new SdkController(context.getApplicationContext());
                    logger.d("M2SDKController", "Instance set - " + SdkController.instance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            controller = SdkController.instance;
        }
        return controller;
    }

    /**
     * Returns the existing controller or builds one from the stored appContext; it throws when
     * neither exists, so setAppContext or getInstance(Context) must be called first.
     */
    public static synchronized SdkController getInstance() throws Exception {
        synchronized (SdkController.class) {
            if (SdkController.instance == null) {
                logger.d("M2SDKController", "Instance is null call getInstance with context");
                if (SdkController.appContext == null) {
                    throw new Exception("An instance of M2SDKController must be created with a Context.  Please use getInstance( Context context ) first.");
                }
                return getInstance(SdkController.appContext);
            }
            return SdkController.instance;
        }
    }

    /**
     * Stores the application context rather than the given one, so the static field does not keep
     * an Activity alive; returns the stored value.
     */
    public static Context setAppContext(final Context appContext) {
        logger.d("M2SDKController", "Set App Context: " + appContext.getApplicationContext());
        SdkController.appContext = appContext.getApplicationContext();
        return SdkController.appContext;
    }

    /**
     * The opt-out flag defaults to true when it was never written, but before any context is
     * stored this answers false.
     */
    public static boolean isOptedOut() {
        logger.d("M2SDKController", "Get opt out data collection");
        if (SdkController.appContext != null) {
            return SdkController.appContext.getSharedPreferences("EulaSettings", 0).getBoolean("optOutDataCollection", true);
        }
        return false;
    }

    /**
     * Meant to be reached through getInstance(Context): it fails if a controller already exists
     * yet does not assign instance itself. model and tracker are fetched before setUpController,
     * which uses both.
     */
    public SdkController(final Context context) throws Exception {
        if (SdkController.instance != null) {
            throw new Exception("Only one instance of M2SDKController is allowed.");
        }
        SdkController.appContext = context.getApplicationContext();
        this.model = M2SDKModel.getInstance();
        this.tracker = MonitoringStats.getInstance(context);
        this.setUpController();
    }

    /**
     * Copies the database file to directory. The name follows this shape:
     * directory/M2AppMonitorDB_<type>_<deviceId>_<uuid>_8.2.0.34.sqlite. Characters outside letters,
     * digits, '-' and '_' in the type become '_'; for example "Pixel 7" becomes "Pixel_7". The
     * uuid is the text "null" when the table is empty or the query fails.
     */
    public String backupDatabase(final String directory) throws IOException {
        final DatabaseHelper helper = DatabaseHelper.getInstance();
        // The database file is opened before the name is built, so a missing database throws
        // FileNotFoundException and no backup file is created.
        try (final InputStream inputStream = new FileInputStream(helper.getDatabasePath())) {
            final DeviceInfo deviceInfo = new DeviceInfo();
            deviceInfo.load(SdkController.appContext);
            final StringBuilder sb = new StringBuilder();
            sb.append(directory);
            sb.append("/M2AppMonitorDB_");
            sb.append(deviceInfo.getDeviceType().replaceAll("[^a-zA-Z0-9-_]", "_"));
            sb.append("_");
            sb.append(this.model.getDeviceId());
            sb.append("_");
            String uuid;
            // Locks the helper while querying so other code synchronizing on it does not use the
            // database at the same time; only the first row's m2_uuid is read, and any further
            // rows are ignored.
            synchronized (helper) {
                Cursor cursor = null;
                uuid = null;
                try {
                    cursor = helper.getDatabase().rawQuery("SELECT m2_uuid FROM deviceinfo_tbl", null);
                    if (cursor.moveToFirst()) {
                        uuid = cursor.getString(0);
                    }
                }
                catch (SQLiteException ex) {
                    helper.logger.e("SDKDatabaseHandler", "Error getting device UUID", ex);
                }
                finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            sb.append(uuid);
            sb.append("_");
            sb.append(M2SDKModel.SDK_VERSION);
            sb.append(".sqlite");
            final String backupPath = sb.toString();
            // Copies in 1 KB chunks until read returns -1 at end of file; both streams are closed
            // by try-with-resources even if a write fails, and an existing file at backupPath is
            // overwritten.
            try (final OutputStream outputStream = new FileOutputStream(backupPath)) {
                logger.i("M2SDKController", "COPY DATABASE", "FROM: " + helper.getDatabasePath() + "\nTO: " + backupPath);
                final byte[] array = new byte[1024];
                while (true) {
                    final int read = inputStream.read(array);
                    if (read <= 0) {
                        break;
                    }
                    outputStream.write(array, 0, read);
                }
            }
            return backupPath;
        }
    }

    /**
     * Posts one InitialSetupNotifier per listener to the main looper, so callbacks run later on
     * the UI thread, in registration order, all sharing the same notification object; flags pick
     * which callbacks fire.
     */
    public void notifyInitialSetup(final int flags, final InitialSetupNotification initialSetupNotification) {
        if (this.initialSetupListeners != null && this.initialSetupListeners.size() > 0) {
            final Iterator<InitialSetupListener> iterator = this.initialSetupListeners.iterator();
            while (iterator.hasNext()) {
                final InitialSetupNotifier initialSetupNotifier = new InitialSetupNotifier(flags, iterator.next(), initialSetupNotification);
                new Handler(Looper.getMainLooper()).post(initialSetupNotifier);
            }
        }
    }

    /**
     * Same pattern for lifecycle events; this class itself sends 2 when collection starts and 4
     * when it stops, always with null info.
     */
    public void notifyLifeCycle(final int flags, final M2SdkLifeCycleInfo m2SdkLifeCycleInfo) {
        if (this.lifeCycleListeners != null && this.lifeCycleListeners.size() > 0) {
            final Iterator<M2SDKLifeCycleListener> iterator = this.lifeCycleListeners.iterator();
            while (iterator.hasNext()) {
                final LifeCycleNotifier lifeCycleNotifier = new LifeCycleNotifier(flags, iterator.next(), m2SdkLifeCycleInfo);
                new Handler(Looper.getMainLooper()).post(lifeCycleNotifier);
            }
        }
    }

    /**
     * Each DataCollectionNotifier reads intHolder.value only when it runs on the main thread, so a
     * change to the holder made before then is what listeners see.
     */
    public void notifyDataCollected(final int flags, final IntHolder intHolder) {
        if (this.dataCollectionListeners != null && this.dataCollectionListeners.size() > 0) {
            final Iterator<DataCollectionListener> iterator = this.dataCollectionListeners.iterator();
            while (iterator.hasNext()) {
                final DataCollectionNotifier dataCollectionNotifier = new DataCollectionNotifier(flags, iterator.next(), intHolder);
                new Handler(Looper.getMainLooper()).post(dataCollectionNotifier);
            }
        }
    }

    /**
     * As with data collection, the LocationHolder is read when each notifier runs, not when this
     * method is called.
     */
    public void notifyLocationCollected(final int flags, final LocationHolder locationHolder) {
        if (this.locationListeners != null && this.locationListeners.size() > 0) {
            final Iterator<LocationCollectionListener> iterator = this.locationListeners.iterator();
            while (iterator.hasNext()) {
                final LocationNotifier locationNotifier = new LocationNotifier(flags, iterator.next(), locationHolder);
                new Handler(Looper.getMainLooper()).post(locationNotifier);
            }
        }
    }

    /**
     * A listener that implements several interfaces is added to each matching list; lists are
     * created on first use, and the contains check (by equals) keeps a second add of the same
     * listener from registering it twice.
     */
    public void addListener(final Listener listener) {
        if (listener instanceof InitialSetupListener) {
            if (this.initialSetupListeners == null) {
                this.initialSetupListeners = new CopyOnWriteArrayList<InitialSetupListener>();
            }
            if (!this.initialSetupListeners.contains(listener)) {
                this.initialSetupListeners.add((InitialSetupListener)listener);
            }
        }
        if (listener instanceof M2SDKLifeCycleListener) {
            if (this.lifeCycleListeners == null) {
                this.lifeCycleListeners = new CopyOnWriteArrayList<M2SDKLifeCycleListener>();
            }
            if (!this.lifeCycleListeners.contains(listener)) {
                this.lifeCycleListeners.add((M2SDKLifeCycleListener)listener);
            }
        }
        if (listener instanceof DataCollectionListener) {
            if (this.dataCollectionListeners == null) {
                this.dataCollectionListeners = new CopyOnWriteArrayList<DataCollectionListener>();
            }
            if (!this.dataCollectionListeners.contains(listener)) {
                this.dataCollectionListeners.add((DataCollectionListener)listener);
            }
        }
        if (listener instanceof DeviceBatteryListener) {
            if (this.batteryListeners == null) {
                this.batteryListeners = new CopyOnWriteArrayList<DeviceBatteryListener>();
            }
            if (!this.batteryListeners.contains(listener)) {
                this.batteryListeners.add((DeviceBatteryListener)listener);
            }
        }
        if (listener instanceof NetworkInfoListener) {
            if (this.networkListeners == null) {
                this.networkListeners = new CopyOnWriteArrayList<NetworkInfoListener>();
            }
            if (!this.networkListeners.contains(listener)) {
                this.networkListeners.add((NetworkInfoListener)listener);
            }
        }
        if (listener instanceof LocationCollectionListener) {
            if (this.locationListeners == null) {
                this.locationListeners = new CopyOnWriteArrayList<LocationCollectionListener>();
            }
            if (!this.locationListeners.contains(listener)) {
                this.locationListeners.add((LocationCollectionListener)listener);
            }
        }
        if (listener instanceof NoSignalCollectionListener) {
            if (this.noSignalListeners == null) {
                this.noSignalListeners = new CopyOnWriteArrayList<NoSignalCollectionListener>();
            }
            if (!this.noSignalListeners.contains(listener)) {
                this.noSignalListeners.add((NoSignalCollectionListener)listener);
            }
        }
    }

    /**
     * Removes the listener from each list whose interface it implements; lists never created, or
     * listeners never added, are left as they are.
     */
    public void removeListener(final Listener listener) {
        if (this.initialSetupListeners != null && listener instanceof InitialSetupListener) {
            this.initialSetupListeners.remove(listener);
        }
        if (this.lifeCycleListeners != null && listener instanceof M2SDKLifeCycleListener) {
            this.lifeCycleListeners.remove(listener);
        }
        if (this.dataCollectionListeners != null && listener instanceof DataCollectionListener) {
            this.dataCollectionListeners.remove(listener);
        }
        if (this.batteryListeners != null && listener instanceof DeviceBatteryListener) {
            this.batteryListeners.remove(listener);
        }
        if (this.networkListeners != null && listener instanceof NetworkInfoListener) {
            this.networkListeners.remove(listener);
        }
        if (this.locationListeners != null && listener instanceof LocationCollectionListener) {
            this.locationListeners.remove(listener);
        }
        if (this.noSignalListeners != null && listener instanceof NoSignalCollectionListener) {
            this.noSignalListeners.remove(listener);
        }
    }

    /**
     * apply makes the value visible to readers in this process at once and writes it to disk in
     * the background.
     */
    public void setInitialSetupComplete(final boolean complete) {
        final SharedPreferences.Editor edit = SdkController.appContext.getSharedPreferences("InitialScoreing", 0).edit();
        edit.putBoolean("InitialSetupServiceComplete", complete);
        edit.apply();
    }

    /**
     * Checks the Wi-Fi network (type 1 is ConnectivityManager.TYPE_WIFI); when the service or the
     * network-state permission is missing it reports false instead of failing.
     */
    public boolean isWifiConnected(final Context context) {
        final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService("connectivity");
        NetworkInfo networkInfo;
        if (connectivityManager == null || !PermissionChecker.hasNetworkState(context)) {
            networkInfo = null;
        }
        else {
            networkInfo = connectivityManager.getNetworkInfo(1);
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Updates the in-memory flag and persists it; the earliest-submit timestamp is overwritten on
     * every call that enables submission and left unchanged when disabling.
     */
    public void setSubmitData(final boolean submitData) {
        this.model.submitData = submitData;
        final StringBuilder sb = new StringBuilder();
        sb.append(submitData);
        sb.append(" - ");
        sb.append(System.currentTimeMillis());
        logger.i("M2SDKController", "SetSubmitData", sb.toString());
        final SharedPreferences.Editor edit = this.getPreferences().edit();
        edit.putBoolean("submit_data", submitData);
        if (submitData) {
            edit.putLong("earleiest_data_submit_date", System.currentTimeMillis());
        }
        edit.apply();
    }

    /**
     * Schedules the nightly transmission alarm, then passes several early-return checks before
     * starting collection. It returns early when settings disable the service, when the service
     * already runs (only location updates are restarted) or when storage is under the limit.
     */
    public void startDataCollection(final Context context) {
        M2SDKModel.getInstance().setCurrentState(M2SdkLifeCycleInfo.STATE_START_MONITORING);
        logger.v("M2SDKController", "startDataCollection");
        final long currentTimeMillis = System.currentTimeMillis();
        // The first alarm is set for tomorrow at 23:00 plus a random minute from 0 to 49; for
        // example, nextInt returning 17 gives tomorrow at 23:17:00.
        final int minute = new Random().nextInt(50);
        final Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 23, minute, 0);
        final long timeInMillis = calendar.getTimeInMillis();
        final AlarmManager alarmManager = (AlarmManager)SdkController.appContext.getSystemService("alarm");
        final Context appContext = SdkController.appContext;
        final Intent intent = new Intent(appContext, M2SdkReceiver.class);
        intent.putExtra(M2SdkReceiver.ALARM_FLAG, M2SdkReceiver.ALARM_TRANSMISSION_ID);
        intent.setAction(M2SdkReceiver.ALARM_TRANSMISSION_ACTION);
        final PendingIntent broadcast = PendingIntent.getBroadcast(appContext, M2SdkReceiver.ALARM_TRANSMISSION_ID, intent, 0);
        // Cancels any earlier alarm that used the same request code, action and receiver before
        // setting the new one.
        alarmManager.cancel(broadcast);
        long firstDelay;
        // Because the target is tomorrow, it is normally later than now, so firstDelay is the gap
        // to it. The first trigger is now plus that gap, and the alarm repeats every 28800000 ms,
        // which is 8 hours.
        if (timeInMillis < currentTimeMillis) {
            firstDelay = currentTimeMillis - timeInMillis + 86400000L;
        }
        else {
            firstDelay = timeInMillis - currentTimeMillis;
        }
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTimeMillis + firstDelay, 28800000L, broadcast);
        this.tracker.incrementStat(MonitoringStats.MonitoringStatKey.START_MONITORING);
        if (!this.model.sdkSettings.runMonitoringService) {
            logger.i("M2SDKController", "Start Monitoring Failed", "runMonitoringService is true");
            return;
        }
        // If the service is already collecting, only the model flag and location updates are
        // refreshed, and nothing below runs.
        if (MonitorService.monitoringEnabled) {
            if (!this.model.isMonitoring()) {
                this.model.setMonitoring(true);
            }
            LocationHelper.startLocationUpdates(SdkController.appContext);
            logger.i("M2SDKController", "Start Monitoring Failed", "M2SdkService is already running");
            return;
        }
        // isStorageFull may rescan mounts; with under 5 MB free, the service is not started.
        if (this.isStorageFull()) {
            this.tracker.incrementStat(MonitoringStats.MonitoringStatKey.START_MONITORING_STORAGE_FULL);
            logger.i("M2SDKController", "Start Monitoring Failed", "Storage is Full");
            return;
        }
        boolean serviceRunning = false;
        // Scans running services for MonitorService; the result is only logged.
        final Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager)SdkController.appContext.getSystemService("activity")).getRunningServices(Integer.MAX_VALUE).iterator();
        while (iterator.hasNext()) {
            if (MonitorService.class.getName().equals(iterator.next().service.getClassName())) {
                serviceRunning = true;
                break;
            }
        }
        logger.v("M2SDKController", "start monitoring " + serviceRunning);
        this.tracker.incrementStat(MonitoringStats.MonitoringStatKey.START_MONITORING_START_SERVICE);

        // Start the collection in the service
        MonitorService.logger.i("M2SdkService", "startDataCollection");
        // The service keeps only a weak reference to the context; its stats are initialized on
        // first use.
        MonitorService.contextRef = new WeakReference<>(context.getApplicationContext());
        if (MonitorService.stats == null) {
            MonitorService.initialize(context);
        }
        MonitorService.stats.incrementStat(MonitoringStats.MonitoringStatKey.SERVICE_MONITOR);
        if (!MonitorService.monitoringEnabled) {
            MonitorService.stats.incrementStat(MonitoringStats.MonitoringStatKey.SERVICE_MONITORING_INITIALIZE);
            MonitorService.logger.i("M2SdkService", "Initialize service...", "");
            final SharedPreferences servicePreferences = context.getSharedPreferences("com.pelmelix.m2appinsight.sdk.service.M2SdkService", 0);
            final SharedPreferences.Editor editor = servicePreferences.edit();
            // Stored version codes below 274 are raised to 274, and those below 36 also set
            // isGooglePlayServicesLibIncluded in EulaSettings; a first run reads 0 and takes both
            // branches.
            final int versionCode = servicePreferences.getInt("version_code", 0);
            if (versionCode < 274) {
                if (versionCode < 36) {
                    final SharedPreferences.Editor eulaEditor = SdkController.appContext.getSharedPreferences("EulaSettings", 0).edit();
                    eulaEditor.putBoolean("isGooglePlayServicesLibIncluded", true);
                    eulaEditor.apply();
                }
                editor.putInt("version_code", 274);
                editor.apply();
            }
            MonitorService.notificationManager = (NotificationManager)context.getSystemService("notification");
            // This is the flag that stopMonitoring tests to decide whether to tear the service
            // down, and that the check above uses to skip restarting it.
            MonitorService.monitoringEnabled = true;
            MonitorService.prepare(context);
            // Only with network and Wi-Fi permissions is the service's controller registered as a
            // network info listener and the network monitor started; stopMonitoring stops that
            // monitor and removes the listener again.
            if (PermissionChecker.hasNetworkAndWifi(context)) {
                final NetworkMonitoringController networkController = NetworkMonitoringController.getInstance(context);
                MonitorService.networkController = networkController;
                final SdkController serviceController = MonitorService.controller;
                if (networkController.networkInfoListeners == null) {
                    networkController.networkInfoListeners = new CopyOnWriteArrayList<>();
                }
                if (!networkController.networkInfoListeners.contains(serviceController)) {
                    networkController.networkInfoListeners.add(serviceController);
                }
                (MonitorService.networkMonitor = NetworkInfoMonitoringUtil.getInstance(context)).start(context);
            }
            MonitorService.collectionUtility = CollectionUtility.getInstance();
            // startRunnable is posted before collectDataRunnable on the same handler, so it runs
            // first.
            MonitorService.getHandler().post(MonitorService.startRunnable);
            MonitorService.logger.i("M2SdkService", "Getting to collection of data in Service");
            MonitorService.getHandler().post(MonitorService.collectDataRunnable);
            // Flag 2 makes each LifeCycleNotifier call onM2SdkStarted.
            MonitorService.controller.notifyLifeCycle(2, null);
            final AlarmManager serviceAlarmManager = (AlarmManager)context.getSystemService("alarm");
            if (serviceAlarmManager != null) {
                final Intent checkRunningIntent = IntentBuilder.create(context, M2SdkReceiver.class, M2SdkReceiver.ACTION_CHECK_RUNNING);
                try {
                    // The check-running alarm uses request code 0 and FLAG_UPDATE_CURRENT, and
                    // stopMonitoring builds the same PendingIntent to cancel it. As an RTC time,
                    // 600000 ms is long past, so the first delivery is not delayed; it then
                    // repeats about every ten minutes.
                    serviceAlarmManager.setInexactRepeating(AlarmManager.RTC, 600000L, 600000L, PendingIntent.getBroadcast(context, 0, checkRunningIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                catch (SecurityException e) {
                    MonitorService.logger.e("M2SdkService", "Error setting check running alarm", e);
                }
            }
        }
        else {
            MonitorService.logger.i("M2SdkService", "Already marked for running. Wont restart collect data. (should be collecting already)");
        }

        // Signal collection and the location broadcast run whether or not the service branch above
        // was taken, and the model is marked monitoring last.
        SignalStrengthCollector.startCollection(SdkController.appContext);
        // LocationReceiver's start: location updates and the screen and Wi-Fi receiver.
        SdkController.appContext.sendBroadcast(IntentBuilder.create(SdkController.appContext, M2SdkReceiver.class, "com.pelmelix.sdk.location.action.START_COLLECTION"));
        this.model.setMonitoring(true);
        logger.i("M2SDKController", "Start Monitoring Success", "M2SdkService startDataCollection finished.");
    }

    /**
     * Sets the repeating data-transmission alarm every 10800000 ms (3 hours) on Wi-Fi and every
     * 43200000 ms (12 hours) otherwise. It first fires at the last transmit time plus that
     * interval or, if that moment has passed, one minute from now.
     */
    public void setupTransmissionAlarm(final boolean force) {
        logger.i("M2SDKController", "Setting up Data Transmission Alarm");
        final boolean wifiConnected = this.isWifiConnected(SdkController.appContext);
        final SharedPreferences sharedPreferences = SdkController.appContext.getSharedPreferences("EulaSettings", 0);
        long lastTransmitTime;
        // A missing LastTransmitTime is seeded with the current time and saved, so the first alarm
        // falls one full interval after the first setup.
        if ((lastTransmitTime = sharedPreferences.getLong("LastTransmitTime", 0L)) == 0L) {
            lastTransmitTime = System.currentTimeMillis();
            sharedPreferences.edit().putLong("LastTransmitTime", lastTransmitTime).apply();
        }
        long delay;
        if (wifiConnected) {
            delay = 10800000L;
        }
        else {
            delay = 43200000L;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(delay + "");
        sb.append("");
        logger.i("M2SDKController", "Transmission time delay", sb.toString());
        // The alarm is rescheduled only when the Wi-Fi state differs from the model or the caller
        // sets force.
        if (this.model.isWifiConnected != wifiConnected || force) {
            this.model.isWifiConnected = wifiConnected;
            long currentTimeMillis;
            // Example on Wi-Fi: last transmit at 09:00 and now 10:00 gives a first trigger at
            // 12:00; if now is 13:00, the trigger is 13:01.
            if (lastTransmitTime + delay > System.currentTimeMillis()) {
                currentTimeMillis = lastTransmitTime + delay;
            }
            else {
                currentTimeMillis = System.currentTimeMillis() + 60000L;
            }
            final Intent intent = new Intent(SdkController.appContext, M2SdkReceiver.class);
            intent.setAction("com.pelmelix.m2appinsight.sdk.action.TRANSMIT_DATA");
            // Request code 0 with FLAG_UPDATE_CURRENT makes this alarm replace the previous
            // transmission alarm rather than add another.
            final PendingIntent broadcast = PendingIntent.getBroadcast(SdkController.appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            final AlarmManager alarmManager = (AlarmManager)SdkController.appContext.getSystemService("alarm");
            try {
                SdkController.logger.v("M2SDKController", "Set Data Transmission Alarm", new Date(currentTimeMillis).toString() + " delay: " + delay);
            }
            catch (AssertionError assertionError) {}
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, currentTimeMillis, delay, broadcast);
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.US);
            final StringBuilder message = new StringBuilder();
            message.append("Update Data Transmit Time: Wifi - ");
            message.append(wifiConnected);
            message.append(", ");
            message.append(simpleDateFormat.format(new Date(currentTimeMillis)));
            message.append(", ");
            message.append(delay);
            logger.v("M2SDKController", message.toString());
        }
    }

    public SharedPreferences getPreferences() {
        return SdkController.appContext.getSharedPreferences("com.pelmelix.m2appinsight.sdk.preferences", 0);
    }

    public boolean isMonitoringAutomatic() {
        return SdkController.appContext.getSharedPreferences("EulaSettings", 0).getBoolean("isMonitoringAutomatic", true);
    }

    /**
     * Fans each signal-strength update out to this controller's own network listeners, one
     * SignalStrengthNotifier per listener posted to the main looper.
     */
    @Override
    public void signalStrengthChanged(final MobileNetworkSignalInfo mobileNetworkSignalInfo) {
        logger.d("NetworkMonitoringController", "Controller signalStrengthChanged");
        if (this.networkListeners != null && this.networkListeners.size() > 0) {
            final Iterator<NetworkInfoListener> iterator = this.networkListeners.iterator();
            while (iterator.hasNext()) {
                final SignalStrengthNotifier signalStrengthNotifier = new SignalStrengthNotifier(iterator.next(), mobileNetworkSignalInfo);
                new Handler(Looper.getMainLooper()).post(signalStrengthNotifier);
            }
        }
    }

    /**
     * Sums free megabytes across /data and any sdcard mount points listed in /proc/mounts and
     * reports full when the total is under 5 MB; between scans the cached model value is reused.
     */
    public boolean isStorageFull() {
        // Storage is measured again only when unknown or after four hours
        if (this.model.freeStorageSpace <= 0L || SystemClock.elapsedRealtime() - this.model.timeOfLastStorageCheck > 14400000L) {
            this.model.timeOfLastStorageCheck = SystemClock.elapsedRealtime();
            final ArrayList<String> list = new ArrayList<String>();
            BufferedReader bufferedReader = null;
            try {
                bufferedReader = new BufferedReader(new FileReader("/proc/mounts"));
                while (true) {
                    final String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Each /proc/mounts line holds device, mount point and type separated by
                    // spaces; field 1 is kept when it is /data or ends in an sdcard name such as
                    // /mnt/sdcard0.
                    final String[] split = line.split(" +");
                    if (split.length < 3 || (!split[1].matches("/data/?") && !split[1].matches(".*/sdcard[a-zA-Z_0-9-]*/?"))) {
                        continue;
                    }
                    list.add(split[1]);
                }
                // A host without Android's mount layout lists neither: its data directory is
                // measured instead.
                if (list.isEmpty()) {
                    list.add(Environment.getDataDirectory().getPath());
                }
                long total = 0L;
                long free = 0L;
                for (final String mountPoint : list) {
                    try {
                        final StatFs statFs = new StatFs(mountPoint);
                        // Integer division truncates each mount to whole megabytes, so 1.9 MB
                        // counts as 1; for example, mounts with 3 MB and 1 MB free sum to 4, which
                        // is under 5 and reports full.
                        final long totalMb = statFs.getBlockCountLong() * statFs.getBlockSizeLong() / 1048576L;
                        final long freeMb = statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / 1048576L;
                        SdkController.logger.v("Low Storage", " ");
                        SdkController.logger.v("Low Storage", "dir " + mountPoint);
                        SdkController.logger.v("Low Storage", "total " + totalMb);
                        SdkController.logger.v("Low Storage", "free " + freeMb);
                        total += totalMb;
                        free += freeMb;
                    }
                    catch (IllegalArgumentException ex) {
                        SdkController.logger.e("M2SDKController", "Error Reading - " + mountPoint);
                    }
                }
                // If reading /proc/mounts fails, these fields keep their previous values, while
                // the check time has already been stamped above.
                this.model.totalStorageSpace = total;
                this.model.freeStorageSpace = free;
            }
            catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            finally {
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // A freeStorageSpace of 0 counts as unknown in the condition above, so the next call scans
        // again.
        return this.model.freeStorageSpace < 5L;
    }

    /**
     * Copies the value at column index 10 of the first deviceinfo_tbl row into the deviceinfo
     * preferences as deviceGuid. Nothing is written before setUpController sets databaseHelper, on
     * an empty table or for a null value; any exception is printed and the cursor is still closed.
     */
    public void saveDeviceUuid() {
        Cursor cursor = null;
        try {
            if (databaseHelper != null) {
                cursor = databaseHelper.getReadableDatabase().rawQuery("SELECT * FROM deviceinfo_tbl", null);
                if (cursor.moveToFirst()) {
                    String uuid = cursor.getString(10);
                    logger.d("M2SDKController", "Save Device UUID = " + uuid);
                    if (uuid != null) {
                        SharedPreferences sharedPreferences = SdkController.appContext.getSharedPreferences("com.pelmelix.m2appinsight.sdk.vo.deviceinfo", 0);
                        if (sharedPreferences != null) {
                            sharedPreferences.edit().putString("deviceGuid", uuid).apply();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * SETUP_CONTROLLER is counted on every call, CONTROLLER_SETUP only on success. The method
     * returns false, leaving isSetUp false so a later call retries, when the database has no
     * device info.
     */
    public boolean setUpController() {
        tracker.incrementStat(MonitoringStats.MonitoringStatKey.SETUP_CONTROLLER);
        logger.i("M2SDKController", "Setting up SDK Controller - " + this);
        if (isSetUp) {
            logger.i("M2SDKController", "Controller set up failed because it should be already set up");
            return true;
        }
        model.sdkSettings.load(appContext);
        databaseHelper = DatabaseHelper.getInstance();
        model.device = databaseHelper.getDeviceInfo();
        if (model.device == null) {
            logger.i("M2SDKController", "Controller set up failed because sdk model device is null");
            return false;
        }
        // The model's Wi-Fi state is set first, so the alarm call below sees no change; passing
        // true for force makes it reschedule anyway.
        model.isWifiConnected = isWifiConnected(appContext);
        setupTransmissionAlarm(true);
        isSetUp = true;
        tracker.incrementStat(MonitoringStats.MonitoringStatKey.CONTROLLER_SETUP);
        logger.d("M2SDKController", "Finished Setting up SDK Controller - " + this);
        return true;
    }

    /**
     * Stops signal and location collection every time; the service teardown below runs only when
     * monitoringEnabled was set, and the model is marked not monitoring in both cases.
     */
    public void stopMonitoring() {
        if (this.tracker != null) {
            this.tracker.incrementStat(MonitoringStats.MonitoringStatKey.STOP_MONITORING);
        }
        SignalStrengthCollector.stopCollection(SdkController.appContext);
        final Context applicationContext = SdkController.appContext.getApplicationContext();
        LocationHelper.getHandler().post(new StopLocationTask(applicationContext));
        final boolean wasMonitoring = MonitorService.monitoringEnabled;
        if (wasMonitoring) {
            // Shut down the service's collection
            final Context serviceContext = SdkController.appContext;
            // Clearing the flag here means a later startDataCollection takes the full
            // initialization path again.
            MonitorService.monitoringEnabled = false;
            // The final database update thread is skipped when storage is under the 5 MB limit.
            if (!MonitorService.controller.isStorageFull() && wasMonitoring) {
                new MonitorService.UpdateDatabaseThread("Update Database").start();
            }
            final NetworkInfoMonitoringUtil networkMonitor = MonitorService.networkMonitor;
            if (networkMonitor != null) {
                networkMonitor.stop();
                final NetworkMonitoringController networkController = MonitorService.networkController;
                final SdkController serviceController = MonitorService.controller;
                final CopyOnWriteArrayList<NetworkInfoListener> networkInfoListeners = networkController.networkInfoListeners;
                if (networkInfoListeners != null) {
                    networkInfoListeners.remove(serviceController);
                }
            }
            final Handler handler = MonitorService.handler;
            if (handler != null) {
                // Removes only pending collectDataRunnable posts; a run already in progress on the
                // thread is not interrupted.
                handler.removeCallbacks(MonitorService.collectDataRunnable);
            }
            final NotificationManager notificationManager = MonitorService.notificationManager;
            if (notificationManager != null) {
                notificationManager.cancel(1);
            }
            try {
                // quit drops pending messages and join waits up to 5 seconds, so the thread may
                // still be alive afterwards, as the next log line reports.
                MonitorService.handlerThread.quit();
                MonitorService.handlerThread.join(5000L);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            MonitorService.logger.v("M2SdkService", "onDestroy end - thread is alive - " + MonitorService.handlerThread.isAlive() + " " + MonitorService.handlerThread.getState());
            MonitorService.handlerThread = null;
            final BroadcastReceiver receiver = MonitorService.receiver;
            if (receiver != null) {
                // Unregister failures, such as a receiver that was never registered, are ignored
                // so the rest of the teardown still runs.
                try {
                    SdkController.appContext.unregisterReceiver(receiver);
                }
                catch (Exception e) {}
                MonitorService.receiver = null;
            }
            MonitorService.model.deviceBatteryStats.reset();
            MonitorService.logger.i("M2SdkService", "M2SdkService Destroyed", "");
            // proper_shutdown goes into the same preferences file that startDataCollection uses
            // for version_code.
            serviceContext.getSharedPreferences("com.pelmelix.m2appinsight.sdk.service.M2SdkService", 0).edit().putBoolean("proper_shutdown", true).apply();
            // Flag 4 makes each LifeCycleNotifier call onM2SdkStopped.
            MonitorService.controller.notifyLifeCycle(4, null);
            final AlarmManager alarmManager = (AlarmManager)serviceContext.getSystemService("alarm");
            if (alarmManager != null) {
                // Built with the same receiver, action, request code 0 and flag as in
                // startDataCollection, so it matches and cancels the check-running alarm.
                final PendingIntent broadcast = PendingIntent.getBroadcast(serviceContext, 0, IntentBuilder.create(serviceContext, M2SdkReceiver.class, M2SdkReceiver.ACTION_CHECK_RUNNING), PendingIntent.FLAG_UPDATE_CURRENT);
                try {
                    alarmManager.cancel(broadcast);
                }
                catch (SecurityException e) {
                    MonitorService.logger.e("M2SdkService", "Error cancelling check running alarm", e);
                }
            }
            MonitorService.model.setMonitoring(false);
        }
        logger.v("M2SDKController", "stop monitoring");
        this.model.setMonitoring(false);
    }

    /**
     * Handles message codes 105 and 106 the same way: if bound, it removes the outer controller's
     * replyMessenger from the service's clients and clears the binding fields; other codes go to
     * Handler's default handling.
     */
    public class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            SdkController controller;
            switch(message.what) {
                case 105:
                    controller = SdkController.this;
                    if(controller.isBound) {
                        MonitorService.clients.remove(controller.replyMessenger);
                        controller.serviceMessenger = null;
                        controller.isBound = false;
                    }
                    break;
                case 106:
                    controller = SdkController.this;
                    if(controller.isBound) {
                        MonitorService.clients.remove(controller.replyMessenger);
                        controller.serviceMessenger = null;
                        controller.isBound = false;
                    }
                    break;
                default:
                    super.handleMessage(message);
            }

        }
    }
}
