/*
 * Runs the SDK's collectors end to end under Robolectric and checks what they write into the
 * export database. The tests feed location fixes, telephony state, traffic counters,
 * out-of-service states and Wi-Fi changes through shadow system services, and call the sampling
 * and flush methods directly. The collectors do their work on their own handler threads. So the
 * tests check results only through table counts from count and the M2SdkInterface readers, and
 * poll with SdkTestSupport.await instead of asserting at once. Each test begins with
 * SdkTestSupport.freshSdk, which returns the Application the SDK runs in.
 */
package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.AccessNetworkConstants;
import android.telephony.CellIdentityLte;
import android.telephony.CellSignalStrength;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;

import app.export.DatabaseHelper;

import com.pelmelix.sdk.events.MultipleRegisteredCellInfoEvent;
import com.pelmelix.sdk.utility.NetworkDataUtility;
import com.pelmelix.sdk.utility.NetworkInfoMonitoringUtil;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;
import com.pelmelix.sdk.vo.WifiNetworkInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import monitor.service.CollectLocationTask;
import monitor.service.LocationHelper;
import monitor.service.LocationSignalTask;
import monitor.service.SignalStrengthCollector;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class SignalCollectionTest {

    /**
     * Returns the row count of the named table by reading the single cell of a COUNT(*) query. The
     * name is concatenated into the SQL, so callers pass only literal table names.
     * Try-with-resources closes the cursor once the count has been read.
     */
    static int count(String table) {
        try (Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            cursor.moveToFirst();
            return cursor.getInt(0);
        }
    }

    /**
     * EventBus subscriber that counts MultipleRegisteredCellInfoEvent posts. The counter is an
     * AtomicInteger because EventBus delivers on the posting thread by default, which need not be
     * the test thread that reads it.
     */
    public static class MultipleCells {
        final AtomicInteger posted = new AtomicInteger();

        @Subscribe
        public void on(MultipleRegisteredCellInfoEvent event) {
            posted.incrementAndGet();
        }
    }

    @Test
    public void oneFixDeliveredByGpsAndPassiveUpdatesIsStoredOnce() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        for (int i = 1; i <= 30; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setTime(i * 60_000L);
            // The two deliveries' tasks, posted as the receivers post them, start together.
            CountDownLatch gate = new CountDownLatch(1);
            Runnable held = () -> {
                try {
                    gate.await();
                } catch (InterruptedException e) {
                }
            };
            // The same blocking runnable parks each handler's thread on gate, so both tasks posted
            // next are queued before either can run.
            LocationHelper.getHandler().post(held);
            SignalStrengthCollector.getHandler().post(held);
            LocationHelper.getHandler().post(new CollectLocationTask(app, fix));
            SignalStrengthCollector.getHandler().post(new LocationSignalTask(app, fix));
            gate.countDown();
            // A handler runs its messages in order, so each countDown marker runs only after that
            // handler's task has finished. Waiting for both markers ensures the round is complete
            // before the next round starts or the rows are counted.
            CountDownLatch done = new CountDownLatch(2);
            LocationHelper.getHandler().post(done::countDown);
            SignalStrengthCollector.getHandler().post(done::countDown);
            // The test fails if either handler stays stuck for more than 5 seconds, for example on
            // a deadlock between the two tasks.
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
        assertEquals(30, count("location_tbl"));
    }

    @Test
    public void collectionStoresSignalNoSignalWifiAndLocationFedToTheDevice() throws Exception {
        // The SDK is started with the location, phone-state, network-state and Wi-Fi-state
        // permissions that the collectors read through.
        Application app = SdkTestSupport.freshSdk(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // The network and SIM operator strings match the MCC "262" and MNC "01" given to the cell
        // below, and networkMcc and simMcc are later asserted as 262.
        shadowOf(telephony).setNetworkOperator("26201");
        shadowOf(telephony).setSimOperator("26201");
        shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        shadowOf(telephony).setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Both traffic counters start at 1000 bytes. The later values 5000 and 3000 then give the
        // expected deltas 4000 and 2000.
        ShadowTrafficStats.setTotalRxBytes(1000);
        ShadowTrafficStats.setTotalTxBytes(1000);
        M2Sdk.initialize(app, "test-key");
        M2Sdk.startDataCollection(app);
        // await polls until monitoring has started. The half-second pause then gives the
        // collection threads time before the first fix is simulated.
        assertTrue(SdkTestSupport.await(M2Sdk::isMonitoring));
        Thread.sleep(500);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        // The fix reaches the location listeners, but its row is written asynchronously, so the
        // test polls for it.
        shadowOf(locations).simulateLocation(fix);
        assertTrue(SdkTestSupport.await(() -> count("location_tbl") > 0));

        // The same cell identity goes into the registration info and the cell info, so both
        // describe one registered LTE cell.
        CellIdentityLte cell = CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(0x12345).setPci(17).setTac(4711).build();
        CellSignalStrength strength = CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).setRsrq(-10).setRssnr(12).setRssi(-70).build();
        NetworkRegistrationInfo registration = NetworkRegistrationInfoTestBuilder.newBuilder()
                .setRegistrationState(NetworkRegistrationInfo.REGISTRATION_STATE_HOME)
                .setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                .setTransportType(AccessNetworkConstants.TRANSPORT_TYPE_WWAN)
                .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE)
                .setAvailableServices(Collections.singletonList(NetworkRegistrationInfo.SERVICE_TYPE_DATA))
                .setCellIdentity(cell).build();
        ServiceState service = ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE)
                .setDataRegState(ServiceState.STATE_IN_SERVICE).setNetworkRegistrationInfoList(Collections.singletonList(registration)).build();
        shadowOf(telephony).setAllCellInfo(Arrays.asList(CellInfoLteBuilder.newBuilder().setRegistered(true).setCellIdentity(cell)
                .setCellSignalStrength((android.telephony.CellSignalStrengthLte) strength).build()));
        shadowOf(telephony).setTelephonyDisplayInfo(new TelephonyDisplayInfo(TelephonyManager.NETWORK_TYPE_LTE, TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NONE));
        MultipleCells multipleCells = new MultipleCells();
        // The subscriber is registered before the service state changes, so any event posted in
        // reaction to that change is counted.
        EventBus.getDefault().register(multipleCells);
        shadowOf(telephony).setServiceState(service);
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(strength)).build());

        assertTrue(SdkTestSupport.await(() -> count("mobile_signal_info_tbl") > 0));
        EventBus.getDefault().unregister(multipleCells);
        // One registered cell is no multiple registration.
        assertEquals(0, multipleCells.posted.get());
        List<MobileNetworkSignalInfo> rows = M2SdkInterface.getMobileSignalEntries(0, System.currentTimeMillis() + 1000);
        MobileNetworkSignalInfo row = rows.get(0);
        // The row's dbm holds the RSRP of -95, not the RSSI of -70.
        assertEquals(Integer.valueOf(-95), row.dbm);
        assertEquals("LTE", row.getNetworkTypeString());
        assertEquals(Integer.valueOf(0x12345), row.cellTowerInfo.ci);
        // The row carries the latitude of the fix simulated earlier, so signal rows are tagged
        // with the last known location.
        assertEquals(52.52, row.latitude, 1e-6);
        assertEquals(Integer.valueOf(262), row.networkMcc);

        // The traffic since the last row is written onto it when the next one is saved.
        ShadowTrafficStats.setTotalRxBytes(5000);
        ShadowTrafficStats.setTotalTxBytes(3000);
        shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthLteBuilder.newBuilder().setRsrp(-90).setRsrq(-10).setRssnr(12).setRssi(-70).build())).build());
        // dataRx is filled in only when the next row is saved, so the test polls until it is no
        // longer null.
        assertTrue(SdkTestSupport.await(() -> M2SdkInterface.getMobileSignalEntries(0, System.currentTimeMillis() + 1000).get(0).dataRx != null));
        row = M2SdkInterface.getMobileSignalEntries(0, System.currentTimeMillis() + 1000).get(0);
        // The deltas are 5000 - 1000 = 4000 bytes received and 3000 - 1000 = 2000 bytes sent.
        assertEquals(Long.valueOf(4000), row.dataRx);
        assertEquals(Long.valueOf(2000), row.dataTx);

        // Losing the network stores a no-signal record at the last location, once while it stays lost.
        for (int i = 0; i < 2; i++) {
            // The same out-of-service state is set twice. Only the first may store a record.
            shadowOf(telephony).setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_OUT_OF_SERVICE)
                    .setDataRegState(ServiceState.STATE_OUT_OF_SERVICE).build());
        }
        assertTrue(SdkTestSupport.await(() -> count("no_signal_tbl") > 0));
        // Draining NetworkInfoMonitoringUtil's handler lets any queued second write run before the
        // count of exactly 1 is checked.
        SdkTestSupport.drain(NetworkInfoMonitoringUtil.getHandler());
        assertEquals(1, count("no_signal_tbl"));
        NoNetworkSignalInfo noSignal = M2SdkInterface.getNoSignalEntries(0, System.currentTimeMillis() + 1000).get(0);
        assertEquals(52.52, noSignal.latitude, 1e-6);
        // simMcc comes from the SIM operator string set at the start.
        assertEquals(Integer.valueOf(262), noSignal.simMcc);

        // A Wi-Fi signal change samples the connection; stopping writes the samples.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(wifi).setRssi(-55);
        shadowOf(wifi).setLinkSpeed(144);
        shadowOf(wifi).setBSSID("00:11:22:33:44:55");
        // The scan result shares the connection's SSID and BSSID, and the sample's frequency of
        // 5180 is expected to come from this scan result.
        ScanResult scan = new ScanResult();
        scan.SSID = "home";
        scan.BSSID = "00:11:22:33:44:55";
        scan.frequency = 5180;
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.singletonList(scan));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        // The broadcast reaches its receiver only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);
        M2Sdk.stopDataCollection();
        assertTrue(SdkTestSupport.await(() -> count("wifi_info_tbl") > 0));
        WifiNetworkInfo sample = M2SdkInterface.getWifiNetworkInfo().get(0);
        assertEquals(Integer.valueOf(-55), sample.rssi);
        assertEquals(Integer.valueOf(144), sample.linkSpeed);
        assertEquals("home", sample.ssid);
        assertEquals(Integer.valueOf(5180), sample.frequency);
        // Like the signal rows, the Wi-Fi sample is tagged with the last known latitude.
        assertEquals(52.52, sample.latitude, 1e-6);
    }

    @Test
    public void aWifiSampleTakenWhileAFlushWritesIsWrittenByTheNextFlush() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(Collections.emptyList());
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        NetworkDataUtility data = NetworkDataUtility.getInstance(app);
        DatabaseHelper database = DatabaseHelper.getInstance();
        data.recordWifiSample();
        Thread flush = new Thread(() -> data.flushSamples(database));
        Thread record = new Thread(data::recordWifiSample);
        // Holding the database holds the flush at its first write while the second sample comes.
        synchronized (database) {
            flush.start();
            // BLOCKED means the flush thread is waiting for a monitor. Here that monitor is
            // database, which this thread holds, so the flush has begun but cannot write yet.
            while (flush.getState() != Thread.State.BLOCKED) {
                Thread.sleep(5);
            }
            record.start();
            // The one-second timeout keeps the test from hanging if recordWifiSample also needs
            // the database lock held here.
            record.join(1000);
        }
        SdkTestSupport.join(flush);
        SdkTestSupport.join(record);
        // This flush runs after both threads have finished, so it must write the sample recorded
        // while the first flush was held.
        data.flushSamples(database);
        assertEquals(2, count("wifi_info_tbl"));
    }
}
