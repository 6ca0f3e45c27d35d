package com.pelmelix.sdk.bad_signals;

/**
 * Contains the collection of values for bad signal thresholds.
 *
 * should read:  "TWO_G reports bad when signal is lower than -107"
 */
public enum BadSignalDefinition {
    /**
     * Thresholds are in dBm. A reading is bad only when it is strictly below the threshold. The
     * network types must stay 2 to 5, because counters are indexed by networkType - 2.
     */
    TWO_G(2, -107),
    THREE_G(3, -107),
    FOUR_G(4, -112),
    FIVE_G(5, -112);

    public int networkType;
    public int threshold;

    BadSignalDefinition(int type, int threshold) {
        this.networkType = type;
        this.threshold = threshold;
    }

    /**
     * Falls back to FOUR_G when no definition has the given network type.
     * @param type network type
     * @return the matching definition
     */
    public static BadSignalDefinition getByType(int type) {
        // Unmatched types, such as -1, fall back to FOUR_G and its -112 threshold.
        BadSignalDefinition sig = BadSignalDefinition.FOUR_G;
        for(BadSignalDefinition b: BadSignalDefinition.values()) {
            if(b.networkType == type) {
                sig = b;
            }
        }
        return sig;
    }
}
