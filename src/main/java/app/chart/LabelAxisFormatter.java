/*
 * Turns x-axis positions into labels by truncating each position to a list index, so 2.7 shows
 * labels[2]; positions below zero or past the end of the list show an empty string.
 */
package app.chart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.ArrayList;

public class LabelAxisFormatter implements IAxisValueFormatter {

	public final ArrayList labels;

	public LabelAxisFormatter(SignalChart outerClass, ArrayList labels) {
		this.labels = labels;
	}

	@Override
	public String getFormattedValue(float value, AxisBase axisBase) {
		if (value < 0 || value >= labels.size())
			return "";
		return (String) labels.get((int) value);
	}

}
