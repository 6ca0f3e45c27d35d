// Stand-in for MPAndroidChart (not served by any registry): the slices of a pie.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
	public PieDataSet(List<PieEntry> entries, String label) {
		super(entries, label);
	}

	/** Sum of all slice values; a slice's share is its value over this. */
	public float getValueSum() {
		float sum = 0f;
		for (PieEntry entry : entries)
			sum += entry.getValue();
		return sum;
	}
}
