/*
 * Receives the SDK's signal and data callbacks and turns them into history entries for areas and
 * refresh listeners. One instance comes from getInstance. Its constructor posts setup work to an
 * "ApplicationThread" handler, which registers with M2Sdk, creates the aggregate, history and
 * battery tables, records the first-run start time, runs the history migrator and notifies refresh
 * listeners. Each signal is also posted to that handler, where it is filtered by location and SIM
 * slot and buffered. While busyCount is positive, at most once per five seconds, the buffer
 * becomes HistoryEntry objects passed to JalleNexManager and the listeners. onDataSaved clears
 * both buffers and reloads zones.
 */
package jallenex;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.interfaces.listener.DataCollectionListener;
import com.pelmelix.sdk.interfaces.listener.NetworkInfoListener;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import com.pelmelix.jallenex.maps.utils.HistoryMigrator;

import androidx.core.content.ContextCompat;

import history.HistoryRecord;

import listeners.AreaDataListener;

import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;

import app.signals.SignalDatabase;

import util.HandlerUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.ConcurrentModificationException;

public class SignalMonitor implements DataCollectionListener, NetworkInfoListener  {
    public static SignalMonitor instance = null;
    public SharedPreferences prefs;
    public ArrayList<AreaDataListener> refreshableListeners = new ArrayList<>();
    public Context context;
    public ArrayList<com.pelmelix.sdk.vo.MobileNetworkSignalInfo> recentSignals = new ArrayList<>();
    public Handler handler;
    public JalleNexManager jalleNexManager;
    public SubscriptionManager subscriptionManager = null;
    public ArrayList<HistoryRecord> historyList = new ArrayList<>();
    public HistoryMigrator historyMigrator;
    /**
     * Starts at -1 so the first flush is allowed immediately, since uptimeMillis is never
     * negative.
     */
    public long nextUploadTime = -1;
    /**
     * Raised by beginBatch and lowered by endBatch; buffered signals are flushed only while it is
     * above zero, so each begin needs a matching end.
     */
    public int busyCount = 0;
    public M2SdkLogger logger = M2SdkLogger.getLogger();

