/*
 * Checks how SignalChart turns day records and battery-rate records into chart data. Signal levels
 * become line data sets, with a dashed connector bridging days that have no data, and battery
 * drain per hour becomes bar entries. Each test sets the chart's records and usageRecords fields
 * directly, calls refreshData, then inspects lineData, barData and the wrapped CombinedChart.
 * Records fill only the 4G slot, at index 5; every other slot has level -2 and a zero sum and
 * count.
 */
package app.chart;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.pelmelix.signaltracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import app.signals.model.BatteryRateRecord;
import app.signals.model.ChartEntry;
import theme.ThemeContext;

@RunWith(RobolectricTestRunner.class)
public class SignalChartTest {
	/**
	 * The chart gets a themed context so that its colours resolve from the app theme under
	 * Robolectric.
	 */
	private final ThemeContext context = new ThemeContext(RuntimeEnvironment.getApplication(), R.style.App_Theme_Default);
	private final SignalChart chart = new SignalChart(context, new CombinedChart(context));

	/**
	 * Returns local midnight of the day `days` before today; 0 gives today's midnight, so each
	 * record lands on a whole-day boundary.
	 */
	private static long daysAgo(int days) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// The time-of-day fields are cleared before subtracting, so the result stays at midnight.
		day.add(Calendar.DAY_OF_YEAR, -days);
		return day.getTimeInMillis();
	}

	/** A 4G-only record: level at index 5, and a dBm sum over count for its value label. */
	private static ChartEntry record(int days, int level, float sum, int count) {
		// Six slots hold -2. The test's middle record also passes -2 as its own level to stand for
		// a day with no measurement.
		int[] levels = {-2, -2, -2, -2, -2, level, -2};
		ArrayList<Float> sums = new ArrayList<>(Arrays.asList(0f, 0f, 0f, 0f, 0f, sum, 0f));
		ArrayList<Integer> counts = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0, count, 0));
		return new ChartEntry(daysAgo(days), sums, counts, levels);
	}

	@Test
	public void aGapBeforeTheCurrentDayIsBridgedByADashedConnectorWithAverageLabels() {
		// The day one day ago has level -2 and count 0, which makes it the gap between the two
		// measured days.
		chart.records = new ArrayList<>(Arrays.asList(record(2, 3, -150f, 2), record(1, -2, 0f, 0), record(0, 1, -190f, 2)));
		chart.refreshData();

		LineData lines = chart.lineData;
		LineDataSet connector = (LineDataSet) lines.getDataSetByIndex(1);
		// The connector has exactly two points, one on each side of the gap, at x 4 and x 6.
		assertEquals(2, connector.getEntryCount());
		assertEquals(4f, connector.getEntryForIndex(0).getX(), 0f);
		assertEquals(6f, connector.getEntryForIndex(1).getX(), 0f);
		assertEquals(true, connector.isDashedLineEnabled());
		// The label is the current day's average: sum over count, -190 / 2 = -95.
		assertEquals("-95", connector.getFormattedValue(1, 1));
		// An x far past the three days gets an empty axis label.
		assertEquals("", chart.chart.getXAxis().getFormattedLabel(0.5f + 99));
	}

	@Test
	public void batteryBarsShowTheDrainPerHourOfARecordInsideItsDay() {
		BatteryRateRecord rate = new BatteryRateRecord();
		// The usage record spans 01:00 to 03:00 yesterday.
		rate.dateStart = daysAgo(1) + 3600000L;
		rate.dateEnd = daysAgo(1) + 3 * 3600000L;
		rate.drainLevel = 10;
		rate.drainTime = 2 * 3600000L;
		chart.usageRecords = new ArrayList<>(Arrays.asList(rate));
		chart.records = new ArrayList<>(Arrays.asList(record(0, 2, -80f, 1)));
		chart.refreshData();

		BarEntry bar = chart.barData.getDataSetByIndex(0).getEntryForIndex(0);
		assertEquals(4.5f, bar.getX(), 0f);
		// Drain per hour: 10 levels over a drainTime of 2 × 3,600,000 ms, i.e. 10 / 2 = 5.
		assertEquals(5f, bar.getY(), 1e-6f);
		// The bar's value label is formatted with two decimals.
		assertEquals("5.00", chart.barData.getDataSetByIndex(0).getFormattedValue(0, 0));

		// A later refresh without usage records drops the bars.
		chart.usageRecords = new ArrayList<>();
		chart.refreshData();
		// With an empty usage list, the refresh leaves no bar data at all in the combined data,
		// not an empty bar set.
		assertEquals(null, chart.chart.getData().getBarData());
	}
}
