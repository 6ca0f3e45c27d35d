/*
 * Maps one diagnostic test to and from its table row and the CSV export. The cursor constructor
 * reads by NetworkDiagnosticsColumn ordinals, so the enum order, the CREATE_TABLE column order and
 * the query's column list must all agree. toContentValues writes by column name and leaves out id,
 * so an insert lets AUTOINCREMENT assign it. Latency and bandwidth parts are read and written as
 * groups, and a group that is absent stays null.
 */
package com.pelmelix.sdk.vo;

import android.content.ContentValues;
import android.database.Cursor;

import app.export.TableColumns.NetworkDiagnosticsColumn;

/**
 * One network diagnostic test: a row of network_diagnostics_tbl, whose columns follow
 * TableColumns.NetworkDiagnosticsColumn. Rates are bits per second, latencies milliseconds; a
 * part that the test did not run stays null.
 */
public class NetworkDiagnosticTestResults {
    public static final String TABLE = "network_diagnostics_tbl";
    /**
     * The cursor constructor reads by position, so adding or moving a column here means moving the
     * matching enum constant too.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, startTest INTEGER, endTest INTEGER, serverIP TEXT, "
            + "latencyMin REAL, latencyMax REAL, latencyAvg REAL, latencyMDev REAL, jitter REAL, "
            + "timeOffset INTEGER, connectionType TEXT, uploadMin REAL, uploadMax REAL, uploadAvg REAL, "
            + "uploadDataUsed INTEGER, downloadMin REAL, downloadMax REAL, downloadAvg REAL, "
            + "downloadDataUsed INTEGER, transmitted INTEGER DEFAULT 0, cellID TEXT, cellIDChanged INTEGER, "
            + "locationDiff REAL, mnsiID INTEGER, testTrigger INTEGER, testType INTEGER, "
            + "wifiNetworkInfoID INTEGER, uploadAlgorithm TEXT, downloadAlgorithm TEXT)";

    /**
     * -1 until the record is read from a row; toContentValues never writes it.
     */
    public long id = -1;
    public long startTest;
    public Long endTest;
    public String serverIP;
    public LatencyTestResults latency;
    public String connectionType;
    public BandwidthTestResults upload;
    public BandwidthTestResults download;
    public int transmitted;
    public String cellID;
    public Boolean cellIDChanged;
    public Double locationDiff;
    public Long mnsiID;
    public int testTrigger;
    public int testType;
    public Long wifiNetworkInfoID;

    public NetworkDiagnosticTestResults() {
    }

    /**
     * Expects the cursor on a row holding every column in table order, as SELECT * gives.
     */
    public NetworkDiagnosticTestResults(Cursor cursor) {
        id = cursor.getLong(NetworkDiagnosticsColumn.COL_ID.ordinal());
        startTest = cursor.getLong(NetworkDiagnosticsColumn.COL_STARTTEST.ordinal());
        endTest = getLong(cursor, NetworkDiagnosticsColumn.COL_ENDTEST);
        serverIP = cursor.getString(NetworkDiagnosticsColumn.COL_SERVERIP.ordinal());
        // The latency group counts as present exactly when latencyAvg is not NULL. messagesSent
        // and messagesReceived are not stored, so they stay 0.
        if (!cursor.isNull(NetworkDiagnosticsColumn.COL_LATENCYAVG.ordinal())) {
            latency = new LatencyTestResults();
            latency.min = cursor.getDouble(NetworkDiagnosticsColumn.COL_LATENCYMIN.ordinal());
            latency.max = cursor.getDouble(NetworkDiagnosticsColumn.COL_LATENCYMAX.ordinal());
            latency.avg = cursor.getDouble(NetworkDiagnosticsColumn.COL_LATENCYAVG.ordinal());
            latency.mdev = cursor.getDouble(NetworkDiagnosticsColumn.COL_LATENCYMDEV.ordinal());
            latency.jitter = cursor.getDouble(NetworkDiagnosticsColumn.COL_JITTER.ordinal());
            latency.timeOffset = cursor.getLong(NetworkDiagnosticsColumn.COL_TIMEOFFSET.ordinal());
        }
        connectionType = cursor.getString(NetworkDiagnosticsColumn.COL_CONNECTIONTYPE.ordinal());
        upload = readBandwidth(cursor, NetworkDiagnosticsColumn.COL_UPLOADMIN, NetworkDiagnosticsColumn.COL_UPLOADALGORITHM);
        download = readBandwidth(cursor, NetworkDiagnosticsColumn.COL_DOWNLOADMIN, NetworkDiagnosticsColumn.COL_DOWNLOADALGORITHM);
        transmitted = cursor.getInt(NetworkDiagnosticsColumn.COL_TRANSMITTED.ordinal());
        cellID = cursor.getString(NetworkDiagnosticsColumn.COL_CELLID.ordinal());
        Long changed = getLong(cursor, NetworkDiagnosticsColumn.COL_CELLIDCHANGED);
        // Stored as an integer: NULL stays null, and any nonzero value reads true.
        cellIDChanged = changed == null ? null : changed != 0;
        locationDiff = cursor.isNull(NetworkDiagnosticsColumn.COL_LOCATIONDIFF.ordinal()) ? null
                : cursor.getDouble(NetworkDiagnosticsColumn.COL_LOCATIONDIFF.ordinal());
        mnsiID = getLong(cursor, NetworkDiagnosticsColumn.COL_MNSIID);
        testTrigger = cursor.getInt(NetworkDiagnosticsColumn.COL_TESTTRIGGER.ordinal());
        testType = cursor.getInt(NetworkDiagnosticsColumn.COL_TESTTYPE.ordinal());
        wifiNetworkInfoID = getLong(cursor, NetworkDiagnosticsColumn.COL_WIFINETWORKINFO_ID);
    }

