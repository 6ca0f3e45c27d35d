package com.pelmelix.jallenex.maps.views;

import app.signals.model.CellSignal;

/**
 * Helper for accumulating the signal values of single cell signals.
 */
public final class BooleanIndexHelper {

    /**
     * Adds the given value to a running total if the signal matches the given types.
     *
     * @param record           CellSignal
     * @param acceptedSignalId Int array
     * @param curCount         Int
     * @param levelCount       Int
     */
    public static int computeIndex(CellSignal record, int[] acceptedSignalId, int curCount, int levelCount) {
        // curCount is added once on a match; otherwise levelCount comes back unchanged. With 2 on
        // a total of 5 the result is 7 or 5.
        boolean matches = record.matchesType(acceptedSignalId);
        if (matches) {
            return 1 * curCount + levelCount;
        } else {
            return 0 * curCount + levelCount;
        }
    }

}
