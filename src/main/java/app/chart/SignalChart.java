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
import app.throughput.ThroughputTestState;
import theme.ThemeContext;
import util.ListUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * Draws per-period signal levels as line segments, with optional per-hour usage bars on the right
 * axis.
 */
public class SignalChart {

	public LineData lineData;

	public boolean showValues = false;

	public ThemeContext context;

	public CombinedChart chart;

	public int accentColor;

	public int primaryColor;

	public int noDataColor;

	public int secondaryColor;

	/**
	 * Index into each ChartEntry's levels, valueSums and valueCounts.
	 */
	public int seriesIndex = 5;

	/**
	 * Period type: 0 is days with 7 points, 1 is weeks with 8, and 2 or 3 is months with 6. Type 3
	 * labels only the ends and hides circles and values.
	 */
	public int periodType = 0;

	public ArrayList<ChartEntry> records;

	public ArrayList<BatteryRateRecord> usageRecords = null;

	/**
	 * updateChart reads one entry per point, so both arrays need at least 8 entries.
	 */
	public float[] signalLevels = {-109.0f, -95.0f, -74.0f, -108.0f, -82.0f, -84.0f, -75.0f, -85.0f};

	public int[] levelIndices = {0, 1, 3, 0, 2, 2, 3, 2};

	public CombinedData combinedData = new CombinedData();

