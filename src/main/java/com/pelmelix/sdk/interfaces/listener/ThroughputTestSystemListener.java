/*
 * Lets a caller follow a diagnostic test from the first latency reply to the final results or a
 * failure.
 */
package com.pelmelix.sdk.interfaces.listener;

import com.pelmelix.sdk.vo.BandwidthTestResults;
import com.pelmelix.sdk.vo.LatencyTestResults;
import com.pelmelix.sdk.vo.NetworkDiagnosticTestResults;

/**
 * Progress and results of a network diagnostic (throughput) test, as NetworkDiagnosticRunner
 * reports them.
 */
public interface ThroughputTestSystemListener {
    void webSocketClientOpened();

    /**
     * NetworkDiagnosticRunner passes latency in milliseconds, with sent and received both equal to
     * the round trips done so far.
     */
    void latencyUpdate(double latency, int messagesSent, int messagesReceived);

    void latencyTestComplete(LatencyTestResults latencyTestResults);

    void downloadTestUpdate(int percentComplete, long bytesDownloaded, long bytesRemaining);

    void downloadTestComplete(BandwidthTestResults bandwidthTestResults);

    /**
     * The runner passes bits sent as bytes times eight, elapsed seconds, and decimal megabytes
     * sent.
     */
    void uploadTestUpdate(double percentComplete, double bitsSent, double time, double progressMBytes);

    void uploadTestComplete(BandwidthTestResults bandwidthTestResults);

    void throughputTestComplete(NetworkDiagnosticTestResults networkDiagnosticTestResults);

    void testFailed(String message, int loopCount);
}
