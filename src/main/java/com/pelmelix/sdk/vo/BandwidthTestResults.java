/*
 * Plain holder of public fields; a test fills it, or readBandwidth rebuilds it from the
 * diagnostics table.
 */
package com.pelmelix.sdk.vo;

/**
 * One direction of a throughput test: rates in bits per second over the test's intervals, and
 * the bytes it moved.
 */
public class BandwidthTestResults {
    public double min;
    public double max;
    public double avg;
    public long dataUsed;
    public String algorithm;
}
