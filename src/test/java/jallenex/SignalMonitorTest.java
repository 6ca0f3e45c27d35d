/*
 * Tests SignalMonitor's batching against real SDK singletons. Before each test, resetSingletons
 * stops the previous monitor's handler thread and clears the singletons so that getInstance builds
 * new ones. lteSample builds one LTE reading, and saveArea writes a custom area over SQUARE
 * straight into the table. The test shows that a sample arriving outside a batch is held back.
 * Both that sample and a later one reach the listeners and historyList when the batch ends, and
 * only the reading inside the square counts toward the area.
 */
package jallenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseInstallation;
import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.SdkTestSupport;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.context.SdkController;
import app.export.DatabaseHelper;
import app.signals.SignalDatabase;
import app.signals.model.Area;
import app.signals.model.HistoryEntry;
import history.HistoryRecord;
import listeners.AreaDataListener;
import util.HandlerUtil;

@RunWith(RobolectricTestRunner.class)
public class SignalMonitorTest {
    public static final List<LatLng> SQUARE = Arrays.asList(new LatLng(52.0, 13.0), new LatLng(52.0, 14.0),
            new LatLng(53.0, 14.0), new LatLng(53.0, 13.0));

    /** Drops the singletons of an earlier test and sets the SDK up as the application does first. */
    public static void resetSingletons() {
        // As a process ends: the old monitor's queued work finishes, then its thread stops.
        SignalMonitor old = SignalMonitor.instance;
        if (old != null) {
            // Runs the queued work first, so it finishes against the old singletons rather than
            // the ones created below. Unregistering then stops the SDK from posting more to that
            // handler. Joining waits until its thread has ended, so the old monitor thread is gone
            // before a new one starts.
            SdkTestSupport.drain(old.handler);
            M2Sdk.unregisterListener(old);
            HandlerUtil.releaseHandler(old.handler);
            SdkTestSupport.join(old.handler.getLooper().getThread());
        }
        // Clears the cached static "current" installation, so the fresh SDK below gets its own.
        SdkTestSupport.clear(ParseInstallation.class, "current");
        Context app = SdkTestSupport.freshSdk();
        SdkController.getInstance(app);
        DatabaseHelper.getInstance(app);
        // With these nulled, the next getInstance calls construct new objects on the fresh
        // application.
        SignalMonitor.instance = null;
        JalleNexManager.instance = null;
        SignalDatabase.instance = null;
    }

    /**
     * Accuracy and operator name are fixed, so callers vary only position, dBm and time.
     */
    public static MobileNetworkSignalInfo lteSample(double lat, double lng, int dbm, long time) {
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.latitude = lat;
        info.longitude = lng;
        info.accuracy = 10f;
        info.dbm = dbm;
        info.timeStamp = time;
        info.networkOperatorName = "Op";
        info.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        return info;
    }

    /** Stores a custom area over SQUARE, as the area screen saves it. */
    public static void saveArea(SignalDatabase db, int id) {
        // Each point is stored as its difference from the previous point, in units of 1e-5 degree,
        // and the first point is measured from 0. For example, (52.0, 13.0) encodes 5200000 and
        // 1300000, and the next point (52.0, 14.0) encodes 0 and 100000.
        StringBuffer poly = new StringBuffer();
        long lastLat = 0, lastLng = 0;
        for (LatLng point : SQUARE) {
            HandlerUtil.encodeValue(Math.round(point.latitude * 1e5) - lastLat, poly);
            HandlerUtil.encodeValue(Math.round(point.longitude * 1e5) - lastLng, poly);
            lastLat = Math.round(point.latitude * 1e5);
            lastLng = Math.round(point.longitude * 1e5);
        }
        SQLiteDatabase w = db.openWritable();
        // The values are bound as arguments. The test calls getZones only after this insert, so
        // zones.get(0) is this area.
        w.execSQL("INSERT INTO custom_area(id, poly, name) VALUES (?, ?, ?)", new Object[]{id, poly.toString(), "Home"});
    }

    @Before
    public void setUp() {
        resetSingletons();
    }

    @Test
    public void liveSamplesInABatchReachListenersAndMatchingZones() {
        Context context = RuntimeEnvironment.getApplication();
        SignalMonitor monitor = SignalMonitor.getInstance(context);
        // Runs whatever getInstance posted to the monitor's own looper before the test goes on.
        shadowOf(monitor.handler.getLooper()).idle();
        saveArea(SignalDatabase.getInstance(context), 7);
        ArrayList<Area> zones = monitor.jalleNexManager.getZones();

        ArrayList<HistoryRecord> heard = new ArrayList<>();
        // onNewData collects every delivered record. refresh stays empty because the test only
        // counts the data.
        monitor.refreshableListeners.add(new AreaDataListener() {
            public void refresh() {
            }

            public void onNewData(ArrayList<HistoryRecord> newData) {
                heard.addAll(newData);
            }
        });
        // Without an open batch, samples wait.
        monitor.signalStrengthChanged(lteSample(52.5, 13.5, -90, System.currentTimeMillis()));
        shadowOf(monitor.handler.getLooper()).idle();
        assertEquals(0, heard.size());

        // The batch opens, and a second sample far outside the square is added. Ending the batch
        // must hand over both samples, with the earlier held sample first: heard.get(0) is the -90
        // dBm reading.
        monitor.beginBatch();
        monitor.signalStrengthChanged(lteSample(40.0, 10.0, -100, System.currentTimeMillis()));
        shadowOf(monitor.handler.getLooper()).idle();
        monitor.endBatch();

        assertEquals(2, heard.size());
        // historyList holds the same two samples.
        assertEquals(2, monitor.historyList.size());
        HistoryEntry inside = (HistoryEntry) heard.get(0);
        assertEquals(1, inside.countFor(5));
        assertEquals(-90f, inside.signalAverages.get(5), 0f);
        // Only the sample inside the square reached the area.
        assertEquals(1, zones.get(0).getTotalCount());
        // 5 is the type key under which both the history entry and the area count this LTE sample.
        // Only one sample fell inside the area, so there is one monthly bucket.
        assertEquals(5, zones.get(0).getNetworkType());
        assertEquals(1, zones.get(0).monthlyBuckets.size());
    }
}
