/*
 * Checks HistoryFragment under Robolectric: tests seed SignalDatabase with history buckets, host
 * the fragment in a plain FragmentActivity, then read back chart points, pie slices, adapter rows
 * and label texts. setUp rebuilds the SignalMonitor and database singletons so every test starts
 * from an empty store, and tearDown ends the activity that open() started. Each click or posted
 * event is followed by idling the main looper, so work the fragment posted has run before
 * assertions read its views. The public static helpers build periods, buckets and chart lookups,
 * and SavedAreaFragmentsTest reuses them for the area chart.
 */
package app.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieDataSet;
import com.pelmelix.signaltracker.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import app.export.DatabaseHelper;
import app.signals.SignalDatabase;
import app.signals.model.HistoryEntry;
import events.HistoryTimeEvent;
import jallenex.SignalMonitor;
import jallenex.SignalMonitorTest;

@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {
	/**
	 * The monitor singleton built for this test; its handler looper must be idled after anything
	 * that hands it work, or that work never runs.
	 */
	private SignalMonitor monitor;
	private SignalDatabase database;

	@Before
	public void setUp() {
		// Clearing the shared instances first keeps the getInstance calls below from handing back
		// objects that an earlier test filled.
		SignalMonitorTest.resetSingletons();
		monitor = SignalMonitor.getInstance(RuntimeEnvironment.getApplication());
		// Drains what the new monitor queued on its own looper while it started, so that work has
		// finished before the test stores data.
		shadowOf(monitor.handler.getLooper()).idle();
		database = SignalDatabase.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// host is only set by open(), and JUnit makes a new instance per test, so tests that never
		// open the fragment leave it null here.
		if (host != null)
			host.pause().stop().destroy();
	}

	/** Start of the day, week (from Sunday) or month that lies `back` periods before now. */
	public static long periodStart(int field, int back) {
		// Example: DAY_OF_YEAR with back 2 gives local midnight two days before today; MONTH with
		// back 1 in January gives midnight on the first of December of the previous year, because
		// add carries into the year.
		Calendar calendar = Calendar.getInstance();
		// Which Sunday this lands on depends on the default locale's first weekday: with
		// Sunday-first weeks it is the Sunday that started this week, with Monday-first weeks it
		// is the Sunday that ends it.
		if (field == Calendar.WEEK_OF_YEAR)
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		if (field == Calendar.MONTH)
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		// The time fields are cleared before the subtraction, so the result is always a midnight.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.add(field, -back);
		return calendar.getTimeInMillis();
	}

	/** A history bucket from start, with samples of the given type added by with(). */
	public static HistoryEntry bucket(long start) {
		HistoryEntry entry = new HistoryEntry();
		entry.dateStart = start;
		// The end is always one hour after the start, whether the bucket is meant as a day, week
		// or month.
		entry.dateEnd = start + 3600000L;
		return entry;
	}

	/** Adds count samples averaging dbm of one radio type. */
	public static HistoryEntry with(HistoryEntry entry, int type, int count, int dbm) {
		// The slot holds the sum of the readings, not their mean: with(e, 5, 2, -85) stores -170
		// and a count of 2. Since set replaces, a second call for the same type overwrites it.
		entry.signalAverages.set(type, (float) dbm * count);
		entry.signalCounts.set(type, count);
		return entry;
	}

	private ActivityController<FragmentActivity> host;

	private HistoryFragment open() {
		// setup() takes the activity through resume before the fragment is added, so the fragment
		// starts straight into a resumed host.
		host = Robolectric.buildActivity(FragmentActivity.class).setup();
		FragmentActivity activity = host.get();
		HistoryFragment fragment = new HistoryFragment();
		Bundle args = new Bundle();
		args.putInt("theme_id", R.style.AppTheme);
		fragment.setArguments(args);
		// commitNow attaches the fragment synchronously so rootView exists on return, and the idle
		// that follows runs the loads it posted.
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		shadowOf(Looper.getMainLooper()).idle();
		return fragment;
	}

	private static void click(HistoryFragment fragment, int id) {
		// performClick runs the listener at once; the idle then runs whatever it posted to the
		// main looper before the caller asserts.
		fragment.rootView.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String labelAt(HistoryFragment fragment, float x) {
		// The chart combines line and bar data; only the line part is searched for the labels.
		return labelAt(((CombinedChart) fragment.rootView.findViewById(R.id.history_graph_view)).getData().getLineData(), x);
	}

	/** The value label and level of the line point at slot x, or null without a point there. */
	public static String labelAt(LineData lines, float x) {
		// Data sets are scanned in order and the first match is returned, so when two sets have a
		// point at the same x the earlier set wins.
		for (int s = 0; s < lines.getDataSetCount(); s++) {
			LineDataSet set = (LineDataSet) lines.getDataSetByIndex(s);
			for (int i = 0; i < set.getEntryCount(); i++) {
				// A point with a negative level counts as no point, so the slot reads as empty. A
				// point at x 5 whose formatted value is -85 and whose y is 2 returns "-85@2".
				if (set.getEntryForIndex(i).getX() == x && set.getEntryForIndex(i).getY() >= 0)
					return set.getFormattedValue(i, s) + "@" + (int) set.getEntryForIndex(i).getY();
			}
		}
		return null;
	}

	@Test
	public void eachPeriodAndNetworkButtonChartsTheMatchingStoredValues() {
		// Radio types 4, 5 and 6 belong to the 3G, 4G and 5G buttons, as the button checks below
		// show; the buckets are stored with 0, 1 and 2, matching the day, week and month views.
		database.addHistoryEntry(with(bucket(periodStart(Calendar.DAY_OF_YEAR, 2)), 5, 2, -85), 0);
		database.addHistoryEntry(with(with(bucket(periodStart(Calendar.DAY_OF_YEAR, 1)), 5, 1, -95), 4, 1, -72), 0);
		database.addHistoryEntry(with(with(bucket(periodStart(Calendar.WEEK_OF_YEAR, 1)), 5, 4, -95), 4, 4, -95), 1);
		database.addHistoryEntry(with(with(bucket(periodStart(Calendar.MONTH, 1)), 5, 3, -105), 6, 3, -105), 2);
		HistoryFragment fragment = open();

		// Days, 4G: the two day rows sit in the last two of seven slots.
		assertEquals("-85@2", labelAt(fragment, 5));
		// Slots count back from the newest stored day: here yesterday is the newest and takes slot
		// 6, while the tests that store a bucket for today put today there.
		assertEquals("-95@1", labelAt(fragment, 6));
		click(fragment, R.id.button_3g);
		// On 3G the day two back has no type-4 samples, so its slot is empty; yesterday's single
		// type-4 reading of -72 remains.
		assertEquals(null, labelAt(fragment, 5));
		assertEquals("-72@2", labelAt(fragment, 6));
		click(fragment, R.id.weeks_button);
		// The selected series survives the period change: the stored week's 3G readings of -95
		// chart at slot 7.
		assertEquals(1, fragment.graphController.periodType);
		assertEquals("-95@1", labelAt(fragment, 7));
		click(fragment, R.id.months_button);
		// The month bucket has no 3G samples, so its slot is empty until the 5G series is chosen.
		assertEquals(null, labelAt(fragment, 5));
		click(fragment, R.id.button_5g);
		assertEquals("-105@0", labelAt(fragment, 5));
		click(fragment, R.id.all_button);
		// The "all" button sets period type 3, one past months.
		assertEquals(3, fragment.graphController.periodType);
	}

	@Test
	public void chartTapSwitchesBetweenLineAndBarValueLabels() {
		HistoryFragment fragment = open();
		TextView label = fragment.rootView.findViewById(R.id.valuelabel);
		// The two taps show the chart holder alternating the label: first line values in dBm, with
		// values drawn on the first line set, then the bar graph unit.
		click(fragment, R.id.chartHolder);
		assertEquals("dBm", label.getText().toString());
		assertEquals(true, ((LineDataSet) fragment.graphController.lineData.getDataSetByIndex(0)).isDrawValuesEnabled());
		click(fragment, R.id.chartHolder);
		assertEquals(fragment.getString(R.string.sh_bar_graph_unit), label.getText().toString());
	}

	@Test
	public void pieAndBucketListShowTheLoadedPeriod() {
		// Eight samples in all: three 4G at -85 and one 3G at -80 two days back, four 5G at -90
		// yesterday.
		database.addHistoryEntry(with(with(bucket(periodStart(Calendar.DAY_OF_YEAR, 2)), 5, 3, -85), 4, 1, -80), 0);
		database.addHistoryEntry(with(bucket(periodStart(Calendar.DAY_OF_YEAR, 1)), 6, 4, -90), 0);
		HistoryFragment fragment = open();

		PieDataSet slices = fragment.signalPointView.pieChart.getData().getDataSet();
		// 5G first, then 4G and 3G: 4, 3 and 1 of 8 samples.
		assertEquals(3, slices.getEntryCount());
		assertEquals("50%", slices.getFormattedValue(0, 0));
		// 3 of 8 is 37.5 %, shown as 38 %, so the slice label is rounded rather than cut off.
		assertEquals("38%", slices.getFormattedValue(1, 0));
		// The 5G card reflects the -90 readings and the 3G card the single -80 one.
		assertEquals("Fair", fragment.signalPointView.value5g.getText().toString());
		assertEquals("Good", fragment.signalPointView.value3g.getText().toString());
		assertEquals(2, fragment.historyAdapter.getItemCount());
		// The list holds one row per stored bucket, newest first: yesterday's bucket is item 0.
		assertEquals(periodStart(Calendar.DAY_OF_YEAR, 1), fragment.historyAdapter.items.get(0).dateStart);
		// 5G has the most samples, so its button is preselected.
		assertEquals(6, fragment.graphController.seriesIndex);
	}

	@Test
	public void batteryBarsComeFromTheSdkBatteryReadings() {
		// A history bucket for today is stored so the screen has something to chart next to the
		// battery bars.
		database.addHistoryEntry(with(bucket(periodStart(Calendar.DAY_OF_YEAR, 0)), 5, 1, -85), 0);
		ContentValues reading = new ContentValues();
		reading.put("drain_reading", -0.1);
		reading.put("charge_reading", 0);
		reading.put("time_in_seconds", 120);
		reading.put("charging_or_draining", 1);
		// The reading is stamped one hour into yesterday, so it belongs to yesterday's day.
		reading.put("date_time", periodStart(Calendar.DAY_OF_YEAR, 1) + 3600000L);
		// The row goes straight into battery_tbl through DatabaseHelper, not through
		// SignalDatabase.
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).openDatabase().insert("battery_tbl", null, reading);
		HistoryFragment fragment = open();

		// 12 % drained over two hours yesterday.
		assertEquals(6f, fragment.graphController.barData.getDataSetByIndex(0).getEntryForIndex(0).getY(), 1e-4f);
	}

	@Test
	public void liveSamplesJoinTheNewestBucket() {
		database.addHistoryEntry(with(bucket(periodStart(Calendar.DAY_OF_YEAR, 0)), 5, 1, -85), 0);
		HistoryFragment fragment = open();
		// One 4G reading of -85 in today's bucket, charted in the last slot.
		assertEquals("-85@2", labelAt(fragment, 6));

		// After one -105 sample the point reads -95, the mean of -85 and -105 over 2 samples, so
		// the live reading was merged into today's bucket instead of starting a new one.
		monitor.signalStrengthChanged(SignalMonitorTest.lteSample(52.5, 13.5, -105, System.currentTimeMillis()));
		shadowOf(monitor.handler.getLooper()).idle();
		// The monitor's looper goes first so the sample is processed, then the main looper
		// delivers the result to the fragment.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("-95@1", labelAt(fragment, 6));
	}

	/** Runs body where weeks start on Monday, in a zone where today is not Sunday. */
	public static void onAMondayFirstWeekday(Runnable body) {
		// Locale and zone are JVM-wide, so both are saved here and restored in finally even when
		// body throws; otherwise later tests would run in France at GMT+14.
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		try {
			// The French locale makes Calendar weeks start on Monday.
			Locale.setDefault(Locale.FRANCE);
			// Of two zones a day apart, one is past Sunday, so there that week's Sunday is ahead.
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+14"));
			if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
				TimeZone.setDefault(TimeZone.getTimeZone("GMT-10"));
			body.run();
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void aWeekPlaceholderStartsOnThePastSundayWhereWeeksStartOnMonday() {
		onAMondayFirstWeekday(() -> {
			ArrayList<HistoryEntry> buckets = new ArrayList<>();
			// updateBuckets is called on a fragment that has no host, with one bucket starting now
			// and period type 1 (weeks); the filled list is written into buckets, whose first
			// start is then read back in the Monday-first setting.
			new HistoryFragment().updateBuckets(buckets, new ArrayList<>(Arrays.asList(bucket(System.currentTimeMillis()))), 1);
			Calendar start = Calendar.getInstance();
			start.setTimeInMillis(buckets.get(0).dateStart);
			assertEquals(Calendar.SUNDAY, start.get(Calendar.DAY_OF_WEEK));
			assertEquals(0, start.get(Calendar.HOUR_OF_DAY));
			assertTrue(System.currentTimeMillis() - start.getTimeInMillis() < 7 * 86400000L);
		});
	}

	@Test
	public void aMonitorRefreshReloadsTheStoredHistory() {
		// The fragment is opened on an empty store and the bucket is added afterwards, so the
		// screen only shows it once the monitor notifies its refreshables.
		HistoryFragment fragment = open();
		database.addHistoryEntry(with(bucket(periodStart(Calendar.DAY_OF_YEAR, 0)), 5, 2, -75), 0);
		SignalMonitor.notifyRefreshables(monitor);
		shadowOf(Looper.getMainLooper()).idle();
		// Two 4G readings of -75 in today's bucket, charted in the last slot at level 3.
		assertEquals("-75@3", labelAt(fragment, 6));
	}

	@Test
	public void deepLinkPeriodEventSelectsItsButton() {
		HistoryFragment fragment = open();
		// The event is posted on the default bus while the fragment is open, as a deep link would
		// post it; months are period type 2.
		EventBus.getDefault().post(new HistoryTimeEvent(2));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, fragment.graphController.periodType);
	}

	@Test
	public void withoutDataTheTextAsksForLocationUntilItIsGranted() {
		// With no history and no location permission, the empty-state text asks for the
		// permission.
		HistoryFragment fragment = open();
		TextView text = fragment.rootView.findViewById(R.id.not_enough_data);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(fragment.getString(R.string.sh_not_enough_data_need_permission), text.getText().toString());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// After the grant, pausing and resuming the host is what makes the same text view switch
		// to the plain not-enough-data message.
		host.pause().resume();
		assertEquals(fragment.getString(R.string.sh_not_enough_data), text.getText().toString());
	}
}
