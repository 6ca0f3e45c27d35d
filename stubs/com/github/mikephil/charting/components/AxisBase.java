// Stand-in for MPAndroidChart (not served by any registry): range, labels and lines of one axis.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public abstract class AxisBase extends ComponentBase {
	protected IAxisValueFormatter valueFormatter;
	protected boolean drawLabels = true;
	protected boolean drawGridLines = true;
	protected boolean drawAxisLine = true;
	protected float granularity = 1f;
	protected boolean customMinimum;
	protected boolean customMaximum;
	protected float axisMinimum;
	protected float axisMaximum;
	protected int labelCount = 6;
	protected boolean forceLabels;

	public void setValueFormatter(IAxisValueFormatter formatter) {
		valueFormatter = formatter;
	}

	/** Text of the label at value: the formatter's, or the value itself. */
	public String getFormattedLabel(float value) {
		if (valueFormatter != null)
			return valueFormatter.getFormattedValue(value, this);
		return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
	}

	public void setDrawLabels(boolean enabled) {
		drawLabels = enabled;
	}

	public boolean isDrawLabelsEnabled() {
		return drawLabels;
	}

	public void setDrawGridLines(boolean enabled) {
		drawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setDrawAxisLine(boolean enabled) {
		drawAxisLine = enabled;
	}

	public boolean isDrawAxisLineEnabled() {
		return drawAxisLine;
	}

	public void setGranularity(float granularity) {
		this.granularity = granularity;
	}

	public float getGranularity() {
		return granularity;
	}

	public void setAxisMinimum(float min) {
		customMinimum = true;
		axisMinimum = min;
	}

	public void setAxisMaximum(float max) {
		customMaximum = true;
		axisMaximum = max;
	}

	public void resetAxisMinimum() {
		customMinimum = false;
	}

	public float getAxisMinimum() {
		return axisMinimum;
	}

	public float getAxisMaximum() {
		return axisMaximum;
	}

	/** Fits the range to the data, except for the ends that were set. */
	public void calculate(float dataMin, float dataMax) {
		if (!customMinimum)
			axisMinimum = dataMin;
		if (!customMaximum)
			axisMaximum = dataMax;
		// An empty range is widened upward by 1 only, whereas the library's calculate widens it by
		// 1 at both ends.
		if (axisMaximum <= axisMinimum)
			axisMaximum = axisMinimum + 1f;
	}

	/**
	 * The count is stored as given, whereas the library clamps it to between 2 and 25.
	 */
	public void setLabelCount(int count, boolean force) {
		labelCount = count;
		forceLabels = force;
	}

	public int getLabelCount() {
		return labelCount;
	}
}
