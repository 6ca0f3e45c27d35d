package com.pelmelix.jallenex.maps.views;

import app.signals.model.HistoryEntry;

/**
 * Helper for accumulating the weighted signal values of history entries.
 */
public final class ArrayIndexHelper {
    /**
     * Adds the entry's count for the given types, multiplied by the given value, to a running total.
     *
     * @param entry  HistoryEntry
     * @param types  Int array
     * @param value  Int
     * @param total  Int
     */
    public static int computeIndex(HistoryEntry entry, int[] types, int value, int total) {
        // value is the multiplier and total the running total. A count of 4 with value 2
        // on a total of 10 returns 18.
        return entry.countFor(types) * value + total;
    }
}
