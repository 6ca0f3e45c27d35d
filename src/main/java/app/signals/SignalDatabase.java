/*
 * Stores cell signal samples and their aggregates in one SQLite database, behind a process-wide
 * instance from getInstance. Its cached read and write handles are opened through that static
 * instance, so getInstance must run before any query. Raw samples go into base_table through
 * saveSignalPoints and come back as CellSignal objects. Day, week and month history rows and
 * per-zoom agg_table_N rows come back as HistoryEntry objects. Polygon areas keep totals in
 * custom_area and time buckets in custom_agg_table, refreshed by updateCustomAreaAggregates. List
 * columns are comma-joined by joinList and parsed back, sized to HistoryRecord.signalTypes.
 */
package app.signals;

import util.HandlerUtil;
import history.HistoryRecord;
import app.signals.model.AggregateBucket;
import app.signals.model.Area;
import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;
import com.pelmelix.jallenex.maps.utils.HistoryMigrator;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * SQLiteOpenHelper calls onCreate when the signalTracker file has no schema yet, and onUpgrade
 * when its stored version is below DB_VERSION. Both run on the first getReadableDatabase or
 * getWritableDatabase call, not in the constructor.
 */
public class SignalDatabase extends SQLiteOpenHelper {
    public static final String BASE_TABLE = "base_table";
    public static final String SIGNAL_TRACKER_DB = "signalTracker";
    public static final String CUSTOM_AREA_TABLE = "custom_area";
    public static final String CUSTOM_AGG_TABLE = "custom_agg_table";
    private static final int DB_VERSION = 4;
    /**
     * Both calendars hold the moment of construction; padSignalValues compares period bounds
     * against dayStart and weekStart to choose which trailing-comma rule applies.
     */
    public Calendar dayStart = Calendar.getInstance();
    public Calendar weekStart = Calendar.getInstance();
    /**
     * Set lazily by getInstance. openReadable and openWritable call through this field rather than
     * through this, so it must be non-null before either is used.
     */
    public static SignalDatabase instance;
    /**
     * Default shared preferences, read by getStoredZoomLevels for the storedZoomLevels list.
     */
    public SharedPreferences prefs;
    /**
     * Cached handles. openReadable and openWritable reopen them whenever they are null or closed,
     * for example after close() in the import methods.
     */
    public SQLiteDatabase readableDb;
    public SQLiteDatabase writableDb;
    public Context appContext;

    /**
     * Only registers the signalTracker file name and DB_VERSION with the helper; no database is
     * opened until a handle is first requested.
     */
    public SignalDatabase(Context appContext) {
        super(appContext, SIGNAL_TRACKER_DB, null, DB_VERSION);

        prefs = PreferenceManager.getDefaultSharedPreferences(appContext);

        this.appContext = appContext;
    }

    /**
     * Copies the whole source in one transferTo call starting at position 0, writing into the
     * destination channel.
     */
    public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;