	public BarData barData = new BarData();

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
		// These fields hold resource ids, not colors; each use resolves them through getColor.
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
		// The right axis scales the usage bars from 0 to 20.
		rightAxis.setAxisMinimum(0.0f);
		rightAxis.setAxisMaximum(20.0f);
		YAxis leftAxis = combinedChart.getAxisLeft();
		leftAxis.setValueFormatter(new SignalAxisFormatter(context, 1));
		leftAxis.setTextColor(context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));
		leftAxis.setDrawAxisLine(false);
		leftAxis.setStartAtZero(false);
		// Six forced labels over -1..4 give one label per step: -1, 0, 1, 2, 3, 4.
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
	 * z draws a dashed line, z2 draws hollow circles, and z3 switches from the accent color to the
	 * no-data color.
	 */
	public final LineDataSet createLineDataSet(ArrayList<Entry> arrayList, boolean z, boolean z2, boolean z3) {
		LineDataSet lineDataSet = new LineDataSet(arrayList, "");
		lineDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		lineDataSet.setLineWidth(1.0f);
		lineDataSet.setValueTextSize(10.0f);
		lineDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
		lineDataSet.setDrawFilled(false);
		lineDataSet.setHighlightEnabled(false);
		if (z) {
			lineDataSet.enableDashedLine(4.0f, 2.0f, 0.0f);
		}
		if (this.periodType == 3) {
			lineDataSet.setDrawCircles(false);
		} else {
			lineDataSet.setDrawCircles(true);
		}
		lineDataSet.setDrawCircleHole(z2);
		lineDataSet.setCircleHoleRadius(3.0f);
		lineDataSet.setCircleColorHole(this.context.getResources().getColor(this.primaryColor));
		lineDataSet.setCircleRadius(5.0f);
		if (!z3) {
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
	 * Builds a fixed chart from signalLevels and levelIndices, counting periods back from the
	 * start of the current one.
	 */
	public void updateChart() {
		ArrayList<ILineDataSet> arrayList = new ArrayList<>();
		Calendar calendar = Calendar.getInstance();
		int i = this.periodType;
		// Moves to the first day of the month for monthly types, or the first day of the week for
		// type 1. The time is then set to midnight.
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
		ArrayList arrayList2 = new ArrayList();
		ArrayList arrayList3 = new ArrayList();
		ArrayList arrayList4 = new ArrayList();
		long timeInMillis = calendar.getTimeInMillis();

		int pointCount = getPointCount();
		for (int i3 = 0; i3 < pointCount; i3++) {
			if (this.periodType != 3 || i3 == 0 || i3 == pointCount - 1) {
				arrayList2.add(ListStatsCalculator.formatPeriodLabel(this.periodType, timeInMillis));
			} else {
				arrayList2.add("");
			}
			arrayList3.add(Float.valueOf(this.signalLevels[i3]));
			arrayList4.add(new Entry(i3, this.levelIndices[i3]));
			timeInMillis = previousPeriod(timeInMillis);
		}
		// Labels are collected newest first, so reversing puts the oldest period at x = 0.
		Collections.reverse(arrayList2);
		arrayList.add(createLineDataSet(arrayList4, false, false, true));
		LineData lineData = new LineData(arrayList);
		this.lineData = lineData;
		lineData.setValueFormatter(new ThroughputTestState(arrayList3));
		this.lineData.setDrawValues(this.periodType != 3 && this.showValues);
		CombinedData combinedData = this.combinedData;
		LineData lineData2 = this.lineData;

		combinedData.setData(lineData2);
		CombinedChart chart = this.chart;
		LabelAxisFormatter labelAxisFormatter = new LabelAxisFormatter(this, arrayList2);

		XAxis xAxis = chart.getXAxis();
		xAxis.setGranularity(1.0F);
		xAxis.setValueFormatter(labelAxisFormatter);
		this.chart.getAxisLeft().setTextColor(this.context.getResources().getColor(this.noDataColor));
		this.chart.getXAxis().setTextColor(this.context.getResources().getColor(this.noDataColor));
		this.chart.setData(this.combinedData);
		this.chart.invalidate();
	}

	public final int getPointCount() {
		int i = this.periodType;
		return i == 0 ? 7 : i == 1 ? 8 : 6;
	}

	/**
	 * Moves forward one day, week or month by type. Calendar.add carries into the year, so this
	 * works across year ends.
	 */
	public long nextPeriod(long j) {
		Calendar calendar = Calendar.getInstance();
		if (this.periodType == 0) {
			calendar.setTimeInMillis(j);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		} else if (this.periodType == 1) {
			calendar.setTimeInMillis(j);
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		} else {
			calendar.setTimeInMillis(j);
			calendar.add(Calendar.MONTH, 1);
		}
		return calendar.getTimeInMillis();
	}

	public long previousPeriod(long j) {
		Calendar calendar = Calendar.getInstance();
		if (this.periodType == 0) {
			calendar.setTimeInMillis(j);
			calendar.add(Calendar.DAY_OF_YEAR, -1);
		} else if (this.periodType == 1) {
			calendar.setTimeInMillis(j);
			calendar.add(Calendar.WEEK_OF_YEAR, -1);
		} else {
			calendar.setTimeInMillis(j);
			calendar.add(Calendar.MONTH, -1);
		}
		return calendar.getTimeInMillis();
	}

	/**
	 * An empty list gives 0, so padding labels then count back from the epoch.
	 */
	public final long getFirstTimestamp(ArrayList<ChartEntry> arrayList2) {
		if (arrayList2.size() > 0) {
			return ((ChartEntry) arrayList2.get(0)).timestamp;
		}
		return 0L;
	}

	/**
	 * records must be non-null and ordered oldest first, because padding labels count back from
	 * the first record.
	 */
	public void refreshData() {
		Entry entry2 = null;


		ArrayList arrayList = new ArrayList();
		ArrayList arrayList2 = new ArrayList();
		ArrayList arrayList3 = new ArrayList();

		ArrayList<ILineDataSet> arrayList4 = new ArrayList<>();
		int i = 0;
		if (this.records.size() == 1 && this.periodType == 3) {
			// a single record is drawn as a flat dashed line around one centered label
			long firstTimestamp = getFirstTimestamp(this.records);
			float f = this.records.get(0).levels[seriesIndex];
			ArrayList arrayList5 = new ArrayList();
			for (int i2 = 0; i2 < 3; i2++) {
				if (i2 == 1) {
					arrayList2.add(ListStatsCalculator.formatPeriodLabel(this.periodType, firstTimestamp));
				} else {
					arrayList2.add("");
				}
				arrayList3.add(Float.valueOf(-200.0f));
				arrayList5.add(new Entry(i2, f));
			}
			arrayList4.add(createLineDataSet(arrayList5, true, false, false));
		} else {
			int size = this.records.size();
			// Padding fills empty slots before the first record. For example, 7 days with 4
			// records gives 3 padding labels, and the records sit at x = 3..6.
			int pointCount = this.periodType == 3 ? 0 : getPointCount() - size;
			long firstTimestamp2 = getFirstTimestamp(this.records);
			if (pointCount > 0) {
				for (int i3 = 0; i3 < pointCount; i3++) {
					firstTimestamp2 = previousPeriod(firstTimestamp2);
					arrayList2.add(ListStatsCalculator.formatPeriodLabel(this.periodType, firstTimestamp2));
					arrayList3.add(Float.valueOf(-200.0f));
				}
				Collections.reverse(arrayList2);
			}
			int i4 = 0;
			while (i4 < this.records.size()) {
				ChartEntry chartEntry = this.records.get(i4);
				int i5 = chartEntry.levels[seriesIndex];
				// A negative level becomes a null, which splits the line into segments further
				// down.
				if (i5 < 0) {
					arrayList.add(null);
				} else {
					arrayList.add(new Entry(pointCount + i4, i5));
				}
				if (this.periodType != 3 || i4 == 0 || i4 == this.records.size() - 1) {
					arrayList2.add(ListStatsCalculator.formatPeriodLabel(this.periodType, chartEntry.timestamp));
				} else {
					arrayList2.add("");
				}

				// Average value label: a sum of 12 over 4 samples gives 3.0. A count of 0 gives
				// Infinity or NaN, not an exception.
				arrayList3.add(Float.valueOf(chartEntry.valueSums.get(seriesIndex).floatValue() / this.records.get(i4).valueCounts.get(seriesIndex).intValue()));

				i4++;
			}


			ArrayList arrayList6 = new ArrayList();
			if (arrayList.size() == 1) {
				// True while the period after the last record has not yet ended, which makes its
				// line dashed and its circle hollow.
				boolean z = nextPeriod(((ChartEntry) ListUtils.getFromEnd(this.records, 1)).timestamp) > System.currentTimeMillis();
				if (arrayList.get(0) != null) {
					arrayList4.add(createLineDataSet(arrayList, z, z, false));
				}
			} else if (arrayList.size() > 1) {
				// split the line at missing values into separate segments
				for (Object obj : arrayList) {
					if (obj == null) {
						// Each run closed by a null is drawn solid. The final run is handled after
						// the loop.
						if (arrayList6.size() > 0) {
							arrayList4.add(createLineDataSet(arrayList6, false, false, false));
							entry2 = (Entry) ListUtils.getFromEnd(arrayList6, 1);
						}
						arrayList6 = new ArrayList();
					} else {
						arrayList6.add((Entry) obj);
					}
				}
				boolean z2 = nextPeriod(((ChartEntry) ListUtils.getFromEnd(this.records, 1)).timestamp) > System.currentTimeMillis();
				// If the last level is null, the final run is empty and nothing extra is drawn.
				if (arrayList6.size() == 1) {
					ArrayList arrayList7 = new ArrayList();
					arrayList7.add((Entry) arrayList6.get(0));
					if (entry2 != null) {
						arrayList6.add(0, entry2);
					}
					arrayList4.add(createLineDataSet(arrayList6, z2, false, false));
					arrayList4.add(createLineDataSet(arrayList7, false, z2, false));
				} else if (arrayList6.size() == 2) {
					ArrayList arrayList8 = new ArrayList();
					arrayList8.add((Entry) arrayList6.get(1));
					arrayList4.add(createLineDataSet(arrayList6, z2, false, false));
					arrayList4.add(createLineDataSet(arrayList8, false, z2, false));
				} else if (arrayList6.size() > 2) {
					ArrayList arrayList9 = new ArrayList();
					ArrayList arrayList10 = new ArrayList();
					arrayList9.add((Entry) ListUtils.getFromEnd(arrayList6, 2));
					arrayList9.add((Entry) arrayList6.get(arrayList6.size() - 1));
					arrayList10.add((Entry) arrayList6.get(arrayList6.size() - 1));
					arrayList6.remove(arrayList6.size() - 1);
					arrayList4.add(createLineDataSet(arrayList6, false, false, false));
					arrayList4.add(createLineDataSet(arrayList9, z2, false, false));
					arrayList4.add(createLineDataSet(arrayList10, false, z2, false));
				}
			}
		}
		for (ILineDataSet dataSet : arrayList4) {
			dataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
		}

		LineData lineData = new LineData(arrayList4);
		this.lineData = lineData;
		lineData.setValueFormatter(new ThroughputTestState(arrayList3));
		this.lineData.setDrawValues(this.periodType != 3 && this.showValues);
		CombinedChart chart = this.chart;
		LabelAxisFormatter labelAxisFormatter = new LabelAxisFormatter(this, arrayList2);

		XAxis xAxis = chart.getXAxis();
		xAxis.setGranularity(1.0F);
		xAxis.setValueFormatter(labelAxisFormatter);
		this.chart.getAxisLeft().setTextColor(this.context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));
		this.chart.getXAxis().setTextColor(this.context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));


		LineData lineData3 = this.lineData;
		// Type 3 keeps the count at 0, so its padding series is empty.
		if (this.periodType != 3) {
			i = this.periodType == 0 ? 7 : this.periodType == 1 ? 8 : 6;
		}
		// invisible series that keeps the full x range on the chart
		ArrayList arrayList11 = new ArrayList();
		for (int i6 = 0; i6 < i; i6++) {
			// y = -1 sits on the left axis minimum. With width 0 and no circles, this only keeps
			// every x slot on the axis.
			arrayList11.add(new Entry(i6, -1.0f));
		}
		LineDataSet lineDataSet = new LineDataSet(arrayList11, "");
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
			ArrayList arrayList12 = new ArrayList();
			new SimpleDateFormat("MM:dd:yy H:mm");
			Calendar calendar = Calendar.getInstance();
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			int i7;
			// Window length by type: Calendar day of year, week of year, or month. Type 3 does not
			// move to the first of the month.
			if (this.periodType == 0) {
				i7 = Calendar.DAY_OF_YEAR;
			} else if (this.periodType == 1) {
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
				i7 = Calendar.WEEK_OF_YEAR;
			} else {
				if (this.periodType == 2) {
					calendar.set(Calendar.DAY_OF_MONTH, 1);
				}
				i7 = Calendar.MONTH;
			}
			Calendar calendar2 = (Calendar) calendar.clone();
			Calendar calendar3 = (Calendar) calendar.clone();
			calendar3.add(i7, 1);
			// Slots run from count-1 down to 1, so slot 0 never gets a bar. Type 3 adds no bars.
			for (int pointCount2 = this.periodType == 3 ? 0 : getPointCount() - 1; pointCount2 > 0; pointCount2--) {
				if (this.usageRecords != null) {
					Iterator<BatteryRateRecord> it2 = this.usageRecords.iterator();
					while (it2.hasNext()) {
						BatteryRateRecord usageRecord = it2.next();
						// Only a record lying fully inside the window counts, and the break keeps
						// only the first match per slot.
						if (calendar2.getTimeInMillis() <= usageRecord.dateStart && usageRecord.dateEnd <= calendar3.getTimeInMillis()) {
							// amount per hour of the record's duration
							arrayList12.add(new BarEntry(pointCount2 - 0.5f, usageRecord.drainLevel / (usageRecord.drainTime / 3.6E06F)));
							break;
						}
					}
				}
				calendar2.add(i7, -1);
				calendar3.add(i7, -1);
			}
			BarDataSet barDataSet = new BarDataSet(arrayList12, "");
			barDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
			// Bar values show exactly when line values are hidden.
			barDataSet.setDrawValues(!this.showValues);
			barDataSet.setValueTextSize(10.0f);
			barDataSet.setHighlightEnabled(false);
			barDataSet.setValueTextColor(this.context.getResources().getColor(com.pelmelix.signaltracker.R.color.white));
			barDataSet.setColor(this.context.getResources().getColor(this.secondaryColor));
			// This later RIGHT setting wins, so the bars use the right axis range of 0–20.
			barDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
			BarData barData2 = new BarData(barDataSet);
			this.barData = barData2;
			barData2.setBarWidth(0.5f);
			this.barData.setValueFormatter(new TwoDecimalValueFormatter(this));
			BarData barData3 = this.barData;
			combinedData2.setData(barData3);
		} else {
			// Bars from an earlier call with usage records are dropped.
			this.combinedData.setData((BarData) null);
		}
		// The line data is set after any bar data, so both end up in the combined chart.
		this.combinedData.setData(this.lineData);
		this.chart.setData(this.combinedData);
		this.chart.invalidate();
	}
}