    private static Long getLong(Cursor cursor, NetworkDiagnosticsColumn column) {
        return cursor.isNull(column.ordinal()) ? null : cursor.getLong(column.ordinal());
    }

    /** min, max, avg and data used stand in that order from the first column given. */
    private static BandwidthTestResults readBandwidth(Cursor cursor, NetworkDiagnosticsColumn first, NetworkDiagnosticsColumn algorithm) {
        // Presence is keyed on the avg column, two after the first. In table order, uploadMin
        // through uploadDataUsed are columns 11 to 14, so for uploads the test looks at 13.
        if (cursor.isNull(first.ordinal() + 2)) {
            return null;
        }
        BandwidthTestResults results = new BandwidthTestResults();
        results.min = cursor.getDouble(first.ordinal());
        results.max = cursor.getDouble(first.ordinal() + 1);
        results.avg = cursor.getDouble(first.ordinal() + 2);
        results.dataUsed = cursor.getLong(first.ordinal() + 3);
        // The algorithm is read from its own column, because it does not sit next to the other
        // four.
        results.algorithm = cursor.getString(algorithm.ordinal());
        return results;
    }

    /**
     * Fields that are null are put as null and write NULL. An absent latency or bandwidth group
     * adds no keys at all, so on an update those columns keep their old values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("startTest", startTest);
        values.put("endTest", endTest);
        values.put("serverIP", serverIP);
        if (latency != null) {
            values.put("latencyMin", latency.min);
            values.put("latencyMax", latency.max);
            values.put("latencyAvg", latency.avg);
            values.put("latencyMDev", latency.mdev);
            values.put("jitter", latency.jitter);
            values.put("timeOffset", latency.timeOffset);
        }
        values.put("connectionType", connectionType);
        putBandwidth(values, "upload", upload);
        putBandwidth(values, "download", download);
        values.put("transmitted", transmitted);
        values.put("cellID", cellID);
        // Written as 1, 0 or NULL, the form the cursor constructor reads back.
        values.put("cellIDChanged", cellIDChanged == null ? null : cellIDChanged ? 1 : 0);
        values.put("locationDiff", locationDiff);
        values.put("mnsiID", mnsiID);
        values.put("testTrigger", testTrigger);
        values.put("testType", testType);
        values.put("wifiNetworkInfoID", wifiNetworkInfoID);
        return values;
    }

    private static void putBandwidth(ContentValues values, String prefix, BandwidthTestResults results) {
        if (results != null) {
            // Keys are built from the prefix, e.g. "upload" gives "uploadMin", so the prefix must
            // match the table's column names.
            values.put(prefix + "Min", results.min);
            values.put(prefix + "Max", results.max);
            values.put(prefix + "Avg", results.avg);
            values.put(prefix + "DataUsed", results.dataUsed);
            values.put(prefix + "Algorithm", results.algorithm);
        }
    }

    /**
     * The CSV export's first segment: every column but cellID, mnsiID and wifiNetworkInfoID, with
     * the two algorithm columns again at its end, as CsvExporter writes the header.
     */
    public String toCsvString() {
        // Nulls print as "null" and strings are written unquoted. Each group prints a fixed number
        // of fields even when absent, so the column count never changes.
        StringBuilder sb = new StringBuilder();
        sb.append(id).append(',').append(startTest).append(',').append(endTest).append(',').append(serverIP);
        LatencyTestResults l = latency;
        sb.append(',').append(l == null ? null : l.min).append(',').append(l == null ? null : l.max)
                .append(',').append(l == null ? null : l.avg).append(',').append(l == null ? null : l.mdev)
                .append(',').append(l == null ? null : l.jitter).append(',').append(l == null ? null : l.timeOffset);
        sb.append(',').append(connectionType);
        appendBandwidth(sb, upload);
        appendBandwidth(sb, download);
        // transmitted prints true only when it is exactly 1; e.g. 0 and 2 both print false.
        sb.append(',').append(transmitted == 1).append(',').append(cellIDChanged).append(',').append(locationDiff)
                .append(',').append(testTrigger).append(',').append(testType);
        String uploadAlgorithm = upload == null ? null : upload.algorithm;
        String downloadAlgorithm = download == null ? null : download.algorithm;
        sb.append(',').append(uploadAlgorithm).append(',').append(downloadAlgorithm);
        sb.append(',').append(uploadAlgorithm).append(',').append(downloadAlgorithm);
        return sb.toString();
    }

    /**
     * Writes the four numeric fields, each after a leading comma; the algorithm is written
     * separately at the end of the row.
     */
    private static void appendBandwidth(StringBuilder sb, BandwidthTestResults b) {
        sb.append(',').append(b == null ? null : b.min).append(',').append(b == null ? null : b.max)
                .append(',').append(b == null ? null : b.avg).append(',').append(b == null ? null : b.dataUsed);
    }
}
