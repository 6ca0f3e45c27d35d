/*
 * Tests the saved-area list and detail screens, each opened the way the app opens it:
 * FragmentHolderActivity started with a "whichFragment" extra. setUp stores one area and feeds
 * three samples through the SignalMonitor, so both screens have a summary and chart to show. Tests
 * then tap rows, series buttons and remove, and check the intents started, the manager's zones and
 * selection, the chart through HistoryFragmentTest.labelAt and the database tables. The monitor's
 * handler looper is idled after each sample so its work has finished before the next step.
 */
package app.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.signaltracker.R;
import com.pelmelix.signaltracker.activity.FragmentHolderActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

import app.signals.SignalDatabase;
import app.signals.model.Area;
import jallenex.JalleNexManager;
import jallenex.SignalMonitor;
import jallenex.SignalMonitorTest;

@RunWith(RobolectricTestRunner.class)
public class SavedAreaFragmentsTest {
	private SignalMonitor monitor;
	private SignalDatabase database;
	private JalleNexManager manager;

	/** A saved area "Home" with 4G -90 yesterday, and 4G -100 and 3G -80 today, inside it. */
	@Before
	public void setUp() {
		SignalMonitorTest.resetSingletons();
		monitor = SignalMonitor.getInstance(RuntimeEnvironment.getApplication());
		shadowOf(monitor.handler.getLooper()).idle();
		database = SignalDatabase.getInstance(RuntimeEnvironment.getApplication());
		// The area is stored before the manager's zones are loaded, so the loaded list includes
		// it.
		SignalMonitorTest.saveArea(database, 7);
		manager = monitor.jalleNexManager;
		// Loading the zones before any sample arrives lets the samples be matched to the area.
		manager.getZones();
		// One minute past today's midnight, so today minus 86400000 ms falls one minute into
		// yesterday.
		long today = HistoryFragmentTest.periodStart(Calendar.DAY_OF_YEAR, 0) + 60000L;
		// Samples wait until a batch is open; the first one then processes them all.
		monitor.signalStrengthChanged(SignalMonitorTest.lteSample(52.5, 13.5, -90, today - 86400000L));
		monitor.signalStrengthChanged(SignalMonitorTest.lteSample(52.5, 13.5, -100, today));
		shadowOf(monitor.handler.getLooper()).idle();
		monitor.beginBatch();
		// The 3G sample is sent while a batch is open, so it is processed together with the two
		// waiting samples.
		monitor.signalStrengthChanged(umtsSample(52.5, 13.5, -80, today));
		shadowOf(monitor.handler.getLooper()).idle();
		monitor.endBatch();
	}

	/**
	 * Reuses lteSample and only changes the network type to UMTS, which the detail screen charts
	 * under 3G.
	 */
	private static MobileNetworkSignalInfo umtsSample(double lat, double lng, int dbm, long time) {
		MobileNetworkSignalInfo info = SignalMonitorTest.lteSample(lat, lng, dbm, time);
		info.setNetworkType(TelephonyManager.NETWORK_TYPE_UMTS);
		return info;
	}

