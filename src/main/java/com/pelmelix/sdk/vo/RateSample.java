/*
 * Mutable value pair: the constructor only stores both arguments into public fields.
 */
package com.pelmelix.sdk.vo;

/**
 * A battery charge or drain rate at a time.
 */
public class RateSample {
    public long time;
    public double rate;

    public RateSample(long time, double rate) {
        this.time = time;
        this.rate = rate;
    }
}
