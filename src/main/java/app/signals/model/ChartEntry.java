/*
 * Holds the data of one chart point. The constructor keeps the given lists and array by reference,
 * without copying them.
 */
package app.signals.model;

import java.util.List;

/**
 * One chart point: a period's start, its per-type signal levels, and the per-type sums and counts
 * that give the value labels.
 */
public class ChartEntry {
	public long timestamp;
	public List<Float> valueSums;
	public List<Integer> valueCounts;
	public int[] levels;

	public ChartEntry(long timestamp, List<Float> valueSums, List<Integer> valueCounts, int[] levels) {
		this.timestamp = timestamp;
		this.valueSums = valueSums;
		this.valueCounts = valueCounts;
		this.levels = levels;
	}
}
