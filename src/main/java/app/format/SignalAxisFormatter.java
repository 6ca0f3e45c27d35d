/*
 * Turns a chart axis value into a signal rating label. The value is rounded to the nearest level,
 * and it gets text from ListStatsCalculator.ratingText only when it lies within 0.01 of a level
 * from 0 to 3.
 */
package app.format;

import android.content.Context;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import stats.ListStatsCalculator;

/**
 * Labels the signal-level axis: levels 0 to 3 get their rating words; the margins -1 and 4, and
 * values between levels, stay blank.
 */
public class SignalAxisFormatter implements IAxisValueFormatter {
	public final Context context;

	/**
	 * The charts pass style 1, the only one there is.
	 */
	public SignalAxisFormatter(Context context, int style) {
		this.context = context;
	}

	@Override
	public String getFormattedValue(float value, AxisBase axis) {
		int level = Math.round(value);
		// Example: 2.004 rounds to 2 and gets a label. 2.5 rounds to 3 but is 0.5 away, so it
		// stays blank, and so do -1 and 4.
		if (Math.abs(value - level) > 0.01f || level < 0 || level > 3)
			return "";
		return ListStatsCalculator.ratingText(context, level).toString();
	}
}
