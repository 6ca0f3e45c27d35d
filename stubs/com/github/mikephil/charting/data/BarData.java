// Stand-in for MPAndroidChart (not served by any registry): the bar sets of a chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {
	private float barWidth = 0.85f;

	public BarData(BarDataSet... dataSets) {
		super(new ArrayList<>(Arrays.asList(dataSets)));
	}

	/** Width of each bar in x units. */
	public void setBarWidth(float width) {
		barWidth = width;
	}

	public float getBarWidth() {
		return barWidth;
	}
}
