package app.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import diagnostics.DatabaseCheckResult;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TelemetryDatabaseTest {
    static void create(SQLiteDatabase db, String table, String[] columns) {
        db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, "
                + String.join(",", Arrays.copyOfRange(columns, 1, columns.length)) + ")");
    }

    @Test
    public void checkFindsMissingTablesAndColumnsAndProbesWrites() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = context.openOrCreateDatabase("appMonitor", 0, null);
        create(db, "battery_tbl", TableColumns.batteryColumns);
        create(db, "deviceinfo_tbl", TableColumns.settingsColumns);
        create(db, "devicestats_tbl", TableColumns.usageStatsColumns);
        create(db, "location_tbl", Arrays.copyOf(LocationColumns.columns, 12));
        create(db, "mobile_signal_info_tbl", TableColumns.mobileSignalColumns);
        create(db, "wifi_info_tbl", TableColumns.wifiColumns);
        db.close();

        DatabaseCheckResult result = new TelemetryDatabase(context.getDatabasePath("appMonitor").getPath()).checkDatabase();
        assertTrue(result.integrityOk);
        assertEquals(Collections.singletonList("no_signal_tbl"), result.missingTables);
        assertEquals(Collections.singletonList("indoorOutdoorWeight"), result.missingLocationColumns);
        assertTrue(result.missingMobileSignalColumns.isEmpty());
        assertTrue(result.batteryInsertOk && result.locationInsertOk && result.wifiInsertOk);
        assertFalse(result.noSignalInsertOk);
        db = context.openOrCreateDatabase("appMonitor", 0, null);
        try (Cursor cursor = db.rawQuery("SELECT * FROM battery_tbl", null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void cursorHelperReadsByOrdinalAndKeepsNull() {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try (Cursor cursor = db.rawQuery("SELECT 1, 2, 3, 4, 5, 6, 7, 8, 2.5, NULL", null)) {
            cursor.moveToFirst();
            assertEquals(2.5f, CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_ACCURACY), 0);
            assertEquals(2.5, CursorHelper.readDouble(cursor, TableColumns.LocationColumn.COL_ACCURACY), 0);
            assertNull(CursorHelper.readDouble(cursor, TableColumns.LocationColumn.COL_ALTITUDE));
        }
    }
}
