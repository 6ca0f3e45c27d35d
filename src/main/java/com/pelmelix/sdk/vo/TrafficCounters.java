/*
 * Plain holder: the constructor copies the type code and both byte counts into public mutable
 * fields, with no range or sign checks.
 */
package com.pelmelix.sdk.vo;

/**
 * Byte counts sent and received over one sample type (network type).
 */
public class TrafficCounters {
    public int sampleType;
    public long txBytes;
    public long rxBytes;

    public TrafficCounters(int sampleType, long txBytes, long rxBytes) {
        this.sampleType = sampleType;
        this.txBytes = txBytes;
        this.rxBytes = rxBytes;
    }
}