	/** Opens a saved-area screen in its host, as the app starts it. */
	private Fragment open(String whichFragment) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentHolderActivity.class);
		intent.putExtra("whichFragment", whichFragment);
		// setup() takes the activity through resume; its fragment field is the screen the extra
		// chose.
		FragmentHolderActivity activity = Robolectric.buildActivity(FragmentHolderActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity.fragment;
	}

	/** The list's rows, laid out as the screen shows them. */
	private static RecyclerView laidOutRows(AreaListFragment list) {
		RecyclerView recycler = list.rootView.findViewById(R.id.custom_area_recycler_view);
		// Laying out by hand at 480 by 800 makes the RecyclerView create the row views that
		// getChildAt reads.
		recycler.measure(0, 0);
		recycler.layout(0, 0, 480, 800);
		return recycler;
	}

	@Test
	public void theListShowsTheSavedAreasOpensOneAndFollowsAddedAreas() {
		AreaListFragment list = (AreaListFragment) open("Custom Area List");
		RecyclerView recycler = laidOutRows(list);
		assertEquals(1, recycler.getAdapter().getItemCount());
		assertEquals("Home", ((TextView) recycler.getChildAt(0).findViewById(R.id.area_item_name)).getText().toString());

		// Tapping the first row starts the detail screen and marks zone 0 as selected in the
		// manager.
		recycler.getChildAt(0).performClick();
		Intent opened = shadowOf(list.getActivity()).getNextStartedActivity();
		assertEquals(FragmentHolderActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Custom Area Item", opened.getStringExtra("whichFragment"));
		assertEquals(0, manager.selectedZoneIndex);

		Area added = new Area();
		added.name = "Work";
		manager.getZones().add(added);
		// The new area is announced to the first registered area listener directly; after the main
		// looper runs, the list shows both areas.
		manager.areaListeners.get(0).onAreaAdded(added);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, recycler.getAdapter().getItemCount());
	}

	@Test
	public void aRowTappedAfterTheZonesReloadOpensItsArea() {
		AreaListFragment list = (AreaListFragment) open("Custom Area List");
		RecyclerView recycler = laidOutRows(list);
		// The SDK saved data: the zones are reloaded before the main thread rebinds the rows.
		monitor.onDataSaved();
		shadowOf(monitor.handler.getLooper()).idle();

		// The row tapped is the one bound before the zones reloaded; it still has to open "Home".
		recycler.getChildAt(0).performClick();
		Intent opened = shadowOf(list.getActivity()).getNextStartedActivity();
		FragmentHolderActivity detail = Robolectric.buildActivity(FragmentHolderActivity.class, opened).setup().get();
		assertEquals("Home", ((TextView) detail.fragment.getView().findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void theDetailShowsTheSummaryOutlineAndChartOfTheArea() {
		AreaHistoryFragment detail = (AreaHistoryFragment) open("Custom Area Item");

		assertEquals("Home", ((TextView) detail.rootView.findViewById(R.id.title)).getText().toString());
		// Mean of all 3 samples of the shown types.
		assertEquals("-90", detail.dbmValue.getText().toString());
		assertEquals("4G", detail.networkTypeText.getText().toString());
		assertEquals("Based on 3 data points", detail.dataPointsText.getText().toString());
		// One polygon outlines the area, and the camera is centred within 0.01 degrees of the
		// samples.
		assertEquals(1, detail.googleMap.polygons.size());
		LatLng target = detail.googleMap.getCameraPosition().target;
		assertEquals(52.5, target.latitude, 0.01);
		assertEquals(13.5, target.longitude, 0.01);

		// Days, 4G: yesterday and today in the last two slots.
		assertEquals("-90@1", HistoryFragmentTest.labelAt(detail.chartController.lineData, 5));
		assertEquals("-100@0", HistoryFragmentTest.labelAt(detail.chartController.lineData, 6));
		detail.rootView.findViewById(R.id.button_3g).performClick();
		// On 3G only today has a sample: the -80 reading.
		assertEquals(null, HistoryFragmentTest.labelAt(detail.chartController.lineData, 5));
		assertEquals("-80@2", HistoryFragmentTest.labelAt(detail.chartController.lineData, 6));
		detail.rootView.findViewById(R.id.months_button).performClick();
		// In the month view the single 3G month bucket takes slot 5.
		assertEquals("-80@2", HistoryFragmentTest.labelAt(detail.chartController.lineData, 5));
	}

	@Test
	public void theSummaryFollowsNewSamplesInTheArea() {
		AreaHistoryFragment detail = (AreaHistoryFragment) open("Custom Area Item");
		// The monitor handles samples at most every five seconds.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		// With a fourth reading of -70 the count becomes 4 and the mean (-90 - 100 - 80 - 70) / 4
		// = -85.
		monitor.signalStrengthChanged(SignalMonitorTest.lteSample(52.5, 13.5, -70, System.currentTimeMillis()));
		shadowOf(monitor.handler.getLooper()).idle();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Based on 4 data points", detail.dataPointsText.getText().toString());
		assertEquals("-85", detail.dbmValue.getText().toString());
	}

	@Test
	public void aDayWithoutSamplesLeavesAGapInEveryNetworkSeries() {
		monitor.beginBatch();
		// The clock moves past the five-second limit, so the sample is processed rather than
		// skipped.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(6));
		MobileNetworkSignalInfo nr = SignalMonitorTest.lteSample(52.5, 13.5, -95, HistoryFragmentTest.periodStart(Calendar.DAY_OF_YEAR, 3) + 60000L);
		// NR is charted under the 5G button.
		nr.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
		monitor.signalStrengthChanged(nr);
		shadowOf(monitor.handler.getLooper()).idle();
		monitor.endBatch();
		AreaHistoryFragment detail = (AreaHistoryFragment) open("Custom Area Item");

		detail.rootView.findViewById(R.id.button_5g).performClick();
		// Three days back, an empty filler day, yesterday and today.
		assertEquals("-95@1", HistoryFragmentTest.labelAt(detail.chartController.lineData, 3));
		// No sample fell two days back, so that filler day has no point at slot 4.
		assertEquals(null, HistoryFragmentTest.labelAt(detail.chartController.lineData, 4));
	}

	@Test
	public void removeDeletesTheAreaEverywhereAndCloses() {
		AreaListFragment list = (AreaListFragment) open("Custom Area List");
		// The list is opened first, so it is still showing when the detail removes the area and
		// has to drop its row.
		AreaHistoryFragment detail = (AreaHistoryFragment) open("Custom Area Item");

		detail.rootView.findViewById(R.id.remove).performClick();
		// The removal finishes the detail activity, empties the manager's zones and the list, and
		// deletes the area's rows from both custom_area and custom_agg_table.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(detail.getActivity().isFinishing());
		assertEquals(0, manager.getZones().size());
		assertEquals(0, list.adapter.getItemCount());
		assertEquals(0, DatabaseUtils.queryNumEntries(database.openReadable(), "custom_area"));
		assertEquals(0, DatabaseUtils.queryNumEntries(database.openReadable(), "custom_agg_table"));
	}
}
