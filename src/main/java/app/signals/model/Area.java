/*
 * Collects the samples of a user-drawn area. add folds a HistoryEntry into the area-wide dBm sums,
 * counts, weighted accuracy and time span. addEntry files the same entry into day, week and month
 * buckets keyed by local period start. Every per-type list has one slot per
 * HistoryRecord.signalTypes entry and is indexed by type code. computeAverages turns sums and
 * counts into a mean and a level for each type, and getSignalLevel reads the level of the type
 * with the most samples. finish resets only the area totals; buckets, yMin and yMax are kept.
 */
package app.signals.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import history.HistoryRecord;

/**
 * A custom area the user drew: its outline, the totals of the samples inside it (dBm sums and
 * counts per radio type) and the same per month, week and day, keyed by period start.
 */
public class Area {
    public int id;
    public String name;
    public List<LatLng> polygon = new ArrayList<>();
    public float accuracy;
    public int accuracyCount;
    public ArrayList<Float> signalAverages = zeros(0f);
    public ArrayList<Integer> signalCounts = zeros(0);
    /** Time of the first and of the last sample. */
    public long firstPoint;
    public long lastPoint;
    public HashMap<Long, AggregateBucket> monthlyBuckets = new HashMap<>();
    public HashMap<Long, AggregateBucket> weeklyBuckets = new HashMap<>();
    public HashMap<Long, AggregateBucket> dailyBuckets = new HashMap<>();
    /** Lowest sums and highest counts per type seen in the stored lists. */
    public ArrayList<Float> yMin = zeros(0f);
    public ArrayList<Integer> yMax = zeros(0);
    /** Filled by computeAverages(): mean dBm and rating level (-2 without samples) per type. */
    public ArrayList<Float> averages = zeros(0f);
    public int[] levels = new int[HistoryRecord.signalTypes.length];

    /**
     * Makes one slot per signal type, so the summing loops can call set(i, ...) without running
     * past the end.
     */
    private static <T> ArrayList<T> zeros(T zero) {
        ArrayList<T> list = new ArrayList<>();
        for (int i = 0; i < HistoryRecord.signalTypes.length; i++) {
            list.add(zero);
        }
        return list;
    }

    /** Adds one entry to the area's totals. */
    public void add(HistoryEntry entry) {
        for (int i = 0; i < HistoryRecord.signalTypes.length; i++) {
            // The lists keep sums, not means, and are divided by the counts later. The entry's
            // lists must be at least as long as signalTypes.
            signalAverages.set(i, signalAverages.get(i) + entry.signalAverages.get(i));
            signalCounts.set(i, signalCounts.get(i) + entry.signalCounts.get(i));
        }
        // Weighted mean of the two accuracies; Math.max keeps the divisor at 1 when both counts
        // are 0. Example: 10 m over 2 samples plus 20 m over 3 gives (20 + 60) / 5 = 16 m.
        accuracy = (accuracy * accuracyCount + entry.accuracy * entry.accuracyCount)
                / Math.max(1, accuracyCount + entry.accuracyCount);
        accuracyCount += entry.accuracyCount;
        // A firstPoint of 0 means unset, so the first entry always sets it.
        if (firstPoint == 0 || entry.dateStart < firstPoint) {
            firstPoint = entry.dateStart;
        }
        if (entry.dateEnd > lastPoint) {
            lastPoint = entry.dateEnd;
        }
    }

    /**
     * Adds one entry to its month's bucket, to its week's bucket when it starts at or after
     * weeklyStart, and to its day's bucket when at or after dailyStart.
     */
    public void addEntry(HistoryEntry entry, long weeklyStart, long dailyStart) {
        addToBucket(monthlyBuckets, 2, Calendar.MONTH, entry);
        // Entries older than weeklyStart or dailyStart still count toward their month. The two
        // cut-offs only limit how far back the finer buckets reach.
        if (entry.dateStart >= weeklyStart) {
            addToBucket(weeklyBuckets, 1, Calendar.WEEK_OF_YEAR, entry);
        }
        if (entry.dateStart >= dailyStart) {
            addToBucket(dailyBuckets, 0, Calendar.DAY_OF_YEAR, entry);
        }
    }

