/*
 * Plain holder filled by a latency test; the diagnostics table stores neither messagesSent nor
 * messagesReceived.
 */
package com.pelmelix.sdk.vo;

/**
 * Round trips to the test server, in milliseconds. timeOffset is the server clock minus this
 * device's clock.
 */
public class LatencyTestResults {
    public double min;
    public double max;
    public double avg;
    public double mdev;
    public double jitter;
    public long timeOffset;
    public int messagesSent;
    public int messagesReceived;
}
