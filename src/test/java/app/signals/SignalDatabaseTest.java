/*
 * Tests SignalDatabase in three areas: importing a backup file over the live database, upgrading a
 * version-1 database file, and padding and parsing stored per-slot strings. Each test clears the
 * static instance, so getInstance opens the current file afresh; the upgrade test depends on this
 * to upgrade a file it wrote itself. Points are NR records with RSRQ and ENDC set, so the tests
 * can show that the NR columns survive an import or an upgrade.
 */
package app.signals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;

@RunWith(RobolectricTestRunner.class)
public class SignalDatabaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Without this reset, getInstance would return a connection opened by an earlier test.
        SignalDatabase.instance = null;
    }

    /**
     * Builds an NR point with a fixed longitude and timestamp. nrSsRsrq -11 makes the NR column
     * checkable after a round trip.
     */
    private static CellSignal point(double lat, float dbm) {
        CellSignal point = new CellSignal();
        point.latitude = lat;
        point.longitude = 10;
        point.signalStrength = dbm;
        point.signalType = "NR";
        point.timestamp = 1000;
        point.nrSsRsrq = -11;
        point.endcAvailable = true;
        return point;
    }

    /**
     * Reads every base_table row through readSignalPoints; each item comes back as an Object and
     * is cast.
     */
    private static ArrayList<CellSignal> rawPoints(SignalDatabase db) {
        ArrayList<CellSignal> points = new ArrayList<>();
        for (Object point : db.readSignalPoints(db.openReadable().rawQuery("SELECT * FROM base_table", null))) {
            points.add((CellSignal) point);
        }
        return points;
    }

    @Test
    public void importReplacesTheDatabaseWithTheChosenFile() throws Exception {
        SignalDatabase db = SignalDatabase.getInstance(context);
        db.saveSignalPoints(new ArrayList<>(Arrays.asList(point(1, -90))));
        // Closing before the copy makes the backup hold exactly the first point; the next save
        // still works on the same instance.
        db.close();
        File backup = new File(context.getCacheDir(), "backup.db");
        Files.copy(context.getDatabasePath("signalTracker").toPath(), backup.toPath());
        db.saveSignalPoints(new ArrayList<>(Arrays.asList(point(2, -100))));
        assertEquals(2, rawPoints(db).size());

        // After a successful import, the instance reads the backup's single point, not the two
        // live ones.
        assertTrue(db.importSignalTrackerDb(context, Uri.fromFile(backup)));

        ArrayList<CellSignal> points = rawPoints(db);
        assertEquals(1, points.size());
        assertEquals(-90f, points.get(0).signalStrength, 0f);
        assertEquals(Integer.valueOf(-11), points.get(0).nrSsRsrq);
        assertEquals(6, points.get(0).getRadioType());
    }

    @Test
    public void upgradeFromVersionOneShiftsStoredValuesAndAddsTheNrColumns() {
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("signalTracker"), null);
        // Builds the version-1 schema by hand: base_table without the NR columns, and four history
        // tables holding comma-separated averages and counts.
        old.execSQL("CREATE TABLE base_table(id INTEGER PRIMARY KEY, timeStamp INTEGER, timeZone TEXT, networkTypeString TEXT, dbm REAL, ecio REAL, rsrp REAL, rsrq REAL, bitErrorRate REAL, snr REAL, latitude REAL, longitude REAL, accuracy REAL, networkOperatorName TEXT, networkMnc INTEGER, networkMcc INTEGER, roaming INTEGER)");
        for (String table : new String[]{"agg_table_3", "day_history_table", "week_history_table", "month_history_table"}) {
            old.execSQL("CREATE TABLE " + table + "(id INTEGER PRIMARY KEY, latitude REAL, longitude REAL, dateStart INTEGER, dateEnd INTEGER, accuracy FLOAT, accuracyCount INTEGER, providers TEXT, signalAverages TEXT, signalCounts TEXT)");
        }
        // Version 1 kept five slots: iwlan, 2G, 3G, 4G, 5G.
        old.execSQL("INSERT INTO day_history_table(dateStart, signalAverages, signalCounts) VALUES (5, '0,-100,0,-180,0', '0,1,0,2,0')");
        // Version 1 makes the next getInstance run the upgrade.
        old.setVersion(1);
        old.close();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("storedZoomLevels", "3,").commit();

        SignalDatabase db = SignalDatabase.getInstance(context);
        HistoryEntry day = db.getHistory(0).get(0);
        // The five old slots spread into seven: the old 2G count 1 moves to index 3, the old 4G
        // count 2 to index 5, and the added slots are 0.
        assertEquals(Arrays.asList(0, 0, 0, 1, 0, 2, 0), day.signalCounts);
        // The 4G value moves with its count to index 5, unchanged.
        assertEquals(-180f, day.signalAverages.get(5), 0f);
        db.saveSignalPoints(new ArrayList<>(Arrays.asList(point(1, -90))));
        // Saving and reading back RSRQ works only because the upgrade added the NR columns.
        assertEquals(Integer.valueOf(-11), rawPoints(db).get(0).nrSsRsrq);
        // The custom-area tables came with the upgrade.
        assertEquals(0, db.getCustomAreas().size());
    }

    @Test
    public void paddingAnEmptyStoredStringGivesZerosThatParseBack() {
        SignalDatabase db = SignalDatabase.getInstance(context);
        for (String stored : new String[]{null, ""}) {
            // Both null and empty stored strings pad to seven zero slots, which parseSignalCounts
            // reads back as integers.
            assertEquals(Arrays.asList(0, 0, 0, 0, 0, 0, 0), db.parseSignalCounts(db.padSignalValues(stored, 0, 0)));
        }
    }
}
