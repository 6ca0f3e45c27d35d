/*
 * Coordinates one diagnostic test at a time between the caller's thread and a worker thread. Under
 * the instance lock, runTest inserts the result row, stores the config, test and start location in
 * fields, marks NetworkStateMonitor as running and starts runSteps on a new thread. runSteps
 * performs the chosen steps in the order latency, download, upload, writing into the same result
 * object. It then saves the row, clears the running flag and notifies listeners and EventBus, and
 * any I/O or runtime failure takes the error path instead. stop interrupts the worker, which
 * notices at its next check and ends through that error path.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import com.pelmelix.sdk.events.TestBaseEvent;
import com.pelmelix.sdk.events.TestErrorEvent;
import com.pelmelix.sdk.interfaces.listener.ThroughputTestSystemListener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.MonitoringStats.MonitoringStatKey;
import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestConfig;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.export.DatabaseHelper;

/**
 * Runs network diagnostic tests against the SDK API root's test server: latency (round trips to
 * ndt/latency), download (ndt/download) and upload (ndt/upload). One test at a time runs on its
 * own thread; its row in network_diagnostics_tbl is written at the start and again at the end, and
 * listeners and the default EventBus hear how it went.
 */
public class NetworkDiagnosticRunner {
    /**
     * Number of sequential round trips in a latency test. Every latency statistic is taken over
     * exactly this many samples.
     */
    private static final int LATENCY_MESSAGES = 10;
    /**
     * Length of a rate-measuring interval: 100 ms, in nanoseconds.
     */
    private static final long INTERVAL_NANOS = 100_000_000L;
    /**
     * Stored as the algorithm in every bandwidth result.
     */
    private static final String ALGORITHM = "single-stream";

    private static NetworkDiagnosticRunner instance;

    private final Context context;
    /**
     * Copy-on-write, so loops on the worker thread walk a snapshot while callers add or remove
     * listeners.
     */
    private final List<ThroughputTestSystemListener> listeners = new CopyOnWriteArrayList<>();
    private NetworkDiagnosticTestConfig currentTestConfig;
    private NetworkDiagnosticTestResults currentTest;
    private Location testLocation;
    /**
     * Written by the worker and read by any thread through getLastEvent. volatile makes the latest
     * write visible to those readers.
     */
    private volatile TestBaseEvent lastEvent;
    /**
     * Kept so that stop can interrupt the worker. It is replaced on each runTest.
     */
    private Thread testThread;

