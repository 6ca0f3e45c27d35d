/*
 * Hands out the current time to code that depends on timing.Clock, through one shared enum
 * constant.
 */
package com.pelmelix.sdk.utility;

/**
 * Single-instance timing.Clock backed by wall-clock epoch milliseconds. Values can jump when the
 * device time is changed.
 */
public enum WallClock implements timing.Clock {

    INSTANCE;

    @Override
    public long now() {
        return System.currentTimeMillis();
    }
}