    public SignalMonitor(final Context context) throws Exception {
        if (instance != null)
            throw new Exception("This is a singleton.  Only one instance should be created.");
        // Assigned before any other work, so a nested getInstance during construction returns this
        // object instead of building another.
        instance = this;
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.jalleNexManager = JalleNexManager.getInstance(this.context);
        // The setup below and each callback's processing are posted to this handler, so they run
        // one at a time in posting order.
        handler = HandlerUtil.createHandler("ApplicationThread");
        handler.post(new Runnable() {
            @Override
            public void run() {
                M2Sdk.registerListener(SignalMonitor.this);

                SignalDatabase db = SignalDatabase.getInstance(SignalMonitor.this.context);
                // Each of these zoom levels gets its own agg_table_<level> table below.
                int[] zoomLevels = new int[]{3, 5, 7, 9, 11, 13, 15, 17, 19, 21, 22};

                // Store the zoom levels as a comma separated list
                StringBuilder builder = new StringBuilder();
                for (int zoomLevel : zoomLevels) {
                    // Produces "3,5,7,9,11,13,15,17,19,21,22," with a trailing comma.
                    builder.append(zoomLevel + ",");
                }
                SharedPreferences.Editor editor = db.prefs.edit();
                editor.putString("storedZoomLevels", builder.toString());
                // commit writes synchronously, so the zoom list is stored before the tables are
                // created.
                editor.commit();

                // Create tables
                SQLiteDatabase sqlDb = db.openWritable();
                for(int zoomLevel: zoomLevels){
                    // IF NOT EXISTS makes this a no-op for tables that already exist, so it can
                    // run on every start.
                    String SQL_CREATE_AGG_ENTRIES =
                            "CREATE TABLE IF NOT EXISTS agg_table_" + zoomLevel + "(" +
                                    "    id                     INTEGER PRIMARY KEY, " +
                                    "    latitude               REAL, " +
                                    "    longitude              REAL, " +
                                    "    dateStart              INTEGER, " +
                                    "    dateEnd                INTEGER, " +
                                    "    accuracy               FLOAT, " +
                                    "    accuracyCount          INTEGER, " +
                                    "    providers              TEXT, " +
                                    "    signalAverages         TEXT, " +
                                    "    signalCounts           TEXT)" ;
                    sqlDb.execSQL(SQL_CREATE_AGG_ENTRIES);
                }



                sqlDb = db.openReadable();
                Cursor c = null;

                try {
                    c = sqlDb.rawQuery("SELECT name FROM sqlite_master WHERE type='table'",null);
                    if (c.moveToFirst()) {
                        while ( !c.isAfterLast() ) {
                            String tableName = c.getString( 0 );
                            c.moveToNext();
                        }
                    }
                }
                finally {
                    c.close();
                }


                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy HH:mm");

                String zoomLevelsStored = db.getStoredZoomLevels().toString();

                // Create tables
                 sqlDb = db.openWritable();
                // The day, week and month history tables use the same columns as the aggregate
                // tables.
                sqlDb.execSQL("CREATE TABLE IF NOT EXISTS day_history_table(    id                     INTEGER PRIMARY KEY,     latitude               REAL,     longitude              REAL,     dateStart              INTEGER,     dateEnd                INTEGER,     accuracy               FLOAT,     accuracyCount          INTEGER,     providers              TEXT,     signalAverages         TEXT,     signalCounts           TEXT)");
                sqlDb.execSQL("CREATE TABLE IF NOT EXISTS week_history_table(    id                     INTEGER PRIMARY KEY,     latitude               REAL,     longitude              REAL,     dateStart              INTEGER,     dateEnd                INTEGER,     accuracy               FLOAT,     accuracyCount          INTEGER,     providers              TEXT,     signalAverages         TEXT,     signalCounts           TEXT)");
                sqlDb.execSQL("CREATE TABLE IF NOT EXISTS month_history_table(    id                     INTEGER PRIMARY KEY,     latitude               REAL,     longitude              REAL,     dateStart              INTEGER,     dateEnd                INTEGER,     accuracy               FLOAT,     accuracyCount          INTEGER,     providers              TEXT,     signalAverages         TEXT,     signalCounts           TEXT)");

                // One battery-rate table per period: day, week and month.
                sqlDb.execSQL("CREATE TABLE IF NOT EXISTS day_battery_rate_table(    id                     INTEGER PRIMARY KEY,     dateStart              INTEGER,     dateEnd                INTEGER,     batteryDrainLevel      INTEGER,     batteryDrainTime       INTEGER,     batteryChargeLevel     INTEGER,     batteryChargeTime      INTEGER )");
                sqlDb.execSQL("CREATE TABLE IF NOT EXISTS week_battery_rate_table(    id                     INTEGER PRIMARY KEY,     dateStart              INTEGER,     dateEnd                INTEGER,     batteryDrainLevel      INTEGER,     batteryDrainTime       INTEGER,     batteryChargeLevel     INTEGER,     batteryChargeTime     INTEGER )");
                sqlDb.execSQL("CREATE TABLE IF NOT EXISTS month_battery_rate_table(    id                     INTEGER PRIMARY KEY,     dateStart              INTEGER,     dateEnd                INTEGER,     batteryDrainLevel      INTEGER,     batteryDrainTime       INTEGER,     batteryChargeLevel     INTEGER,     batteryChargeTime      INTEGER )");

                db.createCustomTables(db.getWritableDatabase());


                // On first run, record the start of today as the initial time.
                if (!prefs.getBoolean("first_run_complete", false)){
                    SharedPreferences.Editor edit = SignalMonitor.this.prefs.edit();
                    Calendar calendar = Calendar.getInstance();
                    // Truncates now to local midnight; a first run at 14:35 stores that day's
                    // 00:00:00.000 in the default time zone as initial_time.
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    edit.putBoolean("first_run_complete", true);
                    edit.putLong("initial_time", calendar.getTimeInMillis());
                    // apply writes asynchronously, unlike the commit used for the zoom levels.
                    edit.apply();
                }

                historyMigrator = new HistoryMigrator(SignalMonitor.this.context);

                historyMigrator.collectJalleNex();
                // Listeners are refreshed only after all of the setup above has finished on the
                // handler thread.
                notifyRefreshables(SignalMonitor.this);


            }
        });

    }

