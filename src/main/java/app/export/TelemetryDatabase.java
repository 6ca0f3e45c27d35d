/*
 * Checks a SQLite database file without changing its data. It runs SQLite's integrity check,
 * confirms that each required table exists, lists expected columns that are absent, and probes
 * whether each table accepts an insert. checkDatabase collects all of these findings into one
 * DatabaseCheckResult.
 */
package app.export;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import diagnostics.DatabaseCheckResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class TelemetryDatabase {
    public static final String[] TABLE_NAMES = {
            "deviceinfo_tbl",
            "devicestats_tbl",
            "battery_tbl",
            "mobile_signal_info_tbl",
            "wifi_info_tbl",
            "location_tbl",
            "no_signal_tbl"
    };

    public SQLiteDatabase db;

    /**
     * If the file cannot be opened, db stays null. After that, findMissingColumns reports every
     * expected column as missing, tryInsert returns false, and integrityOk is false.
     */
    public TelemetryDatabase(String path) {
        try {
            this.db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteCantOpenDatabaseException e) {
        }
    }

    public ArrayList<String> findMissingColumns(String tableName, String[] expectedColumns) {
        if (this.db == null) {
            return new ArrayList<>(Arrays.asList(expectedColumns));
        }
        ArrayList<String> missingColumns = new ArrayList<>();
        Cursor cursor = this.db.rawQuery("PRAGMA table_info(" + tableName + ")", null);
        ArrayList<String> existingColumns = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                existingColumns.add(cursor.getString(cursor.getColumnIndex("name")));
            } while (cursor.moveToNext());
        }
        cursor.close();

        for (String expectedColumn : expectedColumns) {
            boolean isColumnFound = false;
            Iterator<String> iterator = existingColumns.iterator();

            while (true) {
                if (!iterator.hasNext()) {
                    break;
                } else if (expectedColumn.equalsIgnoreCase(iterator.next())) {
                    isColumnFound = true;
                    break;
                }
            }

            if (!isColumnFound) {
                missingColumns.add(expectedColumn);
            }
        }

        return missingColumns;
    }

    public boolean tryInsert(String tableName, ContentValues contentValues) {
        long rowId;
        if (this.db == null) {
            return false;
        }
        try {
            // The insert runs inside a transaction so the probe row can be discarded when the
            // transaction ends.
            this.db.beginTransaction();
            rowId = this.db.insertOrThrow(tableName, null, contentValues);
        } catch (SQLException e) {
            if (this.db != null) {
                this.db.endTransaction();
            }
            return false;
        } catch (Throwable th) {
            if (this.db != null) {
                this.db.endTransaction();
            }
            throw th;
        }
        // The transaction is never marked successful, so the inserted row is rolled back
        if (this.db != null) {
            this.db.endTransaction();
        }
        // Returns true only when insertOrThrow returned a positive row id.
        return rowId > 0;
    }

    public DatabaseCheckResult checkDatabase() {
        DatabaseCheckResult result = new DatabaseCheckResult();
        // Integrity is checked first, then table existence, then columns, then the insert probes.
        result.integrityOk = this.db != null ? this.db.isDatabaseIntegrityOk() : false;

        ArrayList<String> missingTables = new ArrayList<>();

        for (String tableName : TABLE_NAMES) {
            try {
                // A table is listed as missing when sqlite_master has no entry for it. If the
                // query throws, that table is skipped without being listed and the loop moves on.
                Cursor cursor = this.db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'", null);
                if (cursor.getCount() == 0) {
                    missingTables.add(tableName);
                }
                cursor.close();
            } catch (Exception e) {
            }
        }

        result.missingTables = missingTables;
        result.missingBatteryColumns = findMissingColumns("battery_tbl", TableColumns.batteryColumns);
        result.missingDeviceInfoColumns = findMissingColumns("deviceinfo_tbl", TableColumns.settingsColumns);
        result.missingDeviceStatsColumns = findMissingColumns("devicestats_tbl", TableColumns.usageStatsColumns);
        result.missingLocationColumns = findMissingColumns("location_tbl", LocationColumns.columns);
        result.missingMobileSignalColumns = findMissingColumns("mobile_signal_info_tbl", TableColumns.mobileSignalColumns);
        result.missingWifiColumns = findMissingColumns("wifi_info_tbl", TableColumns.wifiColumns);
        result.missingNoSignalColumns = findMissingColumns("no_signal_tbl", TableColumns.cellLocationColumns);

        // Test for checking the database write permissions
        ContentValues batteryCheckValues = new ContentValues();
        // Each probe sets a single column to -1 and leaves the rest to their defaults. A
        // constraint violation on another column raises an SQLException, so a false result can
        // come from the schema as well as from write access.
        batteryCheckValues.put("drain_reading", -1);
        result.batteryInsertOk = tryInsert("battery_tbl", batteryCheckValues);

        ContentValues deviceInfoCheckValues = new ContentValues();
        deviceInfoCheckValues.put("monthly_allowance", -1);
        result.deviceInfoInsertOk = tryInsert("deviceinfo_tbl", deviceInfoCheckValues);

        ContentValues usageStatsCheckValues = new ContentValues();
        usageStatsCheckValues.put("battery_drained", -1);
        result.deviceStatsInsertOk = tryInsert("devicestats_tbl", usageStatsCheckValues);

        ContentValues locationCheckValues = new ContentValues();
        locationCheckValues.put("timeStamp", -1);
        result.locationInsertOk = tryInsert("location_tbl", locationCheckValues);

        ContentValues mobileSignalInfoCheckValues = new ContentValues();
        mobileSignalInfoCheckValues.put("timeStamp", -1);
        result.mobileSignalInsertOk = tryInsert("mobile_signal_info_tbl", mobileSignalInfoCheckValues);

        ContentValues wifiInfoCheckValues = new ContentValues();
        wifiInfoCheckValues.put("time_stamp", -1);
        result.wifiInsertOk = tryInsert("wifi_info_tbl", wifiInfoCheckValues);

        ContentValues noSignalInfoCheckValues = new ContentValues();
        noSignalInfoCheckValues.put("timeStamp", -1);
        result.noSignalInsertOk = tryInsert("no_signal_tbl", noSignalInfoCheckValues);

        return result;
    }
}
