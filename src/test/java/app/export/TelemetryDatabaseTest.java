/*
 * Exercises TelemetryDatabase.checkDatabase against the database DatabaseHelper builds and against
 * a path that cannot be opened. The check reports integrity, missing tables, missing columns per
 * table, and whether a probe insert into each table succeeds. DatabaseHelper's shared instance is
 * cleared before and after the first test so that the dropped table does not carry over. Further
 * tests check that the column enums line up with the column name arrays and that CursorHelper
 * reads by ordinal.
 */
package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import diagnostics.DatabaseCheckResult;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryDatabaseTest {
    @Test
    public void checkFindsMissingTablesAndProbesWritesOnTheSdkDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        // Clearing first makes getInstance build a fresh helper instead of reusing one left by
        // another test.
        DatabaseHelper.clearInstance();
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getDatabase();
        // Dropping one table lets a single check show both a missing table and every one of its
        // columns missing.
        db.execSQL("DROP TABLE no_signal_tbl");

        DatabaseCheckResult result = new TelemetryDatabase(DatabaseHelper.getInstance(context).getDatabasePath()).checkDatabase();
        assertTrue(result.integrityOk);
        assertEquals(Collections.singletonList("no_signal_tbl"), result.missingTables);
        assertTrue(result.missingLocationColumns.isEmpty() && result.missingMobileSignalColumns.isEmpty()
                && result.missingWifiColumns.isEmpty() && result.missingDeviceInfoColumns.isEmpty());
        // With no_signal_tbl gone, all of its cell-location columns are reported missing, in the
        // order of cellLocationColumns.
        assertEquals(Arrays.asList(TableColumns.cellLocationColumns), result.missingNoSignalColumns);
        assertTrue(result.batteryInsertOk && result.deviceInfoInsertOk && result.deviceStatsInsertOk
                && result.locationInsertOk && result.mobileSignalInsertOk && result.wifiInsertOk);
        // Only the probe insert into the dropped table fails.
        assertFalse(result.noSignalInsertOk);
        // The probe inserts leave battery_tbl empty, so running the check adds no rows.
        try (Cursor cursor = db.rawQuery("SELECT * FROM battery_tbl", null)) {
            assertEquals(0, cursor.getCount());
        }
        DatabaseHelper.clearInstance();
    }

    @Test
    public void checkOfAFileThatCannotBeOpenedReportsEverythingMissing() {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.db");
        DatabaseCheckResult result = new TelemetryDatabase(missing.getPath()).checkDatabase();
        // A file that cannot be opened fails the integrity check and the probe inserts.
        assertFalse(result.integrityOk || result.batteryInsertOk || result.noSignalInsertOk);
        assertEquals(Arrays.asList(TableColumns.cellLocationColumns), result.missingNoSignalColumns);
    }

    @Test
    public void cellLocationColumnOrdinalsNameTheirColumns() {
        for (TableColumns.CellLocationColumn column : TableColumns.CellLocationColumn.values()) {
            // Each constant's name, minus its four-character prefix, must equal the column name at
            // its ordinal upper-cased, so enum order and array order have to stay aligned.
            assertEquals(column.name().substring(4), TableColumns.cellLocationColumns[column.ordinal()].toUpperCase(Locale.ROOT));
        }
    }

    @Test
    public void cursorHelperReadsByOrdinalAndKeepsNull() {
        // create(null) gives an in-memory database, used here only to produce a cursor.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        // CursorHelper reads by enum ordinal, so the tenth value (2.5) must sit at COL_ACCURACY
        // and the eleventh (NULL) at COL_ALTITUDE.
        try (Cursor cursor = db.rawQuery("SELECT 1, 2, 3, 4, 5, 6, 7, 8, 2.5, NULL", null)) {
            cursor.moveToFirst();
            assertEquals(2.5f, CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_ACCURACY), 0);
            assertEquals(2.5, CursorHelper.readDouble(cursor, TableColumns.LocationColumn.COL_ACCURACY), 0);
            // A SQL NULL comes back as null, not 0.
            assertNull(CursorHelper.readDouble(cursor, TableColumns.LocationColumn.COL_ALTITUDE));
        }
    }
}
