/*
 * Draws per-period signal levels on a combined chart with MPAndroidChart. The constructor sets the
 * styling and reads the theme colors as resource ids, which later code resolves each time it
 * styles a data set. refreshData turns records, oldest first, into line segments that break at
 * missing values. It dashes the stretch into the last point while that point's period is still
 * running, and adds usage bars when usageRecords holds data. updateChart instead draws a sample
 * line in the no-data color from the fixed signalLevels and levelIndices arrays. Set periodType,
 * seriesIndex, showValues, records and usageRecords before calling either method; combinedData is
 * reused across calls.
 */
package app.chart;

import android.content.res.Resources;
import android.util.TypedValue;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.pelmelix.signaltracker.R;

import app.format.SignalAxisFormatter;
import app.signals.model.BatteryRateRecord;
import app.signals.model.ChartEntry;
import stats.ListStatsCalculator;
import app.throughput.AverageValueFormatter;
import theme.ThemeContext;
import util.ListUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

public class SignalChart {

	/**
	 * Holds the line data last built by updateChart or refreshData; refreshData also appends the
	 * invisible range series to it.
	 */
	public LineData lineData;

	/**
	 * Line value text is drawn only when this is true and periodType is not 3.
	 */
	public boolean showValues = false;

	public ThemeContext context;

	public CombinedChart chart;

	/**
	 * These color fields hold resource ids, not color values; each is passed to getColor whenever
	 * a set is styled.
	 */
	public int accentColor;

	public int primaryColor;

	public int noDataColor;

	public int secondaryColor;

	/**
	 * Index into each ChartEntry's levels, valueSums and valueCounts that picks which series is
	 * plotted.
	 */
	public int seriesIndex = 5;

	/**
	 * 0 steps by day, 1 by week, and 2 and 3 by month; type 3 also hides circles, value text, left
	 * padding and all labels except the first and last.
	 */
	public int periodType = 0;

	/**
	 * Must be non-null for refreshData; the padding and the open-period check both assume
	 * ascending timestamps.
	 */
	public ArrayList<ChartEntry> records;

	/**
	 * A non-empty list makes refreshData add usage bars plotted against the right axis.
	 */
	public ArrayList<BatteryRateRecord> usageRecords = null;

	/**
	 * Runs parallel to levelIndices with eight entries, matching the largest point count (weekly),
	 * because updateChart indexes both arrays by point.
	 */
	public float[] signalLevels = {-109.0f, -95.0f, -74.0f, -108.0f, -82.0f, -84.0f, -75.0f, -85.0f};

	public int[] levelIndices = {0, 1, 3, 0, 2, 2, 3, 2};

	/**
	 * Shared across calls; each refresh replaces its line data and either replaces or clears its
	 * bar data.
	 */
	public CombinedData combinedData = new CombinedData();

	public BarData barData = new BarData();

