/*
 * Formats bar values to two decimals in the default locale, so 5.0 shows as "5.00", and leaves
 * zero or negative values blank; the SignalChart argument is ignored.
 */
package app.chart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class TwoDecimalValueFormatter implements IValueFormatter {
	public TwoDecimalValueFormatter(SignalChart outerLevelPainter) {
	}

	@Override
	public String getFormattedValue(float value, Entry entry, int i, ViewPortHandler viewPortHandler) {
		return value > 0.0f ? String.format("%.2f", value) : "";
	}
}
