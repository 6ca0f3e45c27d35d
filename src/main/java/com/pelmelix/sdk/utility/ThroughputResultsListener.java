/*
 * Gathers the outcome of a throughput test as listener callbacks arrive, keeping only the
 * socket-open signal, the download result and a failure message. All other progress and completion
 * callbacks are deliberately empty. The public volatile flags let another thread poll for
 * completion or failure while the test runs on its own thread.
 */
package com.pelmelix.sdk.utility;

import com.pelmelix.sdk.interfaces.listener.ThroughputTestSystemListener;
import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

public class ThroughputResultsListener implements ThroughputTestSystemListener {
    /**
     * Volatile so that writes from the callback thread are seen by a thread polling these flags.
     */
    public volatile boolean webSocketOpened = false;
    public volatile boolean downloadComplete = false;
    public volatile boolean failed = false;
    public String failureMessage;
    public BandwidthTestResults downloadResults;

    @Override
    public void webSocketClientOpened() {
        webSocketOpened = true;
    }

    /**
     * Latency, upload and overall results are ignored; only the download result is kept.
     */
    @Override
    public void latencyUpdate(double latency, int messagesSent, int messagesReceived) {

    }

    @Override
    public void latencyTestComplete(LatencyTestResults latencyTestResults) {

    }

    @Override
    public void downloadTestUpdate(int percentComplete, long bytesDownloaded, long bytesRemaining) {

    }

    @Override
    public void downloadTestComplete(BandwidthTestResults bandwidthTestResults) {
        // The results are assigned before the volatile flag, so a caller seeing downloadComplete
        // true finds them set.
        downloadResults = bandwidthTestResults;
        downloadComplete = true;
    }

    @Override
    public void uploadTestUpdate(double percentComplete, double bitsSent, double time, double progressMBytes) {

    }

    @Override
    public void uploadTestComplete(BandwidthTestResults bandwidthTestResults) {

    }

    @Override
    public void throughputTestComplete(NetworkDiagnosticTestResults networkDiagnosticTestResults) {

    }

    /**
     * The message is stored before the volatile flag, so a poller seeing failed true also sees it;
     * loopCount is not kept.
     */
    @Override
    public void testFailed(String message, int loopCount) {
        failureMessage = message;
        failed = true;
    }
}