	/**
	 * Makes the chart static, with no touch, drag or zoom. The left axis is fixed to -1..4 with
	 * six forced labels, so ticks fall on each whole number. The right axis is fixed to 0..20 with
	 * no labels and carries the usage bars.
	 */
	public SignalChart(ThemeContext context, CombinedChart combinedChart) {
		this.context = context;
		this.chart = combinedChart;
		combinedChart.setDrawGridBackground(true);
		combinedChart.setTouchEnabled(false);
		combinedChart.setDragEnabled(false);
		combinedChart.setScaleEnabled(false);
		combinedChart.setPinchZoom(false);
		combinedChart.setExtraRightOffset(20.0f);
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = context.getTheme();
		// Only resourceId is kept, so each attribute is expected to reference a color resource
		// rather than a literal color.
		theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
		this.accentColor = typedValue.resourceId;
		theme.resolveAttribute(com.pelmelix.signaltracker.R.attr.color_primary, typedValue, true);
		this.primaryColor = typedValue.resourceId;
		theme.resolveAttribute(com.pelmelix.signaltracker.R.attr.text_color_no_data, typedValue, true);
		this.noDataColor = typedValue.resourceId;
		theme.resolveAttribute(com.pelmelix.signaltracker.R.attr.color_secondary, typedValue, true);
		this.secondaryColor = typedValue.resourceId;
		combinedChart.setDescription(null);
		Legend legend = combinedChart.getLegend();
		legend.setEnabled(false);
		YAxis rightAxis = combinedChart.getAxisRight();
		rightAxis.setDrawLabels(false);
		rightAxis.setDrawGridLines(false);
		rightAxis.setEnabled(true);
		rightAxis.setAxisMinimum(0.0f);
		rightAxis.setAxisMaximum(20.0f);
		YAxis leftAxis = combinedChart.getAxisLeft();
		leftAxis.setValueFormatter(new SignalAxisFormatter(context, 1));
		leftAxis.setTextColor(context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));
		leftAxis.setDrawAxisLine(false);
		leftAxis.setStartAtZero(false);
		leftAxis.setLabelCount(6, true);
		leftAxis.setAxisMaxValue(4.0f);
		leftAxis.setAxisMinValue(-1.0f);
		leftAxis.setXOffset(8.0f);
		XAxis xAxis = combinedChart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setTextColor(context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));
		combinedChart.setGridBackgroundColor(context.getResources().getColor(com.pelmelix.signaltracker.R.color.transparent));
	}

	/**
	 * dashed draws a dashed line, hollowCircles draws hollow circles, and useNoDataColor switches
	 * from the accent color to the no-data color.
	 */
	public final LineDataSet createLineDataSet(ArrayList<Entry> entries, boolean dashed, boolean hollowCircles, boolean useNoDataColor) {
		LineDataSet lineDataSet = new LineDataSet(entries, "");
		lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSet.setLineWidth(1.0f);
		lineDataSet.setValueTextSize(10.0f);
		lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		lineDataSet.setDrawFilled(false);
		lineDataSet.setHighlightEnabled(false);
		if (dashed) {
			lineDataSet.enableDashedLine(4.0f, 2.0f, 0.0f);
		}
		// With periodType 3 no circles are drawn, so hollowCircles then has no visible effect.
		if (this.periodType == 3) {
			lineDataSet.setDrawCircles(false);
		} else {
			lineDataSet.setDrawCircles(true);
		}
		// The hole has radius 3 inside a circle of radius 5 and is filled with the primary color,
		// leaving a ring 2 wide.
		lineDataSet.setDrawCircleHole(hollowCircles);
		lineDataSet.setCircleHoleRadius(3.0f);
		lineDataSet.setCircleColorHole(this.context.getResources().getColor(this.primaryColor));
		lineDataSet.setCircleRadius(5.0f);
		// Circle, value text, line and fill all take one color: the accent for data, noDataColor
		// otherwise.
		if (!useNoDataColor) {
			lineDataSet.setCircleColor(this.context.getResources().getColor(this.accentColor));
			lineDataSet.setValueTextColor(this.context.getResources().getColor(this.accentColor));
			lineDataSet.setColor(this.context.getResources().getColor(this.accentColor));
			lineDataSet.setFillColor(this.context.getResources().getColor(this.accentColor));
		} else {
			lineDataSet.setCircleColor(this.context.getResources().getColor(this.noDataColor));
			lineDataSet.setValueTextColor(this.context.getResources().getColor(this.noDataColor));
			lineDataSet.setColor(this.context.getResources().getColor(this.noDataColor));
			lineDataSet.setFillColor(this.context.getResources().getColor(this.noDataColor));
		}
		return lineDataSet;
	}

	/**
	 * Draws a sample line from signalLevels and levelIndices, with x labels counting back from the
	 * start of the current period; it ignores records and leaves any earlier bar data in
	 * combinedData.
	 */
	public void updateChart() {
		ArrayList<ILineDataSet> dataSets = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		int i = this.periodType;
		// Sets the start of the current period: the first of the month for types 2 and 3, Sunday
		// of the current calendar week for type 1, today for type 0, all at midnight.
		if (i == 2 || i == 3) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}
		else if (i == 1) {
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		}
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		ArrayList labels = new ArrayList();
		ArrayList averages = new ArrayList();
		ArrayList entries = new ArrayList();
		long timeInMillis = calendar.getTimeInMillis();

		int pointCount = getPointCount();
		for (int point = 0; point < pointCount; point++) {
			// Type 3 labels only the first and last points; the rest get empty strings.
			if (this.periodType != 3 || point == 0 || point == pointCount - 1) {
				labels.add(ListStatsCalculator.formatPeriodLabel(this.periodType, timeInMillis));
			} else {
				labels.add("");
			}
			averages.add(Float.valueOf(this.signalLevels[point]));
			entries.add(new Entry(point, this.levelIndices[point]));
			// Each later point is labeled one period earlier; for type 0 this gives today,
			// yesterday and so on back to six days ago.
			timeInMillis = previousPeriod(timeInMillis);
		}
		// Reversing puts the oldest label at x 0 and the current period at the last x; entries and
		// averages are not reversed.
		Collections.reverse(labels);
		dataSets.add(createLineDataSet(entries, false, false, true));
		LineData lineData = new LineData(dataSets);
		this.lineData = lineData;
		lineData.setValueFormatter(new AverageValueFormatter(averages));
		this.lineData.setDrawValues(this.periodType != 3 && this.showValues);
		this.combinedData.setData(this.lineData);
		CombinedChart chart = this.chart;
		LabelAxisFormatter labelAxisFormatter = new LabelAxisFormatter(this, labels);

		XAxis xAxis = chart.getXAxis();
		xAxis.setGranularity(1.0F);
		xAxis.setValueFormatter(labelAxisFormatter);
		// Axis text uses the no-data color here; refreshData sets it back to white.
		this.chart.getAxisLeft().setTextColor(this.context.getResources().getColor(this.noDataColor));
		this.chart.getXAxis().setTextColor(this.context.getResources().getColor(this.noDataColor));
		this.chart.setData(this.combinedData);
		this.chart.invalidate();
	}

	/**
	 * Gives 7 points daily, 8 weekly and 6 for both monthly types; the largest must not exceed the
	 * 8 entries of signalLevels.
	 */
	public final int getPointCount() {
		int i = this.periodType;
		return i == 0 ? 7 : i == 1 ? 8 : 6;
	}

	/**
	 * Calendar.add rolls over month and year ends, so Jan 31 plus one month gives Feb 28 or 29.
	 */
	public long nextPeriod(long time) {
		Calendar calendar = Calendar.getInstance();
		if (this.periodType == 0) {
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		} else if (this.periodType == 1) {
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		} else {
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.MONTH, 1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Mirrors nextPeriod; stepping back one month from Mar 31 gives the last day of February.
	 */
	public long previousPeriod(long time) {
		Calendar calendar = Calendar.getInstance();
		if (this.periodType == 0) {
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.DAY_OF_YEAR, -1);
		} else if (this.periodType == 1) {
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
		} else {
			calendar.setTimeInMillis(time);
			calendar.add(Calendar.MONTH, -1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * Returns 0 for an empty list instead of throwing.
	 */
	public final long getFirstTimestamp(ArrayList<ChartEntry> entries) {
		if (entries.size() > 0) {
			return ((ChartEntry) entries.get(0)).timestamp;
		}
		return 0L;
	}

	/**
	 * Rebuilds line and bar data from records and usageRecords, then redraws. A negative level in
	 * a record marks a missing value and breaks the line there.
	 */
	public void refreshData() {
		Entry lastRunEnd = null;


		ArrayList levelEntries = new ArrayList();
		ArrayList labels = new ArrayList();
		ArrayList averages = new ArrayList();

		ArrayList<ILineDataSet> dataSets = new ArrayList<>();
		int rangeSlots = 0;
		if (this.records.size() == 1 && this.periodType == 3) {
			// a single record is drawn as a flat dashed line around one centered label
			long firstTimestamp = getFirstTimestamp(this.records);
			float level = this.records.get(0).levels[seriesIndex];
			ArrayList flatEntries = new ArrayList();
			for (int slot = 0; slot < 3; slot++) {
				if (slot == 1) {
					labels.add(ListStatsCalculator.formatPeriodLabel(this.periodType, firstTimestamp));
				} else {
					labels.add("");
				}
				// A -200 average is stored for every slot here, as for padding slots, so there is
				// one average per x position.
				averages.add(Float.valueOf(-200.0f));
				flatEntries.add(new Entry(slot, level));
			}
			dataSets.add(createLineDataSet(flatEntries, true, false, false));
		} else {
			int size = this.records.size();
			// Types 0 to 2 are padded on the left with earlier periods up to getPointCount. For
			// example, 4 daily records give 3 padding labels (first record minus 3, 2 and 1 days
			// after the reverse), and the record entries start at x 3.
			int paddingCount = this.periodType == 3 ? 0 : getPointCount() - size;
			long paddingTimestamp = getFirstTimestamp(this.records);
			if (paddingCount > 0) {
				for (int padding = 0; padding < paddingCount; padding++) {
					paddingTimestamp = previousPeriod(paddingTimestamp);
					labels.add(ListStatsCalculator.formatPeriodLabel(this.periodType, paddingTimestamp));
					averages.add(Float.valueOf(-200.0f));
				}
				// Padding labels are collected newest first, so reversing them before the record
				// labels are added keeps the axis in ascending time.
				Collections.reverse(labels);
			}
			int recordIndex = 0;
			while (recordIndex < this.records.size()) {
				ChartEntry chartEntry = this.records.get(recordIndex);
				int recordLevel = chartEntry.levels[seriesIndex];
				// A negative level becomes a null placeholder that later splits the line.
				if (recordLevel < 0) {
					levelEntries.add(null);
				} else {
					// x is offset by the padding so each record entry lines up with its label.
					levelEntries.add(new Entry(paddingCount + recordIndex, recordLevel));
				}
				if (this.periodType != 3 || recordIndex == 0 || recordIndex == this.records.size() - 1) {
					labels.add(ListStatsCalculator.formatPeriodLabel(this.periodType, chartEntry.timestamp));
				} else {
					labels.add("");
				}

				// Value text for this x is the record's mean for the series, sum over count;
				// because the division is in float, a zero count gives NaN or infinity rather than
				// throwing.
				averages.add(Float.valueOf(chartEntry.valueSums.get(seriesIndex).floatValue() / this.records.get(recordIndex).valueCounts.get(seriesIndex).intValue()));

				recordIndex++;
			}


			ArrayList run = new ArrayList();
			if (levelEntries.size() == 1) {
				// The last record's period is open when the next period starts after now. For
				// example, a daily record stamped today at midnight ends tomorrow at midnight, so
				// it is open and drawn dashed with a hollow circle.
				boolean periodOpen = nextPeriod(((ChartEntry) ListUtils.getFromEnd(this.records, 1)).timestamp) > System.currentTimeMillis();
				// A single missing value draws no line at all.
				if (levelEntries.get(0) != null) {
					dataSets.add(createLineDataSet(levelEntries, periodOpen, periodOpen, false));
				}
			} else if (levelEntries.size() > 1) {
				// split the line at missing values into separate segments
				for (Object item : levelEntries) {
					if (item == null) {
						if (run.size() > 0) {
							dataSets.add(createLineDataSet(run, false, false, false));
							// Remembers where the closed run ended so a lone trailing point can be
							// joined back to it.
							lastRunEnd = (Entry) ListUtils.getFromEnd(run, 1);
						}
						// Starts a fresh run after each null; consecutive nulls leave it empty,
						// and a trailing null leaves nothing for the branches below.
						run = new ArrayList();
					} else {
						run.add((Entry) item);
					}
				}
				boolean periodOpen = nextPeriod(((ChartEntry) ListUtils.getFromEnd(this.records, 1)).timestamp) > System.currentTimeMillis();
				// The final point stands alone after a gap. It is linked to the previous run's end
				// by a segment that is dashed when the period is open, then drawn on its own so
				// only its circle is hollow.
				if (run.size() == 1) {
					// lastPoint is filled before lastRunEnd is inserted, so it holds only the
					// final point.
					ArrayList lastPoint = new ArrayList();
					lastPoint.add((Entry) run.get(0));
					if (lastRunEnd != null) {
						run.add(0, lastRunEnd);
					}
					dataSets.add(createLineDataSet(run, periodOpen, false, false));
					dataSets.add(createLineDataSet(lastPoint, false, periodOpen, false));
				} else if (run.size() == 2) {
					ArrayList lastPoint = new ArrayList();
					lastPoint.add((Entry) run.get(1));
					dataSets.add(createLineDataSet(run, periodOpen, false, false));
					dataSets.add(createLineDataSet(lastPoint, false, periodOpen, false));
				} else if (run.size() > 2) {
					ArrayList lastSegment = new ArrayList();
					ArrayList lastPoint = new ArrayList();
					lastSegment.add((Entry) ListUtils.getFromEnd(run, 2));
					lastSegment.add((Entry) run.get(run.size() - 1));
					lastPoint.add((Entry) run.get(run.size() - 1));
					// Removing the last point ends the solid set where the final segment begins,
					// so the two lines do not overlap.
					run.remove(run.size() - 1);
					dataSets.add(createLineDataSet(run, false, false, false));
					dataSets.add(createLineDataSet(lastSegment, periodOpen, false, false));
					dataSets.add(createLineDataSet(lastPoint, false, periodOpen, false));
				}
			}
		}
		for (ILineDataSet dataSet : dataSets) {
			dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		}

		LineData lineData = new LineData(dataSets);
		this.lineData = lineData;
		lineData.setValueFormatter(new AverageValueFormatter(averages));
		this.lineData.setDrawValues(this.periodType != 3 && this.showValues);
		CombinedChart chart = this.chart;
		LabelAxisFormatter labelAxisFormatter = new LabelAxisFormatter(this, labels);

		XAxis xAxis = chart.getXAxis();
		xAxis.setGranularity(1.0F);
		xAxis.setValueFormatter(labelAxisFormatter);
		// Axis text returns to white, undoing the no-data color set by updateChart.
		this.chart.getAxisLeft().setTextColor(this.context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));
		this.chart.getXAxis().setTextColor(this.context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));


		LineData lineData3 = this.lineData;
		if (this.periodType != 3) {
			// Matches getPointCount for types 0 to 2; type 3 keeps 0, so the range series has no
			// entries.
			rangeSlots = this.periodType == 0 ? 7 : this.periodType == 1 ? 8 : 6;
		}
		// invisible series that keeps the full x range on the chart
		ArrayList rangeEntries = new ArrayList();
		for (int slot = 0; slot < rangeSlots; slot++) {
			// y -1 is the left axis minimum, so the zero-width line sits on the bottom edge.
			rangeEntries.add(new Entry(slot, -1.0f));
		}
		LineDataSet lineDataSet = new LineDataSet(rangeEntries, "");
		lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSet.setLineWidth(0.0f);
		lineDataSet.setDrawCircles(false);
		lineDataSet.setDrawFilled(false);
		lineDataSet.setHighlightEnabled(false);
		lineDataSet.setDrawValues(false);
		lineDataSet.setValueTextColor(this.context.getResources().getColor(com.pelmelix.signaltracker.R.color.transparent));
		lineData3.addDataSet(lineDataSet);
		if (this.usageRecords != null && this.usageRecords.size() > 0) {
			CombinedData combinedData2 = this.combinedData;
			ArrayList barEntries = new ArrayList();
			new SimpleDateFormat("MM:dd:yy H:mm");
			// Windows start at today's midnight, moved to Sunday of this week for type 1 or to the
			// first of the month for type 2; type 3 keeps today's day of month.
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			int periodField;
			if (this.periodType == 0) {
				periodField = Calendar.DAY_OF_YEAR;
			} else if (this.periodType == 1) {
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				periodField = Calendar.WEEK_OF_YEAR;
			} else {
				if (this.periodType == 2) {
					calendar.set(Calendar.DAY_OF_MONTH, 1);
				}
				periodField = Calendar.MONTH;
			}
			Calendar windowStart = (Calendar) calendar.clone();
			Calendar windowEnd = (Calendar) calendar.clone();
			// Each window spans exactly one period, from windowStart to windowEnd inclusive.
			windowEnd.add(periodField, 1);
			// Slots run from the last point down to 1, so slot 0 never gets a bar and type 3,
			// starting at 0, adds none. For example, daily slot 6 uses today's window and its bar
			// sits at 5.5.
			for (int slot = this.periodType == 3 ? 0 : getPointCount() - 1; slot > 0; slot--) {
				if (this.usageRecords != null) {
					Iterator<BatteryRateRecord> it = this.usageRecords.iterator();
					while (it.hasNext()) {
						BatteryRateRecord usageRecord = it.next();
						// A record counts only if it lies wholly inside the window.
						if (windowStart.getTimeInMillis() <= usageRecord.dateStart && usageRecord.dateEnd <= windowEnd.getTimeInMillis()) {
							// amount per hour of the record's duration
							barEntries.add(new BarEntry(slot - 0.5f, usageRecord.drainLevel / (usageRecord.drainTime / 3.6E06F)));
							// Only the first matching record per window makes a bar. For example,
							// drainLevel 10 with drainTime 7,200,000 ms is 2 hours, giving 5.0.
							break;
						}
					}
				}
				// Both window ends step back one period along with the slot.
				windowStart.add(periodField, -1);
				windowEnd.add(periodField, -1);
			}
			BarDataSet barDataSet = new BarDataSet(barEntries, "");
			barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			barDataSet.setDrawValues(!this.showValues);
			barDataSet.setValueTextSize(10.0f);
			barDataSet.setHighlightEnabled(false);
			barDataSet.setValueTextColor(this.context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));
			barDataSet.setColor(this.context.getResources().getColor(this.secondaryColor));
			// This later call wins, so bars use the right axis and its fixed 0..20 scale.
			barDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
			BarData barData2 = new BarData(barDataSet);
			this.barData = barData2;
			// A width of 0.5 centered at slot minus 0.5 fills from slot minus 0.75 to slot minus
			// 0.25.
			barData2.setBarWidth(0.5f);
			this.barData.setValueFormatter(new TwoDecimalValueFormatter(this));
			combinedData2.setData(this.barData);
		} else {
			// Bars from an earlier call with usage records are dropped.
			this.combinedData.setData((BarData) null);
		}
		// The line data is attached after the bar branch, so both kinds sit in the same
		// combinedData before it goes to the chart.
		this.combinedData.setData(this.lineData);
		this.chart.setData(this.combinedData);
		this.chart.invalidate();
	}
}