        try {
            fromChannel = fromFile.getChannel();
            toChannel = toFile.getChannel();

            fromChannel.transferTo(0, fromChannel.size(), toChannel);

        } finally {

            // The nested finally blocks make the destination channel close even when closing the
            // source channel throws.
            try {
                if (fromChannel != null) {
                    fromChannel.close();
                }
            } finally {

                if (toChannel != null) {
                    toChannel.close();
                }
            }
        }
    }

    /**
     * Synchronized so concurrent first calls create only one helper. The helper keeps the
     * application context rather than the caller's, and later calls ignore their argument.
     */
    public static synchronized SignalDatabase getInstance(Context c) {

        if (instance == null) {
            instance = new SignalDatabase(c.getApplicationContext());
        }
        return instance;
    }

    /**
     * Turns every row of the cursor into a CellSignal, in cursor order, and always closes the
     * cursor, so the caller must not reuse it. An empty cursor yields an empty list.
     */
    public final ArrayList<HistoryRecord> readSignalPoints(Cursor result) {

        ArrayList<HistoryRecord> points = new ArrayList<HistoryRecord>();

        try {
            if (result.moveToFirst()) {
                do {
                    CellSignal point = new CellSignal();

                    point.latitude = result.getDouble(result
                            .getColumnIndex("latitude"));

                    point.longitude = result.getDouble(result
                            .getColumnIndex("longitude"));

                    point.accuracy = result.getFloat(result
                            .getColumnIndex("accuracy"));
                    point.timestamp = result.getLong(result
                            .getColumnIndex("timeStamp"));
                    point.timeZone = result.getString(result
                            .getColumnIndex("timeZone"));

                    point.provider = result.getString(result
                            .getColumnIndex("networkOperatorName"));

                    point.signalType = result.getString(result
                            .getColumnIndex("networkTypeString"));

                    point.signalStrength = result.getFloat(result
                            .getColumnIndex("dbm"));

                    point.ecio = result.getInt(result
                            .getColumnIndex("ecio"));
                    point.rsrp = result.getInt(result
                            .getColumnIndex("rsrp"));
                    point.rsrq = result.getInt(result
                            .getColumnIndex("rsrq"));
                    point.bitErrorRate = result.getInt(result
                            .getColumnIndex("bitErrorRate"));
                    point.snr = result.getInt(result
                            .getColumnIndex("snr"));

                    point.networkMcc = result.getInt(result
                            .getColumnIndex("networkMcc"));

                    point.networkMnc = result.getInt(result
                            .getColumnIndex("networkMnc"));
                    point.roaming = result.getInt(result
                            .getColumnIndex("roaming"));

                    // Each nr column is read only when the cursor has it. A cursor without that
                    // column leaves the field at its default, while base_table has all of them
                    // after the version 3 upgrade.
                    if (result.getColumnIndex("nrAsuLevel") != -1) {
                        point.nrAsuLevel = result.getInt(result
                                .getColumnIndex("nrAsuLevel"));
                    }
                    if (result.getColumnIndex("nrCsiRsrp") != -1) {
                        point.nrCsiRsrp = result.getInt(result
                                .getColumnIndex("nrCsiRsrp"));
                    }
                    if (result.getColumnIndex("nrCsiRsrq") != -1) {
                        point.nrCsiRsrq = result.getInt(result
                                .getColumnIndex("nrCsiRsrq"));
                    }
                    if (result.getColumnIndex("nrCsiSinr") != -1) {
                        point.nrCsiSinr = result.getInt(result
                                .getColumnIndex("nrCsiSinr"));
                    }
                    if (result.getColumnIndex("nrDbm") != -1) {
                        point.nrDbm = result.getInt(result
                                .getColumnIndex("nrDbm"));
                    }
                    if (result.getColumnIndex("nrLevel") != -1) {
                        point.nrLevel = result.getInt(result
                                .getColumnIndex("nrLevel"));
                    }
                    if (result.getColumnIndex("nrSsRsrp") != -1) {
                        point.nrSsRsrp = result.getInt(result
                                .getColumnIndex("nrSsRsrp"));
                    }
                    if (result.getColumnIndex("nrSsRsrq") != -1) {
                        point.nrSsRsrq = result.getInt(result
                                .getColumnIndex("nrSsRsrq"));
                    }
                    if (result.getColumnIndex("nrSsSinr") != -1) {
                        point.nrSsSinr = result.getInt(result
                                .getColumnIndex("nrSsSinr"));
                    }
                    // Flags written as 1 or 0 by saveSignalPoints turn into booleans here; only
                    // the value 1 reads as true.
                    point.endcAvailable = result.getInt(result
                            .getColumnIndex("is5GConnected")) == 1;
                    point.carrierAggregation = result.getInt(result
                            .getColumnIndex("isUsingCarrierAggregation")) == 1;

                    points.add(point);

                } while (result.moveToNext());
            }
        } finally {
            result.close();
        }

        return points;
    }

    /**
     * Splits a comma-joined provider list, dropping empty pieces and the literal text null, which
     * joinList writes for a null element. For example "A,,null,B" gives [A, B], and null or empty
     * input gives an empty list.
     */
    public final ArrayList<String> splitProviders(String providerString) {
        ArrayList<String> providerList = new ArrayList<>();
        if (providerString == null || providerString.length() == 0) {
            return providerList;
        }
        String[] providers = providerString.split(",");
        for (int i = 0; i < providers.length; ++i) {
            if (providers[i] != null && providers[i].length() > 0 &&
                    !providers[i].equals("null")) {
                providerList.add(providers[i]);
            }
        }

        return providerList;
    }

    /**
     * Returns the cached readable handle, reopening it through the static instance when it is null
     * or has been closed.
     */
    public final SQLiteDatabase openReadable() {
        if (readableDb == null || !readableDb.isOpen()) {
            readableDb = instance.getReadableDatabase();
        }
        return readableDb;
    }

    /**
     * Shortcut for queryHistory with limitResults true, so month history is capped at its 6 latest
     * rows.
     */
    public ArrayList<HistoryEntry> getHistory(int zoomLevel) {

        return queryHistory(zoomLevel, true);
    }

    /**
     * Reads a whole history level oldest first: 0 is day, 1 is week, 2 and 3 are month. Zoom 2 with
     * limitResults keeps only the 6 latest rows, chosen newest first and re-sorted ascending, while
     * zoom 3 reads every month. Zoom outside 0..3 returns an empty list. Any exception is printed
     * and the rows read so far are returned.
     */
    public ArrayList<HistoryEntry> queryHistory(int zoomLevel, boolean limitResults) {

        SQLiteDatabase db;

        ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();

        String query;

        Cursor result = null;

        if (zoomLevel < 0 || zoomLevel > 3) {
            return entries;
        }

        if (zoomLevel == 0) {
            query = "SELECT * FROM day_history_table ORDER BY dateStart ASC";
        } else if (zoomLevel == 1) {
            query = "SELECT * FROM week_history_table ORDER BY dateStart ASC";
        } else if (zoomLevel == 2 && limitResults) {
            query = "SELECT * FROM (SELECT * FROM month_history_table ORDER BY dateStart DESC LIMIT 6) ORDER BY dateStart ASC";
        } else {
            query = "SELECT * FROM month_history_table ORDER BY dateStart ASC";
        }

        db = openReadable();

        try {
            result = db.rawQuery(query,
                    null);

            if (result.moveToFirst()) {
                do {
                    HistoryEntry entry = new HistoryEntry();
                    entry.id = result.getInt(result
                            .getColumnIndex("id"));
                    entry.latitude = result.getDouble(result
                            .getColumnIndex("latitude"));

                    entry.longitude = result.getDouble(result
                            .getColumnIndex("longitude"));

                    entry.accuracy = result.getFloat(result
                            .getColumnIndex("accuracy"));

                    entry.accuracyCount = result.getInt(result
                            .getColumnIndex("accuracyCount"));

                    entry.dateStart = result.getLong(result
                            .getColumnIndex("dateStart"));

                    entry.dateEnd = result.getLong(result
                            .getColumnIndex("dateEnd"));

                    entry.providers = splitProviders(result.getString(result.getColumnIndex("providers")));

                    // The parse methods pad or cut the lists to HistoryRecord.signalTypes length,
                    // so every entry carries lists of the same size whatever the stored string
                    // held.
                    entry.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));

                    entry.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));

                    entries.add(entry);
                } while (result.moveToNext());
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (result != null) {
                result.close();
            }
        }
        return entries;
    }

    /**
     * Rebuilds the count list from its comma-joined form and always returns exactly
     * HistoryRecord.signalTypes.length values. A string with too few values, or ending in a comma,
     * gets a 0 in front; parsed values then fill the list and zeros pad the tail. With three
     * signal types, "4," splits to [4] and yields [0, 4, 0], while "1,2,3," yields [0, 1, 2] and
     * drops the 3. A non-numeric piece throws NumberFormatException.
     */
    public final ArrayList<Integer> parseSignalCounts(String dataStringIn) {
        ArrayList<Integer> data = new ArrayList<>();

        if (dataStringIn != null && dataStringIn.length() > 0) {
            String[] values = dataStringIn.split(",");

            // A short or comma-terminated string is missing its leading value
            if (values.length < HistoryRecord.signalTypes.length ||
                    dataStringIn.charAt(dataStringIn.length() - 1) == ',') {
                data.add(0);
            }

            // offset is 1 after a prepended zero, which leaves room for one parsed value fewer.
            int offset = data.size();
            for (int i = 0; i + offset < HistoryRecord.signalTypes.length &&
                    i < values.length; ++i) {
                data.add(Integer.parseInt(values[i]));
            }
        }

        // Zero padding up to the signal type count; this also produces the whole result for null
        // or empty input.
        for (int i = data.size(); i < HistoryRecord.signalTypes.length; ++i) {
            data.add(0);
        }

        return data;
    }

    /**
     * Reads only the cursor's current row, without moving or closing the cursor. It leaves the nr
     * fields and the two connection flags unset.
     */
    public final CellSignal readSignalPoint(Cursor result) {

        CellSignal point = new CellSignal();

        point.latitude = result.getDouble(result
                .getColumnIndex("latitude"));

        point.longitude = result.getDouble(result
                .getColumnIndex("longitude"));

        point.accuracy = result.getFloat(result
                .getColumnIndex("accuracy"));
        point.timestamp = result.getLong(result
                .getColumnIndex("timeStamp"));
        point.timeZone = result.getString(result
                .getColumnIndex("timeZone"));
        point.provider = result.getString(result
                .getColumnIndex("networkOperatorName"));
        point.signalType = result.getString(result
                .getColumnIndex("networkTypeString"));
        point.signalStrength = result.getFloat(result
                .getColumnIndex("dbm"));
        point.ecio = result.getInt(result
                .getColumnIndex("ecio"));
        point.rsrp = result.getInt(result
                .getColumnIndex("rsrp"));
        point.rsrq = result.getInt(result
                .getColumnIndex("rsrq"));
        point.bitErrorRate = result.getInt(result
                .getColumnIndex("bitErrorRate"));
        point.snr = result.getInt(result
                .getColumnIndex("snr"));
        point.networkMcc = result.getInt(result
                .getColumnIndex("networkMcc"));
        point.networkMnc = result.getInt(result
                .getColumnIndex("networkMnc"));
        point.roaming = result.getInt(result
                .getColumnIndex("roaming"));

        return point;
    }

    /**
     * Normalizes a comma-joined value string to HistoryRecord.signalTypes.length entries,
     * prepending a 0 when the leading value is missing. Which strings count as missing depends on
     * the period. Before dayStart, a 7-value string ending in a comma also qualifies; a period
     * ending at or after weekStart uses the same rule with 8 values; otherwise only a short string
     * qualifies. With three types, "5,7" gives "0,5,7" and null gives "0,0,0".
     */
    public final String padSignalValues(String stringIn, long dateStart, long dateEnd) {
        StringBuilder signalData = new StringBuilder();

        int pos = 0;

        if (stringIn != null && stringIn.length() > 0) {
            String[] values = stringIn.split(",");
            boolean missingValues = false;
            // The branches are tested in order, so a period starting before dayStart uses the
            // 7-value rule even if it also ends after weekStart.
            if (dateStart < dayStart.getTimeInMillis()) {
                if (values.length < HistoryRecord.signalTypes.length ||
                        (values.length == 7 && stringIn.charAt(stringIn.length() - 1) == ',')) {
                    missingValues = true;
                    signalData.append("0");
                }
            } else if (dateEnd >= weekStart.getTimeInMillis()) {
                if (values.length < HistoryRecord.signalTypes.length ||
                        (values.length == 8 && stringIn.charAt(stringIn.length() - 1) == ',')) {
                    missingValues = true;
                    signalData.append("0");
                }
            } else {
                if (values.length < HistoryRecord.signalTypes.length) {
                    missingValues = true;
                    signalData.append("0");
                }
            }

            // The prepended "0" counts as a written value
            if (missingValues) {
                pos = 1;
            }

            // Copying stops once the prepended zero plus the copied values reach the type count,
            // so surplus values are dropped. A comma goes before every value except the first
            // character written.
            for (int i = 0; i + (missingValues ? 1 : 0) < HistoryRecord.signalTypes.length &&
                    i < values.length; ++i) {
                ++pos;

                if (signalData.length() > 0) {
                    signalData.append(",");
                }
                signalData.append(values[i]);
            }
        }

        // pos counts the values already written, so this only tops the string up to
        // signalTypes.length with zeros.
        for (int i = pos; i < HistoryRecord.signalTypes.length; ++i) {
            ++pos;

            signalData.append(signalData.length() > 0 ? ",0" : "0");
        }

        return signalData.toString();

    }

    /**
     * IF NOT EXISTS lets both onCreate and the version 2 upgrade call this without failing on
     * tables already present. custom_agg_table is keyed by area id, timeMetric and dateStart, so
     * each area holds one bucket per level and start time; updateCustomAreaAggregates updates
     * buckets by that key.
     */
    public void createCustomTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS custom_area(" +
                "    id                     INTEGER PRIMARY KEY, " +
                "    poly                   TEXT, " +
                "    name                   TEXT," +
                "    accuracy               FLOAT, " +
                "    accuracyCount          INTEGER, " +
                "    providers              TEXT, " +
                "    signalAverages               TEXT," +
                "    signalCounts           TEXT," +
                "    firstPoint             INTEGER," +
                "    lastPoint              INTEGER)");

        db.execSQL("CREATE TABLE IF NOT EXISTS custom_agg_table(" +
                "    id                     INTEGER, " +
                "    timeMetric             INTEGER, " +
                "    dateStart              INTEGER, " +
                "    dateEnd                INTEGER, " +
                "    accuracy               FLOAT, " +
                "    accuracyCount          INTEGER, " +
                "    providers              TEXT, " +
                "    signalAverages         TEXT, " +
                "    signalCounts           TEXT, " +
                "    PRIMARY KEY (id, timeMetric, dateStart))");
    }

    /**
     * Chooses between raw samples and aggregates by zoom. The stored level list must hold at least
     * one value, because its last element is read as the finest level; above it, base_table rows
     * strictly inside the bounds are returned. Otherwise the first stored level, in list order,
     * that is not below zoom is queried. With levels 4,8,12, a zoom of 6 reads agg_table_8 and a
     * zoom of 13 reads raw samples. If no level qualifies, the result is empty.
     */
    public ArrayList<HistoryRecord> queryAreaPoints(double latMin, double lngMin, double latMax, double lngMax, int zoom) {

        ArrayList<HistoryRecord> points = new ArrayList<HistoryRecord>();

        ArrayList<Integer> zoomLevels = getStoredZoomLevels();

        if (zoom > zoomLevels.get(zoomLevels.size() - 1)) {

            ArrayList<CellSignal> signalPoints = new ArrayList<CellSignal>();


            String query = "SELECT * FROM " + SignalDatabase.BASE_TABLE
                    + " WHERE " + "latitude < " + latMax
                    + " AND latitude > " + latMin + " AND longitude < "
                    + lngMax + " AND longitude > " + lngMin;


            // readSignalPoints closes this cursor once it has read it.
            Cursor result = openReadable().rawQuery(query, null);

            return readSignalPoints(result);
        }

        for (int i : zoomLevels) {

            if (zoom > i) continue;

            return queryAggregatesInBounds(latMin, lngMin, latMax, lngMax, i);
        }

        return points;
    }

    /**
     * Loads every custom area with its decoded polygon, value lists, point range and three bucket
     * maps. The accuracy, accuracyCount and providers columns are not read into the Area here.
     */
    public ArrayList<Area> getCustomAreas() {
        SQLiteDatabase db;

        ArrayList<Area> areas = new ArrayList<Area>();

        String query = "SELECT * FROM " + CUSTOM_AREA_TABLE;

        Cursor result = null;

        db = openReadable();

        try {
            result = db.rawQuery(query,
                    null);

            if (result.moveToFirst()) {
                do {

                    Area area = new Area();

                    area.id = result.getInt(result
                            .getColumnIndex("id"));
                    area.polygon = (HandlerUtil.decodePath(result.getString(result
                            .getColumnIndex("poly"))));
                    area.name = result.getString(result
                            .getColumnIndex("name"));

                    area.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));
                    area.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));

                    area.firstPoint = result.getLong(result
                            .getColumnIndex("firstPoint"));

                    area.lastPoint = result.getLong(result
                            .getColumnIndex("lastPoint"));

                    // Each loadAggregates call runs its own query on the same handle while this
                    // cursor stays open. timeMetric 2, 1 and 0 fill the monthly, weekly and daily
                    // maps, keyed by bucket start.
                    loadAggregates(area.id, 2, area.monthlyBuckets);
                    loadAggregates(area.id, 1, area.weeklyBuckets);
                    loadAggregates(area.id, 0, area.dailyBuckets);

                    areas.add(area);
                } while (result.moveToNext());
            }

        } finally {
            result.close();
        }

        return areas;
    }

    /**
     * Float counterpart of parseSignalCounts with the same leading-zero and padding rules. With
     * three signal types, "2.5," becomes [0.0, 2.5, 0.0]; a malformed number throws
     * NumberFormatException.
     */
    public final ArrayList<Float> parseSignalAverages(String dataStringIn) {
        ArrayList<Float> data = new ArrayList<>();

        if (dataStringIn != null && dataStringIn.length() > 0) {
            String[] values = dataStringIn.split(",");

            // A short or comma-terminated string is missing its leading value
            if (values.length < HistoryRecord.signalTypes.length ||
                    dataStringIn.charAt(dataStringIn.length() - 1) == ',') {
                data.add((float) 0.0f);
            }

            int offset = data.size();
            for (int i = 0; i + offset < HistoryRecord.signalTypes.length &&
                    i < values.length; ++i) {
                data.add(Float.parseFloat(values[i]));
            }
        }

        for (int i = data.size(); i < HistoryRecord.signalTypes.length; ++i) {
            data.add((float) 0.0f);
        }

        return data;
    }

    /**
     * Same lazy reopen as openReadable, for the writable handle.
     */
    public final SQLiteDatabase openWritable() {

        if (writableDb == null || !writableDb.isOpen()) {

            writableDb = instance.getWritableDatabase();
        }

        return writableDb;
    }

    /**
     * Walks every row but returns only the last one read, or null for an empty cursor. It does not
     * close the cursor; that stays with the caller. Both callers here run queries that return at
     * most one row.
     */
    public final HistoryEntry readHistoryEntry(Cursor result) {

        HistoryEntry he = null;

        if (result.moveToFirst()) {
            do {
                he = new HistoryEntry();
                he.id = result.getInt(result.getColumnIndex("id"));
                he.latitude = result.getDouble(result.getColumnIndex("latitude"));
                he.longitude = result.getDouble(result.getColumnIndex("longitude"));
                he.accuracy = result.getFloat(result.getColumnIndex("accuracy"));
                he.accuracyCount = result.getInt(result.getColumnIndex("accuracyCount"));
                he.dateStart = (result.getLong(result.getColumnIndex("dateStart")));
                he.dateEnd = (result.getLong(result.getColumnIndex("dateEnd")));
                he.providers = splitProviders(result.getString(result.getColumnIndex("providers")));

                he.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));
                he.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));

            } while (result.moveToNext());
        }

        return he;
    }

    /**
     * Closes this helper, then overwrites the appMonitor database path with the content behind the
     * URI, but only when a file already exists there; otherwise nothing is copied and false is
     * returned. The resolver stream is cast to FileInputStream, so a provider giving another
     * stream type throws ClassCastException. The Toast needs a thread with a Looper.
     */
    public boolean importAppMonitorDb(Context pContext, Uri backupFile) throws IOException {
        String appmon = "appMonitor";
        this.close();

        File dbFile = appContext.getDatabasePath(appmon);
        File copyFile = appContext.getDatabasePath(appmon);

        if (dbFile.exists()) {
            copyFile((FileInputStream) pContext.getContentResolver().openInputStream(backupFile), new FileOutputStream(copyFile));
        } else {
            return false;
        }
        openWritable().close();

        Toast.makeText(this.appContext, "Database imported", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Adds every bucket of one area and level to the map, keyed by dateStart. The table's primary
     * key makes dateStart unique within an area and level, so rows never replace each other,
     * though keys already in the map are overwritten. An unknown area adds nothing.
     */
    public void loadAggregates(int areaId, int zoomLevel, HashMap<Long, AggregateBucket> map) {
        String query = "SELECT * FROM custom_agg_table WHERE id = " + areaId + " AND timeMetric = " + zoomLevel;

        SQLiteDatabase db;

        Cursor result = null;

        db = openReadable();

        try {
            result = db.rawQuery(query, null);

            if (result.moveToFirst()) {
                do {
                    AggregateBucket b = new AggregateBucket();
                    int id = result.getInt(result.getColumnIndex("id"));
                    b.timeMetric = result.getInt(result.getColumnIndex("timeMetric"));
                    b.dateStart = result.getLong(result.getColumnIndex("dateStart"));
                    b.dateEnd = result.getLong(result.getColumnIndex("dateEnd"));
                    b.providers = result.getString(result.getColumnIndex("providers"));
                    b.accuracy = result.getFloat(result.getColumnIndex("accuracy"));
                    b.accuracyCount = result.getInt(result.getColumnIndex("accuracyCount"));
                    b.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));
                    b.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));

                    map.put(b.dateStart, b);
                } while (result.moveToNext());
            }
        } finally {
            result.close();
        }
    }

    /**
     * Same steps as importAppMonitorDb, applied to this helper's own signalTracker file: close,
     * overwrite only if the file exists, then reopen.
     */
    public boolean importSignalTrackerDb(Context pContext, Uri backupFile) throws IOException {
        this.close();

        File dbFile = appContext.getDatabasePath(SIGNAL_TRACKER_DB);
        File copyFile = appContext.getDatabasePath(SIGNAL_TRACKER_DB);


        if (dbFile.exists()) {
            copyFile((FileInputStream) pContext.getContentResolver().openInputStream(backupFile), new FileOutputStream(copyFile));
        } else {
            return false;
        }
        // Opening a writable handle makes SQLiteOpenHelper run onUpgrade if the imported file
        // carries an older version. The handle is closed right away and reopened on the next
        // request.
        openWritable().close();

        Toast.makeText(this.appContext, "Database imported", Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * Writes entries into agg_table_N, where N is zoomLevel rounded up, so 3.2 targets
     * agg_table_4. An entry whose insert breaks a table constraint is merged into the stored row
     * with the same id through HistoryMigrator.aggregateEntries, and that row is written back with
     * update.
     */
    public void saveAggregates(ArrayList<HistoryEntry> entries, float zoomLevel) {

        SQLiteDatabase db = openWritable();

        for (HistoryEntry entry : entries) {
            ContentValues cv = new ContentValues();
            cv.put("id", entry.id);
            cv.put("latitude", entry.latitude);
            cv.put("longitude", entry.longitude);
            cv.put("accuracy", entry.accuracy);
            cv.put("accuracyCount", entry.accuracyCount);
            cv.put("dateStart", entry.dateStart);
            cv.put("dateEnd", entry.dateEnd);

            cv.put("providers", joinList(entry.providers));
            cv.put("signalAverages", joinList(entry.signalAverages));
            cv.put("signalCounts", joinList(entry.signalCounts));


            try {
                // insertOrThrow raises SQLiteConstraintException on a key clash, where insert
                // would only return -1; that exception is what sends the entry down the merge
                // path.
                db.insertOrThrow("agg_table_" + (int) Math.ceil(zoomLevel),
                        null, cv);

            } catch (SQLiteConstraintException e) {

                // The aggregate already exists: merge the new entry into the stored one
                ArrayList<HistoryEntry> dbAggregatesToMerge = new ArrayList<HistoryEntry>();
                dbAggregatesToMerge.add(entry);

                // If no row with the entry's id comes back, dbEntry stays a fresh HistoryEntry and
                // the merge starts from its defaults.
                SQLiteDatabase lookupDb = openWritable();
                String lookupQuery = "SELECT * FROM agg_table_" + (int) Math.ceil(zoomLevel) + " WHERE id = " + entry.id;
                HistoryEntry dbEntry = new HistoryEntry();
                Cursor result = null;

                try {
                    result = lookupDb.rawQuery(lookupQuery, null);

                    if (result.moveToFirst()) {
                        do {
                            dbEntry.id = result.getInt(result.getColumnIndex("id"));
                            dbEntry.latitude = result.getDouble(result.getColumnIndex("latitude"));
                            dbEntry.longitude = result.getDouble(result.getColumnIndex("longitude"));
                            dbEntry.accuracy = result.getFloat(result.getColumnIndex("accuracy"));
                            dbEntry.accuracyCount = result.getInt(result.getColumnIndex("accuracyCount"));
                            dbEntry.dateStart = result.getLong(result.getColumnIndex("dateStart"));
                            dbEntry.dateEnd = result.getLong(result.getColumnIndex("dateEnd"));
                            dbEntry.providers = splitProviders(result.getString(result.getColumnIndex("providers")));
                            dbEntry.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));
                            dbEntry.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));
                        } while (result.moveToNext());
                    }
                } finally {
                    result.close();
                }


                // The merge spans from the stored dateStart up to now. The row is then rewritten
                // from dbEntry's fields as they stand after the call, matched by id, which is not
                // itself rewritten.
                HistoryMigrator.aggregateEntries(dbEntry, dbAggregatesToMerge, dbEntry.dateStart, System.currentTimeMillis());


                SQLiteDatabase aggDb = openWritable();

                ContentValues cvAgg = new ContentValues();

                cvAgg.put("latitude", dbEntry.latitude);
                cvAgg.put("longitude", dbEntry.longitude);
                cvAgg.put("accuracy", dbEntry.accuracy);
                cvAgg.put("accuracyCount", dbEntry.accuracyCount);
                cvAgg.put("dateStart", dbEntry.dateStart);
                cvAgg.put("dateEnd", dbEntry.dateEnd);

                cvAgg.put("providers", joinList(dbEntry.providers));
                cvAgg.put("signalAverages", joinList(dbEntry.signalAverages));
                cvAgg.put("signalCounts", joinList(dbEntry.signalCounts));


                aggDb.update("agg_table_" + (int) Math.ceil(zoomLevel), cvAgg, "id=" + dbEntry.id, null);

            }
        }

    }

    /**
     * Appends an entry to the day, week or month table for zoomLevel 0, 1 or 2; any other level
     * writes nothing. No id is written, so trimHistory's lowest-id rule removes the earliest
     * insert.
     */
    public void addHistoryEntry(HistoryEntry entry, int zoomLevel) {

        SQLiteDatabase db = openWritable();

        ContentValues values = new ContentValues();
        values.put("latitude", entry.latitude);
        values.put("longitude", entry.longitude);
        values.put("accuracy", entry.accuracy);
        values.put("accuracyCount", entry.accuracyCount);
        values.put("dateStart", entry.dateStart);
        values.put("dateEnd", entry.dateEnd);

        values.put("providers", joinList(entry.providers));
        values.put("signalAverages", joinList(entry.signalAverages));
        values.put("signalCounts", joinList(entry.signalCounts));


        if (zoomLevel == 0) {
            db.insert(
                    "day_history_table",
                    null,
                    values);

            // Day history keeps at most 7 rows and week history 8. Once an insert pushes the count
            // past the cap, exactly one lowest-id row is removed, so a day table at 7 grows to 8
            // and returns to 7. Month history is never trimmed here.
            if (DatabaseUtils.queryNumEntries(db, "day_history_table")
                    > 7) {
                trimHistory(0);
            }
        } else if (zoomLevel == 1) {
            db.insert(
                    "week_history_table",
                    null,
                    values);


            if (DatabaseUtils.queryNumEntries(db, "week_history_table")
                    > 8) {
                trimHistory(1);
            }

        } else if (zoomLevel == 2) {
            db.insert(
                    "month_history_table",
                    null,
                    values);
        }

    }

    /**
     * Runs only when the file has no schema yet. It creates base_table with every column through
     * the version 3 nr fields, plus the custom area tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        synchronized (this) {

            db.execSQL("CREATE TABLE base_table("
                    + "    id                     INTEGER PRIMARY KEY, "
                    + "    timeStamp              INTEGER, "
                    + "    timeZone               TEXT, "
                    + "    networkTypeString      TEXT, "
                    + "    dbm                    REAL, "
                    + "    ecio                   REAL, "
                    + "    rsrp                   REAL, "
                    + "    rsrq                   REAL, "
                    + "    bitErrorRate           REAL, "
                    + "    snr                    REAL, "
                    + "    latitude               REAL, "
                    + "    longitude              REAL, "
                    + "    accuracy               REAL, "
                    + "    networkOperatorName    TEXT, "
                    + "    networkMnc             INTEGER, "
                    + "    networkMcc             INTEGER, "
                    + "    roaming                INTEGER, "

                    + "    nrAsuLevel             INTEGER, "
                    + "    nrCsiRsrp              INTEGER, "
                    + "    nrCsiRsrq              INTEGER, "
                    + "    nrCsiSinr              INTEGER, "
                    + "    nrDbm                  INTEGER, "
                    + "    nrLevel                INTEGER, "
                    + "    nrSsRsrp               INTEGER, "
                    + "    nrSsRsrq               INTEGER, "
                    + "    nrSsSinr               INTEGER, "
                    + "    is5GConnected          INTEGER, "
                    + "    isUsingCarrierAggregation INTEGER "
                    + ")");

            createCustomTables(db);
        }
    }

    /**
     * Applies each step the old file lacks, in order, so a version 1 file gets both blocks. Step 2
     * prepends "0,0," to every stored average and count list, turning "3,4" into "0,0,3,4", then
     * adds the custom tables. Step 3 adds the nr and connection flag columns to base_table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            // The aggregate tables to rewrite come from shared preferences, not the database, so
            // only the agg_table_N levels listed there get the extra zeros.
            ArrayList<Integer> storedZoomLevels = getStoredZoomLevels();

            for (Integer zoomLevel : storedZoomLevels) {
                String addSignalAverages = "UPDATE AGG_TABLE_" + zoomLevel + " SET signalAverages = \'0,0,\' || signalAverages, signalCounts = \'0,0,\' || signalCounts";

                db.execSQL(addSignalAverages);
            }

            String addSignalAveragesDay = "UPDATE day_history_table SET signalAverages = \'0,0,\' || signalAverages, signalCounts = \'0,0,\' || signalCounts";

            db.execSQL(addSignalAveragesDay);

            addSignalAveragesDay = "UPDATE week_history_table SET signalAverages = \'0,0,\' || signalAverages, signalCounts = \'0,0,\' || signalCounts";

            db.execSQL(addSignalAveragesDay);

            addSignalAveragesDay = "UPDATE month_history_table SET signalAverages = \'0,0,\' || signalAverages, signalCounts = \'0,0,\' || signalCounts";

            db.execSQL(addSignalAveragesDay);

            createCustomTables(db);
        }

        if (oldVersion < 3) {
            String alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrAsuLevel INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrCsiRsrp INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrCsiRsrq INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrCsiSinr INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrDbm INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrLevel INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrSsRsrp INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrSsRsrq INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN nrSsSinr INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN is5GConnected INTEGER";
            db.execSQL(alterQuery);
            alterQuery = "ALTER TABLE " + BASE_TABLE + " ADD COLUMN isUsingCarrierAggregation INTEGER";
            db.execSQL(alterQuery);
        }

    }

    /**
     * Inserts one base_table row per sample, then keeps only the 75000 newest rows by timeStamp.
     * Nullable nr fields and flags are put only when set, so missing values stay NULL instead of
     * becoming 0; the Boolean flags are stored as 1 or 0.
     */
    public void saveSignalPoints(ArrayList<CellSignal> points) {

        SQLiteDatabase db = openWritable();

        for (CellSignal point : points) {

            ContentValues cv = new ContentValues();
            cv.put("timeStamp", point.timestamp);
            cv.put("timeZone", point.timeZone);
            cv.put("networkTypeString", point.signalType);
            cv.put("dbm", point.signalStrength);
            cv.put("ecio", point.ecio);
            cv.put("rsrp", point.rsrp);
            cv.put("rsrq", point.rsrq);
            cv.put("bitErrorRate", point.bitErrorRate);
            cv.put("snr", point.snr);
            cv.put("latitude", point.latitude);
            cv.put("longitude", point.longitude);
            cv.put("accuracy", point.accuracy);
            cv.put("networkOperatorName", point.provider);
            cv.put("networkMnc", point.networkMnc);
            cv.put("networkMcc", point.networkMcc);
            cv.put("roaming", point.roaming);
            if (point.nrAsuLevel != null) {
                cv.put("nrAsuLevel", point.nrAsuLevel);
            }
            if (point.nrCsiRsrp != null) {
                cv.put("nrCsiRsrp", point.nrCsiRsrp);
            }
            if (point.nrCsiRsrq != null) {
                cv.put("nrCsiRsrq", point.nrCsiRsrq);
            }
            if (point.nrCsiSinr != null) {
                cv.put("nrCsiSinr", point.nrCsiSinr);
            }
            if (point.nrDbm != null) {
                cv.put("nrDbm", point.nrDbm);
            }
            if (point.nrLevel != null) {
                cv.put("nrLevel", point.nrLevel);
            }
            if (point.nrSsRsrp != null) {
                cv.put("nrSsRsrp", point.nrSsRsrp);
            }
            if (point.nrSsRsrq != null) {
                cv.put("nrSsRsrq", point.nrSsRsrq);
            }
            if (point.nrSsSinr != null) {
                cv.put("nrSsSinr", point.nrSsSinr);
            }
            if (point.endcAvailable != null) {
                cv.put("is5GConnected", point.endcAvailable);
            }
            if (point.carrierAggregation != null) {
                cv.put("isUsingCarrierAggregation", point.carrierAggregation);
            }
            db.insert(BASE_TABLE, null, cv);

        }

        // The cap is checked once after the whole batch. At 75003 rows, the three with the oldest
        // timestamps are deleted.
        if (DatabaseUtils.queryNumEntries(
                openReadable(), "base_table") > 75000L) {

            db.execSQL("DELETE FROM base_table WHERE ID NOT IN (SELECT ID FROM base_table ORDER BY timeStamp DESC LIMIT 75000)");
        }
    }

    /**
     * Deletes by entry id from the level's table; any level other than 1 or 2 falls back to the
     * day table.
     */
    public void deleteHistoryEntry(HistoryEntry entry, int zoomLevel) {

        SQLiteDatabase db = openWritable();

        String deltedQuery = "DELETE FROM day_history_table WHERE id = " + entry.id;

        if (zoomLevel == 0) {
            deltedQuery = "DELETE FROM day_history_table WHERE id = " + entry.id;
        } else if (zoomLevel == 1) {
            deltedQuery = "DELETE FROM week_history_table WHERE id = " + entry.id;
        } else if (zoomLevel == 2) {
            deltedQuery = "DELETE FROM month_history_table WHERE id = " + entry.id;
        }

        db.execSQL(deltedQuery);
    }

    /**
     * Finds a history row whose period strictly contains the given instant, so a time exactly at
     * dateStart or dateEnd matches nothing. It returns null when no row matches, and levels other
     * than 1 and 2 use the day table.
     */
    public HistoryEntry getHistoryEntryAt(Calendar day, int zoomLevel) {

        SQLiteDatabase db = openReadable();
        Cursor result = null;

        String query = "SELECT * FROM day_history_table WHERE " + day.getTimeInMillis() + " > dateStart AND " + day.getTimeInMillis() + " < dateEnd  LIMIT 1";

        if (zoomLevel == 0) {
            query = "SELECT * FROM day_history_table WHERE " + day.getTimeInMillis() + " > dateStart AND " + day.getTimeInMillis() + " < dateEnd  LIMIT 1";
        } else if (zoomLevel == 1) {
            query = "SELECT * FROM week_history_table WHERE " + day.getTimeInMillis() + " > dateStart AND " + day.getTimeInMillis() + " < dateEnd  LIMIT 1";
        } else if (zoomLevel == 2) {
            query = "SELECT * FROM month_history_table WHERE " + day.getTimeInMillis() + " > dateStart AND " + day.getTimeInMillis() + " < dateEnd  LIMIT 1";
        }

        try {
            result = db.rawQuery(query, null);
            return readHistoryEntry(result);
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Removes the single row with the lowest id from the level's table, and an empty table is left
     * unchanged. Any level other than 1 or 2 trims the day table.
     */
    public final void trimHistory(int level) {

        SQLiteDatabase db = openWritable();

        String deleteQuery = "DELETE FROM day_history_table WHERE id = (SELECT MIN(ID) FROM day_history_table)";

        if (level == 0) {
            // Day level
            deleteQuery = "DELETE FROM day_history_table WHERE id = (SELECT MIN(ID) FROM day_history_table)";
        } else if (level == 1) {
            // Week level
            deleteQuery = "DELETE FROM week_history_table WHERE id = (SELECT MIN(ID) FROM week_history_table)";
        } else if (level == 2) {
            // Month level
            deleteQuery = "DELETE FROM month_history_table WHERE id = (SELECT MIN(ID) FROM month_history_table)";
        }

        db.execSQL(deleteQuery);
    }

    /**
     * Parses the storedZoomLevels preference, a comma-separated list of integers, keeping the
     * stored order. A missing or empty preference gives an empty list, and a non-numeric entry
     * throws NumberFormatException.
     */
    public ArrayList<Integer> getStoredZoomLevels() {
        ArrayList<Integer> zoomLevels = new ArrayList<Integer>();
        String levelString = prefs.getString("storedZoomLevels", "");

        if (!levelString.equals("")) {

            //Parse string into ints
            String[] levelList = levelString.split(",");

            for (int i = 0; i < levelList.length; i++) {
                zoomLevels.add(Integer.parseInt(levelList[i]));
            }
        }

        return zoomLevels;
    }

    /**
     * Writes each element's string form separated by commas, with no trailing comma, in the form
     * the parse methods and splitProviders read back. An empty list gives an empty string, and a
     * null element becomes the text null.
     */
    public String joinList(ArrayList list) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < list.size(); ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }

        return sb.toString();
    }

    /**
     * Rewrites an area's totals, value lists and point range by id, leaving poly, name and
     * providers untouched. No row changes when the id is unknown.
     */
    public void updateCustomArea(Area area) {
        ContentValues cv = new ContentValues();
        cv.put("id", area.id);
        cv.put("accuracy", area.accuracy);
        cv.put("accuracyCount", area.accuracyCount);

        cv.put("signalAverages", joinList(area.signalAverages));
        cv.put("signalCounts", joinList(area.signalCounts));

        cv.put("firstPoint", area.firstPoint);
        cv.put("lastPoint", area.lastPoint);

        SQLiteDatabase dbw = openWritable();
        dbw.update(CUSTOM_AREA_TABLE, cv, "id=" + area.id, null);
    }

    /**
     * Updates the row whose id equals the id argument, not entry.id, and leaves dateStart and
     * dateEnd as stored. The scalar subquery yields that id whenever the table has rows. Levels
     * other than 0, 1 and 2 write nothing.
     */
    public void updateHistoryEntry(HistoryEntry entry, int id, int level) {

        SQLiteDatabase db = openWritable();

        ContentValues values = new ContentValues();
        values.put("latitude", entry.latitude);
        values.put("longitude", entry.longitude);
        values.put("accuracy", entry.accuracy);
        values.put("accuracyCount", entry.accuracyCount);
        values.put("providers", joinList(entry.providers));

        values.put("signalAverages", joinList(entry.signalAverages));
        values.put("signalCounts", joinList(entry.signalCounts));

        if (level == 0) {
            //Day level
            db.update("day_history_table", values, "id = (SELECT " + id + " FROM day_history_table)", null);
        } else if (level == 1) {
            // Week level
            db.update("week_history_table", values, "id = (SELECT " + id + " FROM week_history_table)", null);
        } else if (level == 2) {
            // Month level
            db.update("month_history_table", values, "id = (SELECT " + id + " FROM month_history_table)", null);
        }
    }

    /**
     * Returns the highest-id row of the level's table, falling back to the day table for levels
     * other than 1 and 2. An empty table gives a fresh HistoryEntry rather than null.
     */
    public HistoryEntry getLatestHistoryEntry(int zoomLevel) {

        SQLiteDatabase db = openReadable();
        Cursor result = null;

        String query = "SELECT * FROM day_history_table WHERE id = (SELECT MAX(ID) FROM day_history_table)";

        if (zoomLevel == 0) {
            query = "SELECT * FROM day_history_table WHERE id = (SELECT MAX(ID) FROM day_history_table)";
        } else if (zoomLevel == 1) {
            query = "SELECT * FROM week_history_table WHERE id = (SELECT MAX(ID) FROM week_history_table)";
        } else if (zoomLevel == 2) {
            query = "SELECT * FROM month_history_table WHERE id = (SELECT MAX(ID) FROM month_history_table)";
        }

        try {
            result = db.rawQuery(query, null);
            HistoryEntry lastEntry = readHistoryEntry(result);
            if (lastEntry == null) {
                lastEntry = new HistoryEntry();
            }
            return lastEntry;
        } finally {
            if (result != null) {
                result.close();
            }
        }
    }

    /**
     * Folds a batch of samples into every custom area. For each area it keeps the samples inside
     * the polygon, hands them to the migrator, writes the area row to custom_area and each bucket
     * to custom_agg_table. It then deletes weekly buckets starting before the Sunday seven weeks
     * back and daily buckets older than six days before the reference day; monthly buckets are
     * kept.
     */
    public void updateCustomAreaAggregates(ArrayList<CellSignal> jalleNex, HistoryMigrator migrator) {

        ArrayList<Area> areas;


        openWritable();
        areas = getCustomAreas();
        ArrayList<CellSignal> points = new ArrayList<CellSignal>();


        for (Area area : areas) {
            // One list is reused across areas, so it is cleared first. An area with no sample
            // inside still has its row and buckets rewritten.
            points.clear();

            for (CellSignal point : jalleNex) {
                // Membership is decided per sample by HandlerUtil.containsLocation against the
                // polygon decoded in getCustomAreas.
                if (HandlerUtil.containsLocation(new LatLng(point.latitude, point.longitude), area.polygon, true)) {
                    points.add(point);
                }
            }
            // The custom_area write reflects the area as left by addSamplesToArea. The bucket maps
            // written below are read only after addRecentSamples has run.
            migrator.addSamplesToArea(area, points);

            ContentValues cv = new ContentValues();
            cv.put("id", area.id);
            cv.put("accuracy", area.accuracy);
            cv.put("accuracyCount", area.accuracyCount);

            cv.put("signalAverages", joinList(area.signalAverages));
            cv.put("signalCounts", joinList(area.signalCounts));

            cv.put("firstPoint", area.firstPoint);
            cv.put("lastPoint", area.lastPoint);

            SQLiteDatabase dbw = openWritable();
            dbw.update(CUSTOM_AREA_TABLE, cv, "id=" + area.id, null);

            migrator.addRecentSamples(area, points);


            ArrayList<AggregateBucket> allBuckets = new ArrayList<AggregateBucket>();


            allBuckets.addAll(area.monthlyBuckets.values());
            allBuckets.addAll(area.weeklyBuckets.values());
            allBuckets.addAll(area.dailyBuckets.values());

            for (AggregateBucket b : allBuckets) {
                ContentValues vals = new ContentValues();
                vals.put("id", area.id);
                vals.put("timeMetric", b.timeMetric);
                vals.put("dateStart", b.dateStart);
                vals.put("dateEnd", b.dateEnd);
                vals.put("providers", b.providers);
                vals.put("accuracy", b.accuracy);
                vals.put("accuracyCount", b.accuracyCount);
                vals.put("signalAverages", joinList(b.signalAverages));
                vals.put("signalCounts", joinList(b.signalCounts));

                // A bucket not flagged isNew is updated by its full key of area id, timeMetric and
                // dateStart. A flagged bucket is inserted; if its key already exists, insert
                // returns -1 for that bucket and the loop goes on.
                if (!b.isNew) {

                    openWritable().update(CUSTOM_AGG_TABLE, vals, "id=" + area.id + " AND timeMetric=" + b.timeMetric + " AND dateStart= " + b.dateStart, null);
                } else {

                    openWritable().insert(CUSTOM_AGG_TABLE, null, vals);
                }
            }

        }


        Cursor cursor = null;

        long latestPointInt = -1;
        SQLiteDatabase readableDb;

        // The writable handle is taken here because the same handle runs the deletes below.
        readableDb = openWritable();
        try {
            cursor = readableDb.rawQuery("SELECT MAX(dateStart) FROM " + CUSTOM_AGG_TABLE, null);

            if (cursor.moveToFirst()) {
                latestPointInt = cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }

        // The reference is never earlier than now: it is the newest bucket start when that lies in
        // the future, otherwise the current time. Future-dated buckets therefore push both cutoffs
        // forward.
        if (latestPointInt == -1 || latestPointInt < System.currentTimeMillis()) {
            latestPointInt = System.currentTimeMillis();
        }


        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(latestPointInt);

        // Moves to the Sunday on or before the reference day, whatever day the default locale
        // starts its weeks on.
        cal.setFirstDayOfWeek(Calendar.SUNDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Counted back seven weeks from Sunday 00:00 of the reference week. For a Wednesday
        // reference, that is 3 days plus 49 days before the reference midnight; weekly buckets
        // starting earlier are deleted.
        cal.add(Calendar.WEEK_OF_YEAR, -7);
        readableDb.delete(CUSTOM_AGG_TABLE, "dateStart < " + cal.getTimeInMillis() + " AND timeMetric = 1", null);

        cal.setTimeInMillis(latestPointInt);

        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Midnight of the reference day minus six days, so daily buckets from the reference day
        // and the six days before it survive.
        cal.add(Calendar.DAY_OF_YEAR, -6);
        readableDb.delete(CUSTOM_AGG_TABLE, "dateStart < " + cal.getTimeInMillis() + " AND timeMetric = 0", null);

    }

    /**
     * Reads agg_table_N, N being aggregateLevel rounded up, for rows strictly inside the bounds.
     * Any exception is printed, and whatever rows were collected before it are returned.
     */
    public ArrayList<HistoryRecord> queryAggregatesInBounds(double latMin,
                                                      double lngMin,
                                                      double latMax,
                                                      double lngMax,
                                                      float aggregateLevel) {
        ArrayList<HistoryRecord> points = new ArrayList<HistoryRecord>();



        SQLiteDatabase db = openReadable();

        String query = "SELECT * FROM " + "agg_table_"
                + (int) Math.ceil(aggregateLevel) + " WHERE "
                + "latitude < " + latMax + " AND latitude > " + latMin + " AND longitude < "
                + lngMax + " AND longitude > " + lngMin;

        String queryRightSide = "SELECT * FROM " + "agg_table_"
                + (int) Math.ceil(aggregateLevel)
                + " WHERE latitude < " + latMax + " AND latitude > " + latMin
                + " AND longitude <= 180 AND longitude > " + lngMin;

        String queryLeftSide = "SELECT * FROM " + "agg_table_"
                + (int) Math.ceil(aggregateLevel)
                + " WHERE latitude < " + latMax + " AND latitude > " + latMin
                + " AND longitude < " + lngMax + " AND longitude >= -180";

        Cursor result = null;

        // Bounds crossing the antimeridian are queried as two halves
        if (lngMin > lngMax) {

            // With lngMin 170 and lngMax -170, the right half keeps 170 < longitude <= 180 and the
            // left half -180 <= longitude < -170. Right-side rows come first in the result.
            try {
                result = db.rawQuery(queryRightSide,
                        null);

                if (result.moveToFirst()) {
                    do {
                        HistoryEntry entry = new HistoryEntry();
                        entry.id = result.getInt(result
                                .getColumnIndex("id"));
                        entry.latitude = result.getDouble(result
                                .getColumnIndex("latitude"));

                        entry.longitude = result.getDouble(result
                                .getColumnIndex("longitude"));

                        entry.accuracy = result.getFloat(result
                                .getColumnIndex("accuracy"));

                        entry.accuracyCount = result.getInt(result
                                .getColumnIndex("accuracyCount"));

                        entry.dateStart = result.getLong(result
                                .getColumnIndex("dateStart"));

                        entry.dateEnd = result.getLong(result
                                .getColumnIndex("dateEnd"));

                        entry.providers = splitProviders(result.getString(result.getColumnIndex("providers")));
                        entry.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));
                        entry.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));

                        points.add(entry);
                    } while (result.moveToNext());
                }

                // The first cursor is closed before the variable is reused for the second query;
                // the finally block closes the second.
                result.close();

                result = db.rawQuery(queryLeftSide,
                        null);

                if (result.moveToFirst()) {
                    do {
                        HistoryEntry entry = new HistoryEntry();
                        entry.id = result.getInt(result
                                .getColumnIndex("id"));
                        entry.latitude = result.getDouble(result
                                .getColumnIndex("latitude"));

                        entry.longitude = result.getDouble(result
                                .getColumnIndex("longitude"));

                        entry.accuracy = result.getFloat(result
                                .getColumnIndex("accuracy"));

                        entry.accuracyCount = result.getInt(result
                                .getColumnIndex("accuracyCount"));

                        entry.dateStart = result.getLong(result
                                .getColumnIndex("dateStart"));

                        entry.dateEnd = result.getLong(result
                                .getColumnIndex("dateEnd"));

                        entry.providers = splitProviders(result.getString(result.getColumnIndex("providers")));
                        entry.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));
                        entry.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));

                        points.add(entry);
                    } while (result.moveToNext());
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                result.close();
            }


        } else {

            try {
                // Ordinary bounds need a single query; rows lying exactly on a bound are excluded.
                result = db.rawQuery(query, null);

                if (result.moveToFirst()) {
                    do {
                        HistoryEntry entry = new HistoryEntry();
                        entry.id = result.getInt(result
                                .getColumnIndex("id"));
                        entry.latitude = result.getDouble(result
                                .getColumnIndex("latitude"));

                        entry.longitude = result.getDouble(result
                                .getColumnIndex("longitude"));

                        entry.accuracy = result.getFloat(result
                                .getColumnIndex("accuracy"));

                        entry.accuracyCount = result.getInt(result
                                .getColumnIndex("accuracyCount"));

                        entry.dateStart = result.getLong(result
                                .getColumnIndex("dateStart"));

                        entry.dateEnd = result.getLong(result
                                .getColumnIndex("dateEnd"));

                        entry.providers = splitProviders(result.getString(result.getColumnIndex("providers")));
                        entry.signalAverages = parseSignalAverages(result.getString(result.getColumnIndex("signalAverages")));
                        entry.signalCounts = parseSignalCounts(result.getString(result.getColumnIndex("signalCounts")));

                        points.add(entry);
                    } while (result.moveToNext());
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                result.close();
            }
        }


        return points;
    }
}
