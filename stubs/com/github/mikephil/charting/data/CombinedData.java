// Stand-in for MPAndroidChart (not served by any registry): line and bar data drawn in one chart.
package com.github.mikephil.charting.data;

/**
 * This is not a ChartData here, unlike the library's.
 */
public class CombinedData {
	private LineData lineData;
	private BarData barData;

	public void setData(LineData data) {
		lineData = data;
	}

	public void setData(BarData data) {
		barData = data;
	}

	public LineData getLineData() {
		return lineData;
	}

	public BarData getBarData() {
		return barData;
	}
}
