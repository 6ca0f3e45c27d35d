/*
 * Holds aggregated samples and rates them through HistoryRecord. averageFor divides pooled sums by
 * pooled counts, and getLevelFor rates that mean against the thresholds of the type with the most
 * samples. getSummary caches one level per type. Code that changes the lists must clear summary
 * itself, because nothing else resets it. clone copies the lists, so a copy can be summed into
 * without changing the source.
 */
package app.signals.model;

import java.util.ArrayList;

import history.HistoryRecord;

/**
 * Samples aggregated over one map tile or one history period. signalAverages holds the sum of
 * the dBm values per radio type and signalCounts their number; both are indexed by type code.
 */
public class HistoryEntry implements HistoryRecord, Cloneable {
    public int id;
    public long dateStart;
    public long dateEnd;
    public double latitude;
    public double longitude;
    public float accuracy;
    public int accuracyCount;
    public ArrayList<String> providers = new ArrayList<>();
    public ArrayList<Float> signalAverages = new ArrayList<>();
    public ArrayList<Integer> signalCounts = new ArrayList<>();
    /** Levels per type, cached by getSummary(); set to null after changing the values. */
    public int[] summary;

    /**
     * Starts with one zero sum and one zero count per signal type, so every type code is a valid
     * index from the start.
     */
    public HistoryEntry() {
        for (int i = 0; i < signalTypes.length; i++) {
            signalAverages.add(0f);
            signalCounts.add(0);
        }
    }

    /** Mean dBm of the given types, over all their samples. */
    public float averageFor(int... types) {
        float sum = 0;
        int count = 0;
        for (int type : types) {
            sum += signalAverages.get(type);
            count += signalCounts.get(type);
        }
        // With zero samples this returns 0 instead of dividing by zero.
        return count == 0 ? 0 : sum / count;
    }

    /** Rating level per type code (3 excellent .. -1 bad), -2 where the type has no samples. */
    public int[] getSummary() {
        if (summary == null) {
            int[] levels = new int[signalTypes.length];
            for (int type : signalTypes) {
                levels[type] = getLevelFor(type);
            }
            summary = levels;
        }
        return summary;
    }

    @Override
    public int getId() {
        return id;
    }

    /** The rating of the real radio types together. */
    @Override
    public int getLevel() {
        return getLevelFor(0, 3, 4, 5, 6);
    }

    /**
     * Rating of the mean of the given types, by the thresholds of the type with most samples;
     * -2 without samples.
     */
    @Override
    public int getLevelFor(int... types) {
        int best = -1;
        for (int type : types) {
            // Only types that have samples can be chosen. On a tie, the type that comes first in
            // the arguments wins.
            if (signalCounts.get(type) > 0 && (best < 0 || signalCounts.get(type) > signalCounts.get(best))) {
                best = type;
            }
        }
        if (best < 0) {
            return -2;
        }
        int[] t = SIGNAL_THRESHOLDS[best];
        // The mean pools all the given types. Example: sums of -300 over 3 samples and -200 over 2
        // give -100, rated by the thresholds of the 3-sample type.
        float value = averageFor(types);
        if (value > t[0]) return 3;
        if (value > t[1]) return 2;
        if (value > t[2]) return 1;
        if (value > t[3]) return 0;
        return -1;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public int matchesTypeCode(int... types) {
        // 1 when any of the given types has a sample, otherwise 0.
        return countFor(types) > 0 ? 1 : 0;
    }

    @Override
    public int countFor(int... types) {
        int count = 0;
        for (int type : types) {
            count += signalCounts.get(type);
        }
        return count;
    }

    @Override
    public HistoryEntry clone() {
        try {
            // super.clone copies fields shallowly. The lists are therefore replaced with new ones,
            // and the cached summary is dropped so the copy computes its own.
            HistoryEntry copy = (HistoryEntry) super.clone();
            copy.providers = new ArrayList<>(providers);
            copy.signalAverages = new ArrayList<>(signalAverages);
            copy.signalCounts = new ArrayList<>(signalCounts);
            copy.summary = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
