/*
 * Keeps a single SQLiteOpenHelper for the SDK's data and builds every table on first open from the
 * TableColumns and LocationColumns column lists. It also writes one starting device row. Writes go
 * through synchronized insert methods that map each record's column values with putValue and store
 * the new row id on the record. Reads build an optional WHERE clause with Query, bind every value
 * as a text parameter and order rows by time. They rebuild records column by column from the
 * cursor.
 */
package app.export;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.context.SdkController;

import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiNetworkInfo;

import device.DeviceInfoRow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's SQLite database "appMonitor": signal, no-signal, Wi-Fi, location, battery, network
 * diagnostic and device tables. Callers lock on the instance around multi-step work.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "appMonitor";
    private static final int DATABASE_VERSION = 1;
    /**
     * Created on the first getInstance call and shared until clearInstance.
     */
    private static DatabaseHelper instance;

    public M2SdkLogger logger = M2SdkLogger.getLogger();
    private final Context context;

    /**
     * Keeps the application context so the shared helper never holds an activity; synchronized so
     * two threads cannot create two helpers.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public static synchronized DatabaseHelper getInstance() {
        // SdkController.appContext must be set before the first call that creates the instance.
        return getInstance(SdkController.appContext);
    }

    /**
     * The next getInstance builds a new helper; this one is not closed here.
     */
    public static synchronized void clearInstance() {
        instance = null;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE applog_tbl (id INTEGER PRIMARY KEY AUTOINCREMENT, log_date INTEGER)");
        // Each table's columns come from its column list, whose first entry is replaced by the id
        // key in createTable.
        createTable(db, "mobile_signal_info_tbl", TableColumns.mobileSignalColumns);
        createTable(db, "no_signal_tbl", TableColumns.cellLocationColumns);
        createTable(db, "wifi_info_tbl", TableColumns.wifiColumns);
        // getWifiInfo reads transmitted by name, so this column must exist; wifiColumns must not
        // list transmitted itself, or this ALTER would add it twice.
        db.execSQL("ALTER TABLE wifi_info_tbl ADD COLUMN transmitted INTEGER DEFAULT 0");
        createTable(db, "location_tbl", LocationColumns.columns);
        createTable(db, "battery_tbl", TableColumns.batteryColumns);
        createTable(db, "deviceinfo_tbl", TableColumns.settingsColumns);
        createTable(db, "devicestats_tbl", TableColumns.usageStatsColumns);
        // Keyed by the date text, so there is at most one row per date.
        db.execSQL("CREATE TABLE bad_signals_tbl (date TEXT PRIMARY KEY, twoCount INTEGER, threeCount INTEGER, "
                + "fourCount INTEGER, fiveCount INTEGER, noNetwork INTEGER)");
        db.execSQL(NetworkDiagnosticTestResults.CREATE_TABLE);

        // Seeds the single row getDeviceInfo reads: data collection on, notification bar off, and
        // a random m2_uuid that is new each time the database is created.
        ContentValues device = new ContentValues();
        device.put("max_memory", Runtime.getRuntime().maxMemory());
        device.put("num_cores", Runtime.getRuntime().availableProcessors());
        device.put("collect_data", 1);
        device.put("notification_bar", 0);
        device.put("device_type", Build.MANUFACTURER + " " + Build.MODEL);
        device.put("m2_uuid", UUID.randomUUID().toString());
        db.insert("deviceinfo_tbl", null, device);
    }

    /** The first column is the row id; the others are NUMERIC, which keeps text that is no number. */
    private static void createTable(SQLiteDatabase db, String table, String[] columns) {
        // columns[0] is skipped and replaced by the id key, so every column list must start with
        // its id column.
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 1; i < columns.length; i++) {
            // For example {"id", "a", "transmitted"} gives CREATE TABLE t (id INTEGER PRIMARY KEY
            // AUTOINCREMENT, a NUMERIC, transmitted INTEGER DEFAULT 0).
            sql.append(", ").append(columns[i]).append(columns[i].equals("transmitted") ? " INTEGER DEFAULT 0" : " NUMERIC");
        }
        db.execSQL(sql.append(")").toString());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    public SQLiteDatabase openDatabase() {
        return getWritableDatabase();
    }

    public String getDatabasePath() {
        return context.getDatabasePath(DATABASE_NAME).getPath();
    }

    public long getDatabaseSize() {
        // Size of the main database file only; File.length gives 0 if it does not exist yet.
        return new File(getDatabasePath()).length();
    }

    public String[] getColumnNames(String table) {
        // LIMIT 0 returns no rows but the cursor still has the column names; the table name is
        // pasted in unquoted, so it must be a plain table name.
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM " + table + " LIMIT 0", null)) {
            return cursor.getColumnNames();
        }
    }

    public DeviceInfoRow getDeviceInfo() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT * FROM deviceinfo_tbl", null)) {
            // An empty table gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            DeviceInfoRow device = new DeviceInfoRow();
            // Columns are read by position, so the table's column order must stay id, monthly
            // allowance, estimated usage, billing start, pay period, max memory, cores, collect
            // data, notification bar, device type, m2_uuid.
            device.id = cursor.getLong(0);
            device.monthlyAllowance = cursor.getLong(1);
            device.estimatedDataUsage = cursor.getLong(2);
            device.billingStartDate = cursor.getLong(3);
            device.payPeriodDuration = cursor.getInt(4);
            device.maxMemory = cursor.getLong(5);
            device.numCores = cursor.getInt(6);
            // Stored as 0 or 1; any non-zero value reads as true.
            device.collectData = cursor.getInt(7) != 0;
            device.notificationBar = cursor.getInt(8) != 0;
            device.deviceType = cursor.getString(9);
            device.m2Uuid = cursor.getString(10);
            return device;
        }
    }

    /** Stores the record and sets its id to the new row's id. */
    public synchronized boolean insertRecord(MobileNetworkSignalInfo info) {
        ContentValues values = new ContentValues();
        for (String column : TableColumns.mobileSignalColumns) {
            // The id column is left out so SQLite assigns it.
            if (!column.equals("id")) {
                putValue(values, column, info.getColumnValue(column));
            }
        }
        // insert returns -1 on failure, so the record's id becomes -1 and false is returned.
        info.id = getDatabase().insert("mobile_signal_info_tbl", null, values);
        return info.id != -1;
    }

    public synchronized boolean saveNoNetworkSignalInfo(NoNetworkSignalInfo info) {
        ContentValues values = new ContentValues();
        for (String column : TableColumns.cellLocationColumns) {
            if (!column.equals("id")) {
                putValue(values, column, info.getColumnValue(column));
            }
        }
        info.id = getDatabase().insert("no_signal_tbl", null, values);
        return info.id != -1;
    }

    public synchronized boolean insertWifiNetworkInfo(WifiNetworkInfo info) {
        ContentValues values = new ContentValues();
        values.put("time_stamp", info.timestamp);
        values.put("ssid", info.ssid);
        values.put("ip_address", info.ipAddress);
        values.put("connection_speed", info.linkSpeed);
        values.put("connected_wifi_band_frequency", info.frequency);
        values.put("signal_strength_dbm", info.rssi);
        values.put("locationTimeStamp", info.locationTime);
        values.put("locationProvider", info.provider);
        values.put("latitude", info.latitude);
        values.put("longitude", info.longitude);
        values.put("accuracy", info.accuracy);
        values.put("dataRx", info.rxBytes);
        values.put("dataTx", info.txBytes);
        // transmitted is not set, so new rows take its default of 0.
        info.id = getDatabase().insert("wifi_info_tbl", null, values);
        return info.id != -1;
    }

    private static void putValue(ContentValues values, String column, Object value) {
        // SQL NULL for null, 1 or 0 for a Boolean, the number itself for a Number, and the
        // toString text for anything else.
        if (value == null) {
            values.putNull(column);
        } else if (value instanceof Boolean) {
            values.put(column, (Boolean) value ? 1 : 0);
        } else if (value instanceof Number) {
            values.put(column, value instanceof Double || value instanceof Float
                    ? (Double) ((Number) value).doubleValue() : (Long) ((Number) value).longValue());
        } else {
            values.put(column, value.toString());
        }
    }

    /**
     * Records of one SIM slot (all slots for null or Integer.MAX_VALUE, the unknown slot) with a
     * timeStamp between begin and end, both inclusive, oldest first.
     */
    public ArrayList<MobileNetworkSignalInfo> getMobileSignalEntries(Integer simSlot, long begin, long end) {
        // Every other filter is null and skipped, and the long bounds are boxed to always apply.
        return getMobileSignalInfoEntries(simSlot, null, null, null, null, null, null, begin, end);
    }

    /**
     * Records inside the box (each bound may be null), of the network type name (null for any),
     * at most limit rows, between begin and end.
     */
    public ArrayList<MobileNetworkSignalInfo> getMobileSignalInfoEntries(Integer simSlot, Float minLongitude,
            Float minLatitude, Float maxLongitude, Float maxLatitude, String networkType, Integer limit,
            Long begin, Long end) {
        Query query = new Query();
        // Integer.MAX_VALUE, like null, adds no slot filter, so records of every slot are
        // returned.
        query.where(simSlot != null && simSlot != Integer.MAX_VALUE, "simslot = ?", simSlot);
        query.where(minLongitude != null, "longitude >= ?", minLongitude);
        query.where(minLatitude != null, "latitude >= ?", minLatitude);
        query.where(maxLongitude != null, "longitude <= ?", maxLongitude);
        query.where(maxLatitude != null, "latitude <= ?", maxLatitude);
        // Case-insensitive, so "lte" matches "LTE".
        query.where(networkType != null, "networkTypeString = ? COLLATE NOCASE", networkType);
        query.where(begin != null, "timeStamp >= ?", begin);
        query.where(end != null, "timeStamp <= ?", end);
        ArrayList<MobileNetworkSignalInfo> result = new ArrayList<>();
        // Ordered by timeStamp ascending; a null limit returns every matching row.
        try (Cursor cursor = query.run(getReadableDatabase(), "mobile_signal_info_tbl", "timeStamp", limit, null)) {
            while (cursor.moveToNext()) {
                MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
                // Fills the record by column name, so any column in the table reaches
                // setColumnValue.
                readColumns(info, cursor);
                result.add(info);
            }
        }
        return result;
    }

    public ArrayList<NoNetworkSignalInfo> getNoSignalEntries(Integer simSlot, long begin, long end) {
        Query query = new Query();
        query.where(simSlot != null && simSlot != Integer.MAX_VALUE, "simslot = ?", simSlot);
        // Both time bounds always apply here; only the slot filter is optional.
        query.where(true, "timeStamp >= ?", begin);
        query.where(true, "timeStamp <= ?", end);
        ArrayList<NoNetworkSignalInfo> result = new ArrayList<>();
        try (Cursor cursor = query.run(getReadableDatabase(), "no_signal_tbl", "timeStamp", null, null)) {
            while (cursor.moveToNext()) {
                NoNetworkSignalInfo info = new NoNetworkSignalInfo();
                // readColumns takes a MobileNetworkSignalInfo, so NoNetworkSignalInfo is passed as
                // one and filled the same way.
                readColumns(info, cursor);
                result.add(info);
            }
        }
        return result;
    }

    private static void readColumns(MobileNetworkSignalInfo info, Cursor cursor) {
        String[] columns = cursor.getColumnNames();
        for (int i = 0; i < columns.length; i++) {
            info.setColumnValue(columns[i], cursor, i);
        }
    }

    /** Wi-Fi samples between begin and end (null for no bound), oldest first. */
    public List<WifiNetworkInfo> getWifiInfo(Long begin, Long end) {
        Query query = new Query();
        query.where(begin != null, "time_stamp >= ?", begin);
        query.where(end != null, "time_stamp <= ?", end);
        List<WifiNetworkInfo> result = new ArrayList<>();
        try (Cursor cursor = query.run(getReadableDatabase(), "wifi_info_tbl", "time_stamp", null, null)) {
            while (cursor.moveToNext()) {
                WifiNetworkInfo info = new WifiNetworkInfo();
                // Looked up by name: a missing column throws IllegalArgumentException instead of
                // reading the wrong one.
                info.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                info.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("time_stamp"));
                info.ssid = cursor.getString(cursor.getColumnIndexOrThrow("ssid"));
                info.ipAddress = cursor.getString(cursor.getColumnIndexOrThrow("ip_address"));
                // Nullable columns become null rather than 0, so "not measured" stays apart from a
                // zero reading.
                info.linkSpeed = readInt(cursor, "connection_speed");
                info.frequency = readInt(cursor, "connected_wifi_band_frequency");
                info.rssi = readInt(cursor, "signal_strength_dbm");
                int index = cursor.getColumnIndexOrThrow("locationTimeStamp");
                info.locationTime = cursor.isNull(index) ? null : cursor.getLong(index);
                info.provider = cursor.getString(cursor.getColumnIndexOrThrow("locationProvider"));
                index = cursor.getColumnIndexOrThrow("latitude");
                info.latitude = cursor.isNull(index) ? null : cursor.getDouble(index);
                index = cursor.getColumnIndexOrThrow("longitude");
                info.longitude = cursor.isNull(index) ? null : cursor.getDouble(index);
                index = cursor.getColumnIndexOrThrow("accuracy");
                info.accuracy = cursor.isNull(index) ? null : cursor.getFloat(index);
                index = cursor.getColumnIndexOrThrow("dataRx");
                info.rxBytes = cursor.isNull(index) ? null : cursor.getLong(index);
                index = cursor.getColumnIndexOrThrow("dataTx");
                info.txBytes = cursor.isNull(index) ? null : cursor.getLong(index);
                info.transmitted = cursor.getInt(cursor.getColumnIndexOrThrow("transmitted"));
                result.add(info);
            }
        }
        return result;
    }

    private static Integer readInt(Cursor cursor, String column) {
        int index = cursor.getColumnIndexOrThrow(column);
        return cursor.isNull(index) ? null : cursor.getInt(index);
    }

    /**
     * Reads from the cursor's current position to the end and does not close it; the caller owns
     * the cursor.
     */
    public List<NetworkDiagnosticTestResults> parseNetworkDiagnosticResults(Cursor cursor) {
        ArrayList<NetworkDiagnosticTestResults> results = new ArrayList<>();
        while (cursor.moveToNext()) {
            results.add(new NetworkDiagnosticTestResults(cursor));
        }
        return results;
    }

    /** Tests started between start and end, oldest first; transmitted (null for any) filters. */
    public List<NetworkDiagnosticTestResults> getNetworkDiagnosticTestResults(long start, long end, Integer limit,
            Integer offset, Boolean transmitted) {
        Query query = new Query();
        query.where(true, "startTest >= ?", start);
        query.where(true, "startTest <= ?", end);
        // Skipped when transmitted is null; TRUE matches transmitted = 1 and FALSE matches 0.
        query.where(transmitted != null, "transmitted = ?", transmitted != null && transmitted ? 1 : 0);
        // An offset given without a limit is dropped by Query.run.
        try (Cursor cursor = query.run(getReadableDatabase(), NetworkDiagnosticTestResults.TABLE, "startTest",
                limit, offset)) {
            return parseNetworkDiagnosticResults(cursor);
        }
    }

    /**
     * Average charge ("charge") or drain ("drain") rate, in percent per minute, of the battery
     * rows of the last periodMillis; 0 without rows.
     */
    public double getAverageRate(long periodMillis, String kind) {
        // Any kind other than "charge", including null, is treated as drain.
        boolean charge = "charge".equals(kind);
        String sql = "SELECT AVG(" + (charge ? "charge_reading" : "drain_reading")
                + ") FROM battery_tbl WHERE charging_or_draining = ? AND date_time >= ?";
        // Charge rows carry 0 and drain rows 1 in charging_or_draining; the cutoff is now minus
        // the period, so 3,600,000 ms covers the last hour.
        try (Cursor cursor = getReadableDatabase().rawQuery(sql, new String[]{charge ? "0" : "1",
                String.valueOf(System.currentTimeMillis() - periodMillis)})) {
            // AVG over no rows is NULL, which gives 0.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getDouble(0) : 0;
        }
    }

    /** A WHERE clause built from conditions that apply, with their values as parameters. */
    private static class Query {
        private final StringBuilder where = new StringBuilder();
        /**
         * Holds one text value per condition, added in the same order as the conditions, so each ?
         * binds to its own value.
         */
        private final List<String> args = new ArrayList<>();

        void where(boolean applies, String condition, Object value) {
            if (applies) {
                where.append(where.length() == 0 ? "" : " AND ").append(condition);
                // Values are bound as text; callers pass applies as false for null values, since
                // String.valueOf(null) would bind the word "null".
                args.add(String.valueOf(value));
            }
        }

        Cursor run(SQLiteDatabase db, String table, String orderBy, Integer limit, Integer offset) {
            // SQLite's "offset,limit" form: offset 20 and limit 10 give "20,10"; limit alone gives
            // "10".
            String limitText = limit == null ? null : (offset == null ? "" : offset + ",") + limit;
            // With no conditions the selection is null, which returns every row; null columns
            // select all of them.
            return db.query(table, null, where.length() == 0 ? null : where.toString(),
                    args.toArray(new String[0]), null, null, orderBy, limitText);
        }
    }
}
