// Stand-in for MPAndroidChart (not served by any registry): the data sets of one chart.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {
	protected final List<T> dataSets;

	public ChartData(List<T> dataSets) {
		this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
	}

	public List<T> getDataSets() {
		return dataSets;
	}

	public int getDataSetCount() {
		return dataSets.size();
	}

	public T getDataSetByIndex(int index) {
		return dataSets.get(index);
	}

	/**
	 * No data bounds are kept here, whereas the library updates its minimum and maximum on each
	 * added set.
	 */
	public void addDataSet(T dataSet) {
		dataSets.add(dataSet);
	}

	/** Sets the formatter of every set now held. */
	public void setValueFormatter(IValueFormatter formatter) {
		for (T set : dataSets)
			set.setValueFormatter(formatter);
	}

	/** Switches the value labels of every set now held. */
	public void setDrawValues(boolean enabled) {
		for (T set : dataSets)
			set.setDrawValues(enabled);
	}
}
