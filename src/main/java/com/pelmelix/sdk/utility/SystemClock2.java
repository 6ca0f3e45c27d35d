package com.pelmelix.sdk.utility;

/**
 * Single-instance Clocks.Clock backed by wall-clock epoch milliseconds. Values can jump when the
 * device time is changed.
 */
public enum SystemClock2 implements Clocks.Clock {

    INSTANCE;

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