    private NetworkDiagnosticRunner(Context context) {
        // Only the application context is kept, so the singleton does not hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The context from the first call is the one kept; contexts passed in later calls are ignored.
     */
    public static synchronized NetworkDiagnosticRunner getInstance(Context context) {
        if (instance == null) {
            instance = new NetworkDiagnosticRunner(context);
        }
        return instance;
    }

    public void addListener(ThroughputTestSystemListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ThroughputTestSystemListener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts a test and returns its row id. Callers check NetworkStateMonitor first.
     */
    public synchronized long runTest(NetworkDiagnosticTestConfig config, MobileNetworkSignalInfo signalInfo,
                                     Location location, Network network) {
        NetworkStateMonitor monitor = NetworkStateMonitor.getInstance();
        NetworkDiagnosticTestResults test = new NetworkDiagnosticTestResults();
        // The row is inserted with only the start data, so it has an id to return and to update
        // later. The end of the test overwrites it.
        test.startTest = System.currentTimeMillis();
        test.testType = config.testType;
        test.testTrigger = config.getTrigger();
        test.serverIP = host();
        test.connectionType = connectionType(network);
        if (signalInfo != null) {
            // A null signalInfo leaves mnsiID at its default.
            test.mnsiID = signalInfo.id;
        }
        SQLiteDatabase database = DatabaseHelper.getInstance().getDatabase();
        test.id = database.insert(NetworkDiagnosticTestResults.TABLE, null, test.toContentValues());

        currentTestConfig = config;
        currentTest = test;
        testLocation = location;
        // The running flag is raised before the thread starts, so callers checking
        // NetworkStateMonitor see the test as soon as runTest returns.
        monitor.setTestRunning(true);
        // Keys are listed in the order full, latency, download, upload and picked by testType.
        // config.testType must therefore be an index from 0 to 3.
        incrementStat(config.testType, MonitoringStatKey.NDT_START_TEST_FULL, MonitoringStatKey.NDT_START_TEST_LATENCY,
                MonitoringStatKey.NDT_START_TEST_DOWNLOAD, MonitoringStatKey.NDT_START_TEST_UPLOAD);
        // The lambda captures this test and config, so a later runTest does not change what this
        // thread writes to.
        testThread = new Thread(() -> runSteps(test, config), "NetworkDiagnosticRunner");
        testThread.start();
        return test.id;
    }

    public NetworkDiagnosticTestConfig getCurrentTestConfig() {
        // Returns null once the test has ended, even though currentTestConfig still holds the last
        // config.
        return NetworkStateMonitor.getInstance().isTestRunning() ? currentTestConfig : null;
    }

    public NetworkDiagnosticTestResults getCurrentTestObject() {
        // Unlike the config, this keeps returning the last test after it ends.
        return currentTest;
    }

    public TestBaseEvent getLastEvent() {
        return lastEvent;
    }

    /**
     * The first location given is where the test started; a later one stores how far the device
     * has moved from it, in metres.
     */
    public synchronized void updateTestLocation(long testId, Location location) {
        NetworkDiagnosticTestResults test = currentTest;
        if (test == null || test.id != testId || location == null) {
            return;
        }
        // When runTest got no location, the first update becomes the starting point and nothing is
        // saved yet.
        if (testLocation == null) {
            testLocation = location;
            return;
        }
        // Example: a fix 150 m from the start stores 150.0 as locationDiff and rewrites the row at
        // once. Updates for another test id, including those arriving after a newer test started,
        // are ignored.
        test.locationDiff = (double) testLocation.distanceTo(location);
        save(test);
    }

    public void stop() {
        Thread thread = testThread;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private void runSteps(NetworkDiagnosticTestResults test, NetworkDiagnosticTestConfig config) {
        int type = config.testType;
        try {
            // Every endpoint hangs off the SDK API root plus ndt/. Which steps run is decided by
            // the type checks below.
            String root = M2SDKModel.SDK_API_ROOT + "ndt/";
            if (type == NetworkDiagnosticTestConfig.TYPE_FULL || type == NetworkDiagnosticTestConfig.TYPE_LATENCY) {
                // Listeners hear each step's result as soon as that step finishes, before later
                // steps run.
                test.latency = measureLatency(new URL(root + "latency"));
                for (ThroughputTestSystemListener listener : listeners) {
                    listener.latencyTestComplete(test.latency);
                }
            }
            if (type == NetworkDiagnosticTestConfig.TYPE_FULL || type == NetworkDiagnosticTestConfig.TYPE_DOWNLOAD) {
                // maxDataSize is sent as the bytes query parameter and is also used locally to
                // compute progress.
                test.download = measureDownload(new URL(root + "download?bytes=" + config.maxDataSize), config.maxDataSize);
                for (ThroughputTestSystemListener listener : listeners) {
                    listener.downloadTestComplete(test.download);
                }
            }
            if (type == NetworkDiagnosticTestConfig.TYPE_FULL || type == NetworkDiagnosticTestConfig.TYPE_UPLOAD) {
                test.upload = measureUpload(new URL(root + "upload"), config.maxDataSize);
                for (ThroughputTestSystemListener listener : listeners) {
                    listener.uploadTestComplete(test.upload);
                }
            }
            // On success the row is saved before the running flag drops, so a reader who sees the
            // monitor idle finds the final row.
            test.endTest = System.currentTimeMillis();
            save(test);
            incrementStat(type, MonitoringStatKey.NDT_TEST_COMPLETED_FULL, MonitoringStatKey.NDT_TEST_COMPLETED_LATENCY,
                    MonitoringStatKey.NDT_TEST_COMPLETED_DOWNLOAD, MonitoringStatKey.NDT_TEST_COMPLETED_UPLOAD);
            NetworkStateMonitor.getInstance().setTestRunning(false);
            for (ThroughputTestSystemListener listener : listeners) {
                listener.throughputTestComplete(test);
            }
            // The success event uses test.endTest as its time and is also kept as lastEvent.
            post(new TestBaseEvent(test.id, test.endTest, type, config.getTrigger()));
        } catch (IOException | RuntimeException e) {
            M2SdkLogger.getLogger().w("Throughput", "Network diagnostic test failed", String.valueOf(e));
            test.endTest = System.currentTimeMillis();
            // Any step results filled in before the failure are saved together with the end time.
            save(test);
            NetworkStateMonitor.getInstance().setTestRunning(false);
            for (ThroughputTestSystemListener listener : listeners) {
                listener.testFailed(String.valueOf(e.getMessage()), 0);
            }
            // loopCount is always 0 and step always -1 on this path. The message is the exception
            // message, or the text "null" when there is none.
            post(new TestErrorEvent(test.id, test.endTest, type, 2, String.valueOf(e.getMessage()), 0, -1,
                    config.getTrigger()));
        }
    }

    private LatencyTestResults measureLatency(URL url) throws IOException {
        LatencyTestResults results = new LatencyTestResults();
        double[] rtts = new double[LATENCY_MESSAGES];
        long offsetSum = 0;
        for (int i = 0; i < LATENCY_MESSAGES; i++) {
            // Interruption is checked before each round trip, not during one.
            checkInterrupted();
            // sentAt is wall-clock time, used for the offset. start uses nanoTime, so clock
            // changes do not affect the round-trip time.
            long sentAt = System.currentTimeMillis();
            long start = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            byte[] body;
            // Each round trip opens a new connection and reads the whole body. The connection is
            // disconnected even when reading throws.
            try (InputStream in = connection.getInputStream()) {
                body = in.readAllBytes();
            } finally {
                connection.disconnect();
            }
            rtts[i] = (System.nanoTime() - start) / 1e6;
            results.messagesSent = i + 1;
            results.messagesReceived = i + 1;
            // The opened callback fires after the first successful reply, not when the connection
            // starts.
            if (i == 0) {
                for (ThroughputTestSystemListener listener : listeners) {
                    listener.webSocketClientOpened();
                }
            }
            // The body must be the server's time as a plain integer. Anything else throws
            // NumberFormatException, which fails the test.
            long serverTime = Long.parseLong(new String(body, StandardCharsets.UTF_8).trim());
            // The server is assumed to answer halfway through the round trip. Example: sent at
            // 1000 ms with a 40 ms round trip and server time 1025 gives an offset of 1025 - (1000
            // + 20) = 5 ms.
            offsetSum += serverTime - (sentAt + Math.round(rtts[i] / 2));
            for (ThroughputTestSystemListener listener : listeners) {
                listener.latencyUpdate(rtts[i], results.messagesSent, results.messagesReceived);
            }
        }
        // min starts at Double.MAX_VALUE so that the first sample always replaces it.
        results.min = Double.MAX_VALUE;
        double sum = 0;
        double jitterSum = 0;
        for (int i = 0; i < rtts.length; i++) {
            results.min = Math.min(results.min, rtts[i]);
            results.max = Math.max(results.max, rtts[i]);
            sum += rtts[i];
            if (i > 0) {
                // Jitter is the mean absolute change between consecutive samples. For example, 40,
                // 44, 42 give (4 + 2) / 2 = 3 ms; with ten samples the divisor is nine.
                jitterSum += Math.abs(rtts[i] - rtts[i - 1]);
            }
        }
        results.avg = sum / rtts.length;
        double squares = 0;
        for (double rtt : rtts) {
            squares += (rtt - results.avg) * (rtt - results.avg);
        }
        // mdev is the population standard deviation, dividing by the sample count rather than the
        // count minus one.
        results.mdev = Math.sqrt(squares / rtts.length);
        results.jitter = jitterSum / (rtts.length - 1);
        // Long division by the sample count truncates the mean offset toward zero.
        results.timeOffset = offsetSum / rtts.length;
        return results;
    }

    private BandwidthTestResults measureDownload(URL url, long size) throws IOException {
        RateMeter meter = new RateMeter();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Reads in 16 KiB blocks. Each block updates the meter and reports progress.
            byte[] buffer = new byte[16384];
            int read;
            while ((read = in.read(buffer)) != -1) {
                checkInterrupted();
                meter.add(read);
                for (ThroughputTestSystemListener listener : listeners) {
                    // Percent uses integer arithmetic, and Math.max(size, 1) avoids dividing by
                    // zero. Remaining is clipped at 0, so a body larger than size reports over 100
                    // percent and 0 remaining. Example: size 1,000,000 with 250,000 bytes read
                    // gives 25 and 750,000.
                    listener.downloadTestUpdate((int) (100 * meter.total / Math.max(size, 1)), meter.total,
                            Math.max(size - meter.total, 0));
                }
            }
        } finally {
            connection.disconnect();
        }
        // For a download, dataUsed is the number of bytes actually read.
        return meter.finish(meter.total);
    }

    private BandwidthTestResults measureUpload(URL url, long size) throws IOException {
        RateMeter meter = new RateMeter();
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        // Fixed-length mode means exactly size bytes must be written before the response can be
        // read, and the loop below writes that many.
        connection.setFixedLengthStreamingMode(size);
        byte[] buffer = new byte[16384];
        // One random block is filled once and sent repeatedly.
        new java.util.Random().nextBytes(buffer);
        long received;
        try {
            try (OutputStream out = connection.getOutputStream()) {
                while (meter.total < size) {
                    checkInterrupted();
                    // The last chunk is trimmed to what is left. For example, size 40,000 sends
                    // 16,384, 16,384 and then 7,232.
                    int chunk = (int) Math.min(buffer.length, size - meter.total);
                    out.write(buffer, 0, chunk);
                    meter.add(chunk);
                    double seconds = (System.nanoTime() - meter.start) / 1e9;
                    for (ThroughputTestSystemListener listener : listeners) {
                        listener.uploadTestUpdate(100.0 * meter.total / size, meter.total * 8.0, seconds,
                                meter.total / 1e6);
                    }
                }
            }
            try (InputStream in = connection.getInputStream()) {
                // The server's reply must be a plain integer, which is taken as dataUsed. It is
                // read only after the output stream has been closed.
                received = Long.parseLong(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
            }
        } finally {
            connection.disconnect();
        }
        return meter.finish(received);
    }

    /** Bits per second over each interval of about 100 ms, and over the whole transfer. */
    private static final class RateMeter {
        /**
         * Start time for the overall average and for the first interval.
         */
        final long start = System.nanoTime();
        long total;
        long intervalStart = start;
        long intervalBytes;
        double min = Double.MAX_VALUE;
        double max;

        void add(long bytes) {
            total += bytes;
            intervalBytes += bytes;
            long now = System.nanoTime();
            // An interval closes on the first add after at least 100 ms, so only the final
            // interval can be shorter.
            if (now - intervalStart >= INTERVAL_NANOS) {
                closeInterval(now);
            }
        }

        private void closeInterval(long now) {
            // Example: 250,000 bytes over 0.1 s is 2,000,000 bits / 0.1 s = 20,000,000 bits per
            // second.
            double rate = intervalBytes * 8 / ((now - intervalStart) / 1e9);
            min = Math.min(min, rate);
            max = Math.max(max, rate);
            intervalStart = now;
            intervalBytes = 0;
        }

        BandwidthTestResults finish(long dataUsed) {
            long now = System.nanoTime();
            // A leftover partial interval is closed here, and so is an empty one when no interval
            // has closed yet, so min does not keep its start value. The end time is at least one
            // nanosecond after intervalStart, so the rate never divides by zero.
            if (intervalBytes > 0 || max == 0) {
                closeInterval(Math.max(now, intervalStart + 1));
            }
            BandwidthTestResults results = new BandwidthTestResults();
            results.min = min;
            results.max = max;
            // The average spans the whole transfer since construction, with a floor of 1 ns,
            // independent of the intervals.
            results.avg = total * 8 / (Math.max(now - start, 1) / 1e9);
            results.dataUsed = dataUsed;
            results.algorithm = ALGORITHM;
            return results;
        }
    }

    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) {
            // Thrown as an IOException subtype so that runSteps' catch handles a stop like any
            // other I/O failure.
            throw new InterruptedIOException("Test stopped");
        }
    }

    private void save(NetworkDiagnosticTestResults test) {
        // Rewrites the whole row from the result object, matched by its id.
        DatabaseHelper.getInstance().getDatabase().update(NetworkDiagnosticTestResults.TABLE, test.toContentValues(),
                "id = ?", new String[]{Long.toString(test.id)});
    }

    private void post(TestBaseEvent event) {
        // lastEvent is set before posting, so a subscriber calling getLastEvent sees this event.
        lastEvent = event;
        EventBus.getDefault().post(event);
    }

    private void incrementStat(int testType, MonitoringStatKey... keysByType) {
        MonitoringStats stats = MonitoringStats.getInstance(context);
        // When there is no stats instance, no count is kept.
        if (stats != null) {
            stats.incrementStat(keysByType[testType]);
        }
    }

    private static String host() {
        try {
            // Only the host is stored as serverIP. A malformed root gives null.
            return new URL(M2SDKModel.SDK_API_ROOT).getHost();
        } catch (IOException e) {
            return null;
        }
    }

    private String connectionType(Network network) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network or a missing service gives null, as does a network the manager no longer
        // knows.
        NetworkInfo info = network == null || manager == null ? null : manager.getNetworkInfo(network);
        return info == null ? null : info.getTypeName();
    }
}