    public static SignalMonitor getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new SignalMonitor(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Runs on the caller's thread; a listener that adds to or removes from refreshableListeners
     * during refresh makes the ArrayList iterator throw ConcurrentModificationException.
     */
    public static void notifyRefreshables(SignalMonitor monitor) {
        for (AreaDataListener l : monitor.refreshableListeners) {
            l.refresh();
        }
    }


    /**
     * Returns null when there is no manager, READ_PHONE_STATE is not granted, the API is below 22,
     * no subscription is active, or the list changes while it is read.
     */
    public static SubscriptionInfo[] getSubscriptionInfos(Context context, SubscriptionManager manager) {
        SubscriptionInfo[] infos = null;
        if (manager != null) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                try {
                    int count = manager.getActiveSubscriptionInfoCount();
                    if (count > 0) {
                        infos = (SubscriptionInfo[]) manager.getActiveSubscriptionInfoList().toArray(new SubscriptionInfo[count]);
                    }
                } catch (ConcurrentModificationException e) {
                    e.printStackTrace();
                }
            }
        }
        return infos;
    }

    public void beginBatch() {
        this.busyCount++;
    }

    /**
     * Integer.MAX_VALUE means the slot is unknown. On API 29 and up, the default subscription's
     * slot index is returned. On API 22 to 28 with permission, API 24 and up match the default id
     * against the active subscriptions, while older versions answer only for a single SIM; with
     * two SIMs on API 23 the result is MAX_VALUE.
     */
    public int getDefaultSimSlot() {
        boolean defaultSub = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // defaultSub ends up true only when no valid default subscription exists, which leads
            // to the MAX_VALUE return.
            if (SubscriptionManager.getDefaultSubscriptionId() != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                defaultSub = false;
            }
            if (defaultSub) {
                return Integer.MAX_VALUE;
            }
            return SubscriptionManager.getSlotIndex(SubscriptionManager.getDefaultSubscriptionId());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionInfo[] infos = getSubscriptionInfos(this.context, getSubscriptionManager(this.context));
            if (infos != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    int defaultId = SubscriptionManager.getDefaultSubscriptionId();
                    for (SubscriptionInfo info : infos) {
                        if (info.getSubscriptionId() == defaultId) {
                            return info.getSimSlotIndex();
                        }
                    }
                } else if (infos.length == 1) {
                    return infos[0].getSimSlotIndex();
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * API 24 and up use the system default, mapping INVALID_SUBSCRIPTION_ID to MAX_VALUE; API 22
     * and 23 take the first active subscription; everything else gives MAX_VALUE.
     */
    public int getDefaultSubscriptionId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int defaultId = SubscriptionManager.getDefaultSubscriptionId();
            if (defaultId == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
                return Integer.MAX_VALUE;
            }
            return defaultId;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                SubscriptionInfo[] infos = getSubscriptionInfos(this.context, getSubscriptionManager(this.context));
                if (infos != null && infos.length > 0) {
                    return infos[0].getSubscriptionId();
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Cached after the first lookup; below API 22 the field stays null and null is returned.
     */
    public SubscriptionManager getSubscriptionManager(Context context) {
        if (this.subscriptionManager == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            SubscriptionManager mSubscriptionManager = (SubscriptionManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            this.subscriptionManager = mSubscriptionManager;
            if (mSubscriptionManager == null) {
                // Fallback used when getSystemService returns null.
                this.subscriptionManager = SubscriptionManager.from(context.getApplicationContext());
            }
        }
        return this.subscriptionManager;
    }

    /**
     * Reports 1 when there is no manager, no permission or no active subscription list, so a
     * device with zero active SIMs also counts as 1.
     */
    public int getSimCount() {
        SubscriptionManager subscriptionManager = getSubscriptionManager(this.context);
        if (subscriptionManager != null && ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            SubscriptionInfo[] infos = getSubscriptionInfos(this.context, subscriptionManager);
            if (infos == null) {
                return 1;
            }
            return infos.length;
        }
        return 1;
    }

    public void endBatch() {
        this.busyCount--;
    }

    /**
     * Reloads the signal history after the SDK has saved data.
     */
    @Override
    public void onDataSaved() {
        // Created here if the constructor's posted setup has not yet assigned the migrator.
        if(historyMigrator == null){
            historyMigrator = new HistoryMigrator(context);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                historyMigrator.collectJalleNex();

                // Both buffers are emptied before loadZones, so its replay of historyList finds no
                // entries.
                recentSignals.clear();
                historyList.clear();

                // Reloads the zones from the database in the same posted task that cleared the
                // buffers.
                jalleNexManager.loadZones();

                notifyRefreshables(SignalMonitor.this);
            }
        });
    }


    @Override
    public void onDataCollected(int count) {

    }

    /**
     * Called when signal strength changes
     */
    @Override
    public void signalStrengthChanged(MobileNetworkSignalInfo signal) {
        // Logged on the callback's own thread, before the work is posted.
        logger.d("NetworkMonitoringController", "JalleNex " );

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Null signals and signals without coordinates are dropped before any SIM lookup.
                if (signal == null){
                    return;
                }
                if(signal.latitude == null || signal.longitude == null) {
                    return;
                }
                getDefaultSimSlot();
                // With one SIM every signal passes; otherwise only signals from the default slot
                // are kept, so with default slot 0 a signal on slot 1 is dropped.
                if(getSimCount() != 1 && getDefaultSimSlot() != signal.simSlot){
                    return;
                }

                // Signals are buffered even while busyCount is zero, and they wait for the next
                // flush.
                recentSignals.add(signal);
                if(busyCount > 0) {
                    // Throttles flushes: a flush at uptime 10000 sets nextUploadTime to 15000, so
                    // a signal at 12000 is only buffered and one at 15001 flushes everything
                    // buffered.
                    if (nextUploadTime < SystemClock.uptimeMillis()) {
                        int newMeasurements = 0;
                        for (com.pelmelix.sdk.vo.MobileNetworkSignalInfo sample : recentSignals) {

                            CellSignal dcSample = HistoryMigrator.toSignalSample(sample);

                            // Samples with radio type 1 or 2 are dropped and don't count toward
                            // newMeasurements.
                            if(dcSample.getRadioType() == 2 || dcSample.getRadioType() == 1){
                                // Ignoring this one.
                                continue;
                            }

                            // Counts only the kept samples, so the sublist below covers exactly
                            // the entries this flush appended.
                            newMeasurements++;
                            // Add the signal to the history list
                            HistoryEntry historyEntry = HistoryMigrator.toHistoryEntry(dcSample);

                            historyList.add(historyEntry);

                            // See if this signal falls into any zones and notify the zone.
                            jalleNexManager.processMeasurement(historyEntry);
                        }
                        recentSignals.clear();


                        // With 10 prior entries and 3 kept, the size is 13 and subList(10, 13) is
                        // copied. The copy keeps listeners off a live view of historyList, which
                        // onDataSaved clears.
                        ArrayList<HistoryRecord> newData = new ArrayList<>(historyList.subList(historyList.size()-newMeasurements, historyList.size()));


                        // Listeners are called even when every sample was dropped, and they then
                        // receive an empty list.
                        for (AreaDataListener l : refreshableListeners) {
                            l.onNewData(newData);
                        }
                        // The throttle window is counted from the end of this flush.
                        nextUploadTime = SystemClock.uptimeMillis() + 5000;
                    }
                }
            }
        });
    }
}
