/*
 * Records share the position, id, level and type-count methods; the static tables map each radio
 * code to its dBm bounds, so a 4G reading (code 5) of -92 dBm uses the row {-80, -90, -100, -110}
 * and lies above [2] but not above [1].
 */
package history;

/**
 * A stored signal record: one raw sample (CellSignal) or an aggregate of samples (HistoryEntry).
 * Radio type codes index signalTypes and SIGNAL_THRESHOLDS: 0 no signal, 1 unknown, 2 iwlan,
 * 3 2G, 4 3G, 5 4G, 6 5G.
 */
public interface HistoryRecord {
    /**
     * Every code from 0 to 6 in order; index i of SIGNAL_THRESHOLDS belongs to code i.
     */
    int[] signalTypes = {0, 1, 2, 3, 4, 5, 6};

    /** dBm bounds per radio type, descending: above [0] excellent (3) ... at or below [3] bad (-1). */
    int[][] SIGNAL_THRESHOLDS = {
            {-85, -95, -105, -115},
            {-85, -95, -105, -115},
            {-85, -95, -105, -115},
            {-70, -85, -100, -110},
            {-70, -85, -100, -110},
            {-80, -90, -100, -110},
            {-80, -90, -100, -110}};

    int getId();

    int getLevel();

    int getLevelFor(int... types);

    double getLatitude();

    double getLongitude();

    int matchesTypeCode(int... types);

    /** Number of samples of the given types this record stands for. */
    default int countFor(int... types) {
        // The default only returns matchesTypeCode, so a record counts as whatever that method
        // gives for the types; implementations may override it.
        return matchesTypeCode(types);
    }
}
