/*
 * Covers the import of SDK samples into SignalDatabase: raw points, map tiles per zoom, day, week
 * and month history rows, and custom areas. Samples are stored through the SDK's DatabaseHelper.
 * SignalMonitor then imports them on its handler thread, either on first run, from an SDK data
 * notification, or from onDataSaved, and each test idles that looper before reading. The signal
 * average fields hold the sum of the readings, so two LTE readings of -85 and -95 show -180 with a
 * count of 2. Other tests check the one-time tile repair, the weighting used when folding entries,
 * and where week rows start.
 */
package com.pelmelix.jallenex.maps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelmelix.sdk.vo.IntHolder;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;

import app.area.HistoryFragmentTest;
import app.context.SdkController;
import app.export.DatabaseHelper;
import app.signals.SignalDatabase;
import app.signals.model.AggregateBucket;
import app.signals.model.Area;
import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;
import history.HistoryRecord;
import jallenex.SignalMonitor;
import jallenex.SignalMonitorTest;
import listeners.AreaDataListener;

@RunWith(RobolectricTestRunner.class)
public class HistoryMigratorTest {

    /**
     * Writes the sample to the SDK's database through DatabaseHelper, from where the monitor
     * imports it.
     */
    private static void storeInSdk(MobileNetworkSignalInfo info) {
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).insertRecord(info);
    }

    @Before
    public void setUp() {
        // Singletons are reset first so the monitor and databases are built fresh for this test.
        SignalMonitorTest.resetSingletons();
        // The monitor of Robolectric's own start has had its first run: clear it, as before an install's first start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
    }

    @Test
    public void sdkSamplesReachTheSignalTrackerTables() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        storeInSdk(SignalMonitorTest.lteSample(52.5, 13.5, -85, now - 60000));
        storeInSdk(SignalMonitorTest.lteSample(52.5, 13.5, -95, now - 50000));
        MobileNetworkSignalInfo nr = SignalMonitorTest.lteSample(40.0, 10.0, -100, now - 40000);
        // Network type 20 with nrDbm -105 is counted under index 6, not the LTE index 5, as the
        // period counts below show.
        nr.setNetworkType(20);
        nr.nrDbm = -105;
        storeInSdk(nr);

        // The monitor's set-up imports what the SDK holds (the first run backfills).
        SignalMonitor monitor = SignalMonitor.getInstance(context);
        // The import runs on the monitor's handler thread, so nothing is in the tables until its
        // looper is idled.
        shadowOf(monitor.handler.getLooper()).idle();
        SignalDatabase db = SignalDatabase.getInstance(context);

        // Zoom 23 over the whole world returns all three raw points.
        ArrayList<HistoryRecord> raw = db.queryAreaPoints(-90, -180, 90, 180, 23);
        assertEquals(3, raw.size());
        assertEquals(Integer.valueOf(-105), ((CellSignal) raw.get(2)).nrDbm);
        // At zoom 15, both LTE samples at 52.5, 13.5 fall in one tile, and the NR sample at 40, 10
        // is outside the box.
        ArrayList<HistoryRecord> tiles = db.queryAreaPoints(52, 13, 53, 14, 15);
        assertEquals(1, tiles.size());
        assertEquals(2, tiles.get(0).countFor(5));
        // -85 plus -95 gives -180 for two readings.
        assertEquals(-180f, ((HistoryEntry) tiles.get(0)).signalAverages.get(5), 0f);
        assertEquals(2, ((HistoryEntry) tiles.get(0)).accuracyCount);
        for (int level = 0; level < 3; level++) {
            HistoryEntry period = db.getHistory(level).get(0);
            assertEquals(2, period.countFor(5));
            assertEquals(1, period.countFor(6));
            // In each of the day, week and month rows, the two LTE readings (-180) plus the NR
            // reading (-105) give -285.
            assertEquals(-285f, period.signalAverages.get(5) + period.signalAverages.get(6), 0f);
        }

        // A custom area, then later SDK data: onDataSaved imports it into the area and tells the listeners.
        SignalMonitorTest.saveArea(db, 9);
        // A one-element array lets the anonymous listener change the count.
        int[] refreshed = {0};
        monitor.refreshableListeners.add(new AreaDataListener() {
            public void refresh() {
                refreshed[0]++;
            }

            public void onNewData(ArrayList<HistoryRecord> newData) {
            }
        });
        storeInSdk(SignalMonitorTest.lteSample(52.6, 13.6, -75, System.currentTimeMillis()));
        // The SDK reports the saved data to its listeners, the monitor among them.
        SdkController.getInstance(context).notifyDataCollected(4, new IntHolder(0));
        // The notification is handled on the main looper and then posted to the monitor's handler,
        // so both are idled in that order.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(monitor.handler.getLooper()).idle();

        assertEquals(1, refreshed[0]);
        assertEquals(4, db.queryAreaPoints(-90, -180, 90, 180, 23).size());
        // The new -75 sample raises today's LTE count from 2 to 3.
        assertEquals(3, db.getHistory(0).get(0).countFor(5));
        Area area = db.getCustomAreas().get(0);
        // Only the sample stored after the area was saved goes into it, so the area holds one
        // point with an average of -75.
        assertEquals(1, area.getTotalCount());
        AggregateBucket day = area.dailyBuckets.values().iterator().next();
        assertEquals(Integer.valueOf(1), day.signalCounts.get(5));
        assertEquals(-75f, day.signalAverages.get(5), 0f);
        assertEquals(1, area.monthlyBuckets.size());
        assertTrue(area.firstPoint > 0);

        // A period with only a no-service sample still brings it in, at -120 dBm.
        NoNetworkSignalInfo none = new NoNetworkSignalInfo();
        none.latitude = 52.7;
        none.longitude = 13.7;
        none.accuracy = 5f;
        none.timeStamp = System.currentTimeMillis();
        DatabaseHelper.getInstance(context).saveNoNetworkSignalInfo(none);
        // onDataSaved is called directly here, without an SDK notification.
        monitor.onDataSaved();
        shadowOf(monitor.handler.getLooper()).idle();
        HistoryEntry today = db.getHistory(0).get(0);
        // A no-service sample is counted under index 0 with -120.
        assertEquals(1, today.countFor(0));
        assertEquals(-120f, today.signalAverages.get(0), 0f);
        assertEquals(Integer.valueOf(1), db.getCustomAreas().get(0).signalCounts.get(0));
    }

    @Test
    public void oneTimeRepairRebuildsTilesAndMonthsFromStoredPoints() {
        Context context = RuntimeEnvironment.getApplication();
        // Points kept by an earlier version, without their tiles or months.
        ArrayList<CellSignal> points = new ArrayList<>();
        for (int dbm : new int[]{-80, -90}) {
            // Both points are an hour old and sit at the same spot, so they share one tile at
            // every zoom.
            points.add(HistoryMigrator.toSignalSample(SignalMonitorTest.lteSample(52.5, 13.5, dbm, System.currentTimeMillis() - 3600000)));
        }
        SignalDatabase db = SignalDatabase.getInstance(context);
        db.saveSignalPoints(points);

        SignalMonitor monitor = SignalMonitor.getInstance(context);
        shadowOf(monitor.handler.getLooper()).idle();

        // Tiles at zoom 22 and zoom 9 are both rebuilt, each holding -80 plus -90, that is -170,
        // from two readings.
        for (int zoom : new int[]{22, 9}) {
            HistoryEntry tile = (HistoryEntry) db.queryAreaPoints(52, 13, 53, 14, zoom).get(0);
            assertEquals(2, tile.countFor(5));
            assertEquals(-170f, tile.signalAverages.get(5), 0f);
            assertEquals(2, tile.accuracyCount);
        }
        // The last month row holds both rebuilt readings.
        HistoryEntry month = db.getHistory(2).get(db.getHistory(2).size() - 1);
        assertEquals(2, month.countFor(5));
    }

    /**
     * Sets only latitude, accuracy and reading count, the fields that mergeEntry's weighting uses.
     */
    private static HistoryEntry readings(double latitude, float accuracy, int count) {
        HistoryEntry entry = new HistoryEntry();
        entry.latitude = latitude;
        entry.accuracy = accuracy;
        entry.accuracyCount = count;
        return entry;
    }

    @Test
    public void foldsWeighEachEntryByItsReadings() {
        // An LTE RSRQ between the top and bottom bands rates 3.
        MobileNetworkSignalInfo info = SignalMonitorTest.lteSample(52.5, 13.5, -90, 0);
        info.lteRsrq = -8;
        assertEquals(3f, HistoryMigrator.toSignalSample(info).signalQuality, 0f);

        // A week of two readings folded into a month of two: all four weigh the same.
        HistoryEntry month = HistoryMigrator.mergeEntry(readings(10, 4.5f, 2), readings(20, 5.25f, 2), 0, 1);
        assertEquals(15, month.latitude, 1e-9);
        assertEquals(4.875f, month.accuracy, 1e-6f);
        assertEquals(4, month.accuracyCount);

        // A period without samples stays at 0.
        HistoryEntry empty = HistoryMigrator.aggregateEntries(new HistoryEntry(), new ArrayList<>(), 0, 1);
        assertEquals(0, empty.latitude, 0);
        assertEquals(0f, empty.accuracy, 0f);
    }

    @Test
    public void weekRowsStartOnThePastSundayWhereWeeksStartOnMonday() {
        // The whole block runs with Monday as the first weekday, but the week row still starts on
        // a Sunday that is not in the future.
        HistoryFragmentTest.onAMondayFirstWeekday(() -> {
            // A first run with nothing to import, then a sample that the next run brings in.
            SignalMonitor monitor = SignalMonitor.getInstance(RuntimeEnvironment.getApplication());
            shadowOf(monitor.handler.getLooper()).idle();
            storeInSdk(SignalMonitorTest.lteSample(52.5, 13.5, -85, System.currentTimeMillis()));
            monitor.onDataSaved();
            shadowOf(monitor.handler.getLooper()).idle();
            HistoryEntry week = SignalDatabase.getInstance(RuntimeEnvironment.getApplication()).getHistory(1).get(0);
            assertEquals(1, week.countFor(5));
            Calendar start = Calendar.getInstance();
            start.setTimeInMillis(week.dateStart);
            assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
            assertTrue(week.dateStart <= System.currentTimeMillis());
        });
    }
}
