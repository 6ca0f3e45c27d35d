package com.pelmelix.jallenex.maps.views;

import app.signals.model.HistoryEntry;

/**
 * Helper for accumulating the weighted signal values of history entries.
 */
public final class ArrayIndexHelper {
    /**
     * Adds the entry's count for the given types, multiplied by the given value, to a running total.
     *
     * @param entry      HistoryEntry
     * @param typeSet    Int array
     * @param curCount   Int
     * @param levelCount Int
     */
    public static int computeIndex(HistoryEntry entry, int[] typeSet, int curCount, int levelCount) {
        // curCount is the multiplier and levelCount the running total. A count of 4 with value 2
        // on a total of 10 returns 18.
        return entry.countFor(typeSet) * curCount + levelCount;
    }
}
