/*
 * Plain holder for one day, week or month of a custom area. Area.addToBucket creates and fills it,
 * and marks a fresh one with isNew.
 */
package app.signals.model;

import java.util.ArrayList;

/**
 * One period of a custom area (a custom_agg_table row): timeMetric 0 day, 1 week, 2 month.
 * signalAverages holds dBm sums per radio type and signalCounts their number.
 */
public class AggregateBucket {
    public int timeMetric;
    public long dateStart;
    public long dateEnd;
    /** Operator names, comma-joined as stored. */
    public String providers = "";
    /**
     * Mean accuracy, weighted by accuracyCount samples.
     */
    public float accuracy;
    public int accuracyCount;
    public ArrayList<Float> signalAverages = new ArrayList<>();
    public ArrayList<Integer> signalCounts = new ArrayList<>();
    /** Not yet stored: saved by insert instead of update. */
    public boolean isNew;
    /** Rating level per radio type, computed once by the chart. */
    public int[] levels;
}
