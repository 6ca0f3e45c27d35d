// Stand-in for MPAndroidChart (not served by any registry): what chart data needs from any set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IDataSet<T extends Entry> {
	void setAxisDependency(YAxis.AxisDependency dependency);

	YAxis.AxisDependency getAxisDependency();

	void setValueFormatter(IValueFormatter formatter);

	void setDrawValues(boolean enabled);

	int getEntryCount();

	T getEntryForIndex(int index);
}
