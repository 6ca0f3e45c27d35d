// Stand-in for MPAndroidChart (not served by any registry): a list of entries with the style
// they are drawn in.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> implements IDataSet<T> {
	protected final List<T> entries;
	protected final String label;
	protected List<Integer> colors = new ArrayList<>();
	protected int valueTextColor = Color.BLACK;
	/**
	 * The default size is 10, whereas the library starts value text at 17.
	 */
	protected float valueTextSize = 10f;
	protected boolean drawValues = true;
	protected boolean highlightEnabled = true;
	protected YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
	protected IValueFormatter valueFormatter;

	public DataSet(List<T> entries, String label) {
		this.entries = entries == null ? new ArrayList<T>() : entries;
		this.label = label;
		colors.add(Color.rgb(140, 234, 255));
	}

	@Override
	public int getEntryCount() {
		return entries.size();
	}

	@Override
	public T getEntryForIndex(int index) {
		return entries.get(index);
	}

	public void setColor(int color) {
		colors = new ArrayList<>();
		colors.add(color);
	}

	public void setColors(List<Integer> colors) {
		this.colors = colors;
	}

	/** Colour of entry index; the colours repeat when there are fewer of them. */
	public int getColor(int index) {
		return colors.get(index % colors.size());
	}

	public void setValueTextColor(int color) {
		valueTextColor = color;
	}

	public int getValueTextColor() {
		return valueTextColor;
	}

	/** Size in dp, as in the library; drawing scales it by the display density. */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	@Override
	public void setDrawValues(boolean enabled) {
		drawValues = enabled;
	}

	public boolean isDrawValuesEnabled() {
		return drawValues;
	}

	public void setHighlightEnabled(boolean enabled) {
		highlightEnabled = enabled;
	}

	@Override
	public void setAxisDependency(YAxis.AxisDependency dependency) {
		axisDependency = dependency;
	}

	@Override
	public YAxis.AxisDependency getAxisDependency() {
		return axisDependency;
	}

	@Override
	public void setValueFormatter(IValueFormatter formatter) {
		valueFormatter = formatter;
	}

	/** Text drawn for entry index: the formatter's, or the value with one decimal. */
	public String getFormattedValue(int index, int dataSetIndex) {
		T entry = entries.get(index);
		if (valueFormatter != null)
			return valueFormatter.getFormattedValue(entry.getY(), entry, dataSetIndex, null);
		return String.format("%.1f", entry.getY());
	}
}
