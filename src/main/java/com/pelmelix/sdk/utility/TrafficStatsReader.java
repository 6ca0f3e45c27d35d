/*
 * Lazily created singleton whose methods pass through Android TrafficStats device-wide received
 * and transmitted byte totals, which TrafficStats reports as -1 where unsupported.
 */
package com.pelmelix.sdk.utility;

import android.net.TrafficStats;

public class TrafficStatsReader {
    private static TrafficStatsReader instance = null;

    public static TrafficStatsReader getInstance() {
        if (instance == null) {
            instance = new TrafficStatsReader();
            return instance;
        }
        return instance;
    }

    public long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }
}