    private static void addToBucket(HashMap<Long, AggregateBucket> buckets, int timeMetric, int period, HistoryEntry entry) {
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(entry.dateStart);
        // Truncates the entry start to the first of its month or to its week's Sunday, then to
        // local midnight. That instant is the bucket's key and dateStart.
        if (timeMetric == 2) {
            start.set(Calendar.DAY_OF_MONTH, 1);
        } else if (timeMetric == 1) {
            // With Sunday as the first day, setting DAY_OF_WEEK moves back to this week's Sunday,
            // not forward.
            start.setFirstDayOfWeek(Calendar.SUNDAY);
            start.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
        }
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        AggregateBucket bucket = buckets.get(start.getTimeInMillis());
        if (bucket == null) {
            bucket = new AggregateBucket();
            bucket.isNew = true;
            bucket.timeMetric = timeMetric;
            bucket.dateStart = start.getTimeInMillis();
            // dateEnd is the start of the next period, found by adding one calendar month, week or
            // day to the truncated start.
            start.add(period, 1);
            bucket.dateEnd = start.getTimeInMillis();
            bucket.signalAverages = zeros(0f);
            bucket.signalCounts = zeros(0);
            buckets.put(bucket.dateStart, bucket);
        }
        for (int i = 0; i < HistoryRecord.signalTypes.length; i++) {
            bucket.signalAverages.set(i, bucket.signalAverages.get(i) + entry.signalAverages.get(i));
            bucket.signalCounts.set(i, bucket.signalCounts.get(i) + entry.signalCounts.get(i));
        }
        bucket.accuracy = (bucket.accuracy * bucket.accuracyCount + entry.accuracy * entry.accuracyCount)
                / Math.max(1, bucket.accuracyCount + entry.accuracyCount);
        bucket.accuracyCount += entry.accuracyCount;
        for (String provider : entry.providers) {
            // Padding both sides with commas matches whole names only, so "ab" is not found in
            // "xab,c". New names are appended in the order they are first seen.
            if (!("," + bucket.providers + ",").contains("," + provider + ",")) {
                bucket.providers = bucket.providers == null || bucket.providers.isEmpty() ? provider : bucket.providers + "," + provider;
            }
        }
    }

    /** Clears the totals, so that they can be rebuilt from the stored samples. */
    public void finish() {
        signalAverages = zeros(0f);
        signalCounts = zeros(0);
        accuracy = 0;
        accuracyCount = 0;
        firstPoint = 0;
        lastPoint = 0;
    }

    /**
     * Lowers each yMin slot wherever the given value is smaller. If the given list is shorter, the
     * remaining slots stay as they are.
     */
    public void extendMin(List<Float> values) {
        for (int i = 0; i < values.size() && i < yMin.size(); i++) {
            yMin.set(i, Math.min(yMin.get(i), values.get(i)));
        }
    }

    public void extendMax(List<Integer> values) {
        for (int i = 0; i < values.size() && i < yMax.size(); i++) {
            yMax.set(i, Math.max(yMax.get(i), values.get(i)));
        }
    }

    /** Samples of the real radio types (no service, 2G to 5G). */
    public int getTotalCount() {
        int total = 0;
        // Type codes 1 and 2 are not included in this total.
        for (int type : new int[]{0, 3, 4, 5, 6}) {
            total += signalCounts.get(type);
        }
        return total;
    }

    /** The real radio type with the most samples; 0 (no service) without any. */
    public int getNetworkType() {
        int best = 0;
        // On a tie the earlier type is kept. With no samples at all, best stays 0.
        for (int type : new int[]{3, 4, 5, 6}) {
            if (signalCounts.get(type) > signalCounts.get(best)) {
                best = type;
            }
        }
        return best;
    }

    /** Rating level of the area's main radio type. */
    public int getSignalLevel() {
        // Recomputes every type first, so the level reflects the current sums.
        computeAverages();
        return levels[getNetworkType()];
    }

    public void computeAverages() {
        for (int type : HistoryRecord.signalTypes) {
            int count = signalCounts.get(type);
            if (count == 0) {
                averages.set(type, 0f);
                levels[type] = -2;
                continue;
            }
            float mean = signalAverages.get(type) / count;
            int[] t = HistoryRecord.SIGNAL_THRESHOLDS[type];
            averages.set(type, mean);
            // Thresholds run from best to worst, and each comparison is strict. Example: a sum of
            // -270 over 3 samples gives a mean of -90, which is rated 3 only if it is above t[0],
            // and 2 if it is above t[1] but not t[0].
            levels[type] = mean > t[0] ? 3 : mean > t[1] ? 2 : mean > t[2] ? 1 : mean > t[3] ? 0 : -1;
        }
    }
}
