/*
 * Runs the SDK's server jobs end to end against the stub server, with the SDK restarted before
 * each test: record upload, stored daily stats, error reports, the API key check and the manual
 * throughput test. Each test triggers a job and then polls until the stub has received the
 * matching message or a stored effect shows, because the jobs finish on background threads. The
 * gzip test uses its own loopback HTTP server instead of the stub, so it can see the raw request
 * headers. Later tests read the MonitoringStats counters and the EventBus error event that a
 * throughput test start produces.
 */
package app.transmit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.location.Location;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.SdkTestSupport;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.messages.ApiRequestMessage;
import com.pelmelix.sdk.messages.MonitoringStatsMessage;
import com.pelmelix.sdk.network.HttpUrlConnectionUtils;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.utility.NetworkDiagnosticRunner;
import com.pelmelix.sdk.utility.NetworkStateMonitor;
import com.pelmelix.sdk.utility.ThroughputResultsListener;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.function.BooleanSupplier;

import app.export.DatabaseHelper;
import app.export.LocationDao;
import stubserver.StubServer;

/** The SDK's server jobs against the stub server: uploads, stats, error reports, key check, throughput test. */
@RunWith(RobolectricTestRunner.class)
public class SdkServerTest {
    private StubServer stub;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The SDK is reset before the stub starts and before initialize, so no state from an
        // earlier test reaches this test's messages.
        app = SdkTestSupport.freshSdk();
        stub = StubServer.start();
        M2Sdk.initialize(app, "test-key");
        // Initialization finishes asynchronously, and every test needs the monitor agent, so setUp
        // blocks until it exists.
        await(() -> M2Sdk.appMonitorAgent != null);
    }

    /**
     * Fails the test with "timed out" when SdkTestSupport.await gives up before the condition
     * holds, rather than letting a later assertion fail with a less clear cause.
     */
    private static void await(BooleanSupplier condition) throws Exception {
        assertTrue("timed out", SdkTestSupport.await(condition));
    }

    @Test
    public void transmitUploadsPendingRecordsAndMarksThemTransmitted() throws Exception {
        LocationEx fix = new LocationEx("gps");
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        fix.setTime(System.currentTimeMillis());
        fix.setAccuracy(5f);
        // One location fix and one no-signal record are stored, so each upload counter in the
        // day's stats should read exactly 1 afterwards.
        LocationCollector.getInstance().saveLocation(app, fix, 0);
        NoNetworkSignalInfo noSignal = new NoNetworkSignalInfo();
        noSignal.timeStamp = System.currentTimeMillis();
        // The operator name is the marker that picks this test's upload out of any others the stub
        // has received.
        noSignal.simOperatorName = "upload-marker";
        noSignal.latitude = 52.5;
        noSignal.longitude = 13.4;
        noSignal.accuracy = 12f;
        DatabaseHelper.getInstance().saveNoNetworkSignalInfo(noSignal);

        M2Sdk.transmitData(app);

        // The stub can hold uploads from earlier jobs, so the wait matches on the marker rather
        // than on the count of uploads.
        await(() -> stub.received("upload").stream().anyMatch(m -> m.no_signal_logs.stream()
                .anyMatch(n -> "upload-marker".equals(n.simOperatorName))));
        // Reads the latest upload the stub holds, which the wait above guarantees exists.
        ApiRequestMessage upload = stub.received("upload").get(stub.received("upload").size() - 1);
        assertEquals("test-key", upload.api_key);
        assertTrue(upload.location_logs.stream().anyMatch(l -> l.latitude == 52.5 && l.accuracy == 5f));
        // The location query is expected to come back empty once the upload has been accepted, and
        // that happens after the stub receives the upload, so it is awaited too.
        await(() -> new LocationDao(DatabaseHelper.getInstance()).getLocations(null, false, null).isEmpty());
        // The day's stats count what was sent and what the server accepted.
        MonitoringStatsMessage stats = MonitoringStats.getInstance(app).buildReport("").monitoring_stats;
        assertEquals(Integer.valueOf(1), stats.service_transmitData_submittedLocationLogs);
        assertEquals(Integer.valueOf(1), stats.service_transmitData_submittedNoSignalLogs);
        assertEquals(Integer.valueOf(1), stats.service_transmitData_submittedLocationPacketSent);
        assertEquals(Integer.valueOf(1), stats.service_transmitData_submittedLocationPacketAccepted);
    }

    @Test
    public void storedStatsReportIsSubmittedAndRemoved() throws Exception {
        // A day's report as MonitoringStats stores it: the encoded request under "<date>:MonitoringStats"
        ApiRequestMessage message = HttpUrlConnectionUtils.newRequestBuilder(app)
                .monitoring_stats(new MonitoringStatsMessage.Builder().report_date("2026-01-02").mnsi_collected(7).build())
                .build();
        // The file name is the report date followed by ":MonitoringStats", and the file body is
        // the encoded request bytes.
        File report = new File(app.getFilesDir(), "2026-01-02:MonitoringStats");
        try (FileOutputStream out = new FileOutputStream(report)) {
            out.write(ApiRequestMessage.ADAPTER.encode(message));
        }

        MonitoringStats.getInstance(app).submitStoredReports();

        // The file is deleted after submission, so waiting for it to disappear also means the stub
        // should already hold the report checked next.
        await(() -> !report.exists());
        assertTrue(stub.received("monitoringStats").stream()
                .anyMatch(m -> "2026-01-02".equals(m.monitoring_stats.report_date) && m.monitoring_stats.mnsi_collected == 7));
    }

    @Test
    public void errorLogIsSentAsErrorReport() throws Exception {
        // The tag is not part of the expected report text: the report is the message and the
        // detail joined by " - ".
        M2SdkLogger.getLogger().e("SdkServerTest", "Upload failed", "error-marker");

        await(() -> stub.received("errorReport").stream()
                .anyMatch(m -> m.error_report.equals("Upload failed - error-marker")));
    }

    @Test
    public void largeBodyIsSentGzippedAndDeclaredAsGzip() throws Exception {
        // Port 0 lets the system choose a free loopback port, and the test reads that port back
        // from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The handler runs on the server's own thread, so the list it appends to is a thread-safe
        // copy-on-write list.
        List<String> encodings = new CopyOnWriteArrayList<>();
        server.createContext("/", exchange -> {
            encodings.add(exchange.getRequestHeaders().getFirst("Content-Encoding"));
            // Reading the body through GZIPInputStream fails unless the body really is gzip. The
            // test therefore checks the compression itself as well as the declared header.
            new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
            // Sends status 200 with a length of -1, meaning no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            // A body of 1000 zero bytes is large enough to be compressed.
            HttpUrlConnectionUtils.postBytes(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"), new byte[1000]);
        } finally {
            // The server is stopped in finally so its port and thread are released even when
            // postBytes throws.
            server.stop(0);
        }
        // Exactly one request is expected, and it declared gzip.
        assertEquals(Arrays.asList("gzip"), encodings);
    }

    @Test
    public void apiKeyCheckIsRefused() throws Exception {
        // The key check starts from initialize in setUp, so the test only waits for the stub to
        // receive it with this key.
        await(() -> stub.received("verifyApiKey").stream().anyMatch(m -> "test-key".equals(m.api_key)));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("VerifyApiKey")) {
                // Joins any thread named VerifyApiKey, for up to 5 s each, so the stub's reply has
                // been handled before the model is queried.
                thread.join(5000);
            }
        }
        assertTrue(M2SDKModel.getInstance().checkForNewAPIKey("test-key"));
    }

    @Test
    public void manualThroughputTestMeasuresAgainstServerAndIsStored() throws Exception {
        // The listener is registered before the test starts, so it receives the web socket and
        // download events from the whole run.
        ThroughputResultsListener listener = new ThroughputResultsListener();
        NetworkDiagnosticRunner.getInstance(app).addListener(listener);
        Location location = new Location("gps");
        location.setLatitude(52.5);
        location.setLongitude(13.4);

        long id = M2SdkInterface.runManualThroughputTest(app,
                new NetworkDiagnosticTestConfig(NetworkDiagnosticTestConfig.TYPE_FULL, 200_000), location, null);

        // A positive id means the test was accepted. A missing location gives -1, as the last test
        // shows.
        assertTrue(id > 0);
        await(() -> !NetworkStateMonitor.getInstance().isTestRunning());
        NetworkDiagnosticRunner.getInstance(app).removeListener(listener);
        NetworkDiagnosticTestResults results = M2SdkInterface.getNetworkDiagnosticTestResults(id);
        assertNotNull(results.endTest);
        assertTrue(results.latency.avg > 0 && results.latency.min <= results.latency.max);
        // Download and upload each use exactly the 200_000 bytes given in the config.
        assertEquals(200_000, results.download.dataUsed);
        assertEquals(200_000, results.upload.dataUsed);
        assertTrue(results.download.avg > 0 && results.upload.avg > 0);
        assertEquals(NetworkDiagnosticTestConfig.TRIGGER_MANUAL, results.testTrigger);
        assertTrue(listener.webSocketOpened && listener.downloadComplete && !listener.failed);
        // The range 0 to Long.MAX_VALUE with no other filters returns every stored result, so the
        // new id must be among them.
        List<NetworkDiagnosticTestResults> stored = M2SdkInterface.getNetworkDiagnosticTestResults(0, Long.MAX_VALUE, null, null);
        assertTrue(stored.stream().anyMatch(r -> r.id == id));
    }

    @Test
    public void uploadTestStartIsCountedAsAnUploadTest() throws Exception {
        Location location = new Location("gps");
        M2SdkInterface.runManualThroughputTest(app, new NetworkDiagnosticTestConfig(NetworkDiagnosticTestConfig.TYPE_UPLOAD, 1000), location, null);
        await(() -> !NetworkStateMonitor.getInstance().isTestRunning());
        // Counters are kept in the "MonitoringStats" preferences under the current date key
        // followed by the stat key.
        SharedPreferences prefs = app.getSharedPreferences("MonitoringStats", 0);
        String today = MonitoringStats.getInstance(app).currentDateKey();
        assertEquals(1, prefs.getInt(today + MonitoringStats.MonitoringStatKey.NDT_START_TEST_UPLOAD, 0));
        // An upload-only start raises the upload counter to 1 and leaves the full-test counter at
        // 0.
        assertEquals(0, prefs.getInt(today + MonitoringStats.MonitoringStatKey.NDT_START_TEST_FULL, 0));
    }

    public static class ErrorCollector {
        TestErrorEvent event;

        @Subscribe
        public void onError(TestErrorEvent event) {
            this.event = event;
        }
    }

    @Test
    public void manualThroughputTestWithoutLocationPostsError() {
        ErrorCollector collector = new ErrorCollector();
        EventBus.getDefault().register(collector);
        try {
            long id = M2SdkInterface.runManualThroughputTest(app,
                    new NetworkDiagnosticTestConfig(NetworkDiagnosticTestConfig.TYPE_LATENCY, 1000), null, null);
            // The error is checked straight after the call with no wait, so a refused start
            // returns -1 and posts its event before runManualThroughputTest returns.
            assertEquals(-1L, id);
            assertEquals(0, collector.event.errorCode);
            assertEquals("Location null", collector.event.message);
            assertFalse(NetworkStateMonitor.getInstance().isTestRunning());
        } finally {
            // Unregistered in finally so events from later tests never reach this collector.
            EventBus.getDefault().unregister(collector);
        }
    }
}
