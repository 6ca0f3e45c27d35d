package com.pelmelix.jallenex.maps.views;

import app.signals.model.CellSignal;

/**
 * Helper for accumulating the signal values of single cell signals.
 */
public final class BooleanIndexHelper {

    /**
     * Adds the given value to a running total if the signal matches the given types.
     *
     * @param record CellSignal
     * @param types  Int array
     * @param value  Int
     * @param total  Int
     */
    public static int computeIndex(CellSignal record, int[] types, int value, int total) {
        // value is added once on a match; otherwise total comes back unchanged. With 2 on
        // a total of 5 the result is 7 or 5.
        boolean matches = record.matchesType(types);
        if (matches) {
            return 1 * value + total;
        } else {
            return 0 * value + total;
        }
    }

}
