/*
 * Labels chart points from a list shared with the caller. The point's x, truncated to an int,
 * indexes values; slots outside the list and slots holding the -200 marker give an empty label.
 */
package app.throughput;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;

/**
 * Labels each chart point with the average value kept for its x slot, rounded. Slots padded with
 * -200 have no data and get no label.
 */
public class AverageValueFormatter implements IValueFormatter {
	public final ArrayList<Float> values;

	public AverageValueFormatter(ArrayList<Float> values) {
		this.values = values;
	}

	@Override
	public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
		int slot = (int) entry.getX();
		if (slot < 0 || slot >= values.size())
			return "";
		float average = values.get(slot);
		if (average == -200.0f)
			return "";
		// Example: an average of -87.6 gives "-88".
		return String.valueOf(Math.round(average));
	}
}
