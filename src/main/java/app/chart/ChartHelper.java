/*
 * Fills an MPAndroidChart pie with sample counts for 5G, 4G, 3G, 2G and NS. Only types with
 * samples get slices, each in a colour taken from the current theme and labelled with its
 * percentage of a caller-given total. setupPieChart sets the chart's look once, and updatePieChart
 * replaces its data on every refresh.
 */
package app.chart;

import android.content.Context;
import android.util.TypedValue;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.pelmelix.signaltracker.R;

import java.util.ArrayList;

/**
 * The pie of sample counts per network type on the history screen.
 */
public class ChartHelper {

	/**
	 * A plain pie: no description, legend or touch. The app passes mode 1, the only one there is.
	 */
	public static void setupPieChart(Context context, PieChart chart, int mode) {
		// Null description, hidden legend and no touch leave the slices as the only content.
		chart.setDescription(null);
		chart.getLegend().setEnabled(false);
		chart.setTouchEnabled(false);
	}

	/**
	 * One slice per type that has samples, in the type's tray colour, labelled with its share of
	 * total in percent.
	 */
	public static void updatePieChart(Context context, PieChart chart, int g5, int g4, int g3, int g2, int ns, final int total) {
		// counts, colorAttrs and labels are parallel: index i in each describes the same type, in
		// the order 5G, 4G, 3G, 2G, NS.
		int[] counts = {g5, g4, g3, g2, ns};
		int[] colorAttrs = {R.attr.network_type_tray_5g, R.attr.network_type_tray_4g, R.attr.network_type_tray_3g,
				R.attr.network_type_tray_2g, R.attr.network_type_tray_ns};
		String[] labels = {"5G", "4G", "3G", "2G", "NS"};
		ArrayList<PieEntry> entries = new ArrayList<>();
		ArrayList<Integer> colors = new ArrayList<>();
		TypedValue value = new TypedValue();
		for (int i = 0; i < counts.length; i++) {
			// Zero or negative counts get no slice, and skipping them here keeps entries and
			// colors the same length and aligned.
			if (counts[i] <= 0)
				continue;
			entries.add(new PieEntry(counts[i], labels[i]));
			// Resolves the attribute to a colour resource of the current theme, so slice colours
			// follow the theme; the one TypedValue is reused for each slice.
			context.getTheme().resolveAttribute(colorAttrs[i], value, true);
			colors.add(context.getResources().getColor(value.resourceId));
		}
		PieDataSet dataSet = new PieDataSet(entries, "");
		dataSet.setColors(colors);
		dataSet.setValueTextColor(context.getResources().getColor(R.color.white));
		dataSet.setValueFormatter(new IValueFormatter() {
			@Override
			public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
				// Shares are taken against total, not the sum of slices: 30 of 120 gives 25%. A
				// total of 0 shows no labels instead of dividing by zero.
				return total > 0 ? Math.round(value * 100f / total) + "%" : "";
			}
		});
		chart.setData(new PieData(dataSet));
		// Forces a redraw so the new data shows at once.
		chart.invalidate();
	}
}
