/*
 * Drives MapFragment through MapHost, which hosts it with a GPS fix at LAT/LNG, resets the map
 * statics and advances the loopers with settle. Assertions read the fragment's fields, the map's
 * camera and markers, the bottom sheet state and the events logged in posted by MapEventsRecorder.
 * The tests cover the starting controls, the camera stored in preferences, the release of
 * listeners on close, the live-signal sheet, the network filter strip, clustered stored samples,
 * the zoom lock, the location and crowdsource permission paths, and how successive map taps hide
 * and restore the controls. Every host is closed by the inherited @After, even when a test fails
 * midway.
 */
package app.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.pelmelix.jallenex.maps.utils.MapViewUtility;
import com.pelmelix.jallenex.maps.utils.SignalInfoCollector;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.signaltracker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import events.LocationButtonEvent;
import events.MapClickEvent;
import events.PermissionRequestEvent;
import jallenex.JalleNexManager;
import app.signals.model.CellSignal;
import listeners.CrowdSourceListener;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest extends MapEventsRecorder {
    @Test
    public void setUpShowsTheControlsAndTheCameraIsSavedAndRestored() {
        MapHost host = new MapHost(true, false);
        MapFragment fragment = host.fragment;
        // The fragment's map view is placed as the first child of the R.id.map container.
        assertSame(fragment.mapView, ((android.view.ViewGroup) fragment.rootView.findViewById(R.id.map)).getChildAt(0));
        assertEquals(View.GONE, fragment.progressBarIntro.getVisibility());
        assertEquals(View.VISIBLE, fragment.signalButton.getVisibility());
        assertEquals(View.VISIBLE, fragment.myLocationButton.getVisibility());
        assertEquals(View.VISIBLE, fragment.dataTypeHolder.getVisibility());
        // Without a stored camera, the map goes to the current location 2 s after layout.
        host.settle(Duration.ofSeconds(3));
        // Only the latitude and zoom are compared; the target has to be the simulated fix at zoom
        // 12.
        LatLng target = fragment.mapUtility.googleMap.getCameraPosition().target;
        assertEquals(MapHost.LAT, target.latitude, 1e-6);
        assertEquals(12f, fragment.mapUtility.googleMap.getCameraPosition().zoom, 0);

        // Pausing stores the camera under "camera" as latitude, longitude and zoom joined by
        // commas, here "40.5,-3.7,14.0".
        fragment.mapUtility.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.5, -3.7), 14));
        host.activityPause();
        assertEquals("40.5,-3.7,14.0", PreferenceManager.getDefaultSharedPreferences(host.activity).getString("camera", null));

        // A second host built while the first is still open reads the stored camera, so within 1 s
        // it goes to 40.5,-3.7 instead of the current location.
        MapHost again = new MapHost(true, false);
        again.settle(Duration.ofSeconds(1));
        assertEquals(new LatLng(40.5, -3.7), again.fragment.mapUtility.googleMap.getCameraPosition().target);
    }

    @Test
    public void aClosedMapScreenNoLongerHearsOfNewAreas() {
        MapHost host = new MapHost(true, false);
        MapViewUtility utility = host.fragment.mapUtility;
        // Closing destroys the screen, after which the manager's areaListeners no longer hold the
        // fragment's MapViewUtility.
        MapHost.closeAll();
        assertFalse(JalleNexManager.getInstance(host.activity).areaListeners.contains(utility));
    }

    @Test
    public void signalButtonTogglesTheSheetWithTheLiveReading() {
        MapHost host = new MapHost(true, false);
        MapFragment fragment = host.fragment;
        // Set-up opens the sheet on the current-signal card.
        assertEquals(4, fragment.bottomSheetView.getSheetState());
        // The layout attaches the sheet behaviour that ignores nested scrolling.
        assertTrue(fragment.bottomSheetView.behavior instanceof com.pelmelix.signaltracker.behavior.LockableBottomSheetBehavior);
        // A reading with a dBm value, an operator name and a network type, handed directly to
        // every registered observer, as the collector would hand it on.
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.dbm = -85;
        info.networkOperatorName = "Alpha Mobile";
        info.setNetworkType(13);
        // The observers are copied first, so a listener that registers or unregisters while being
        // called does not break the loop with a concurrent modification.
        for (CrowdSourceListener listener : new ArrayList<>(SignalInfoCollector.getInstance(host.activity).signalObservers)) {
            listener.onSignalInfoUpdated(info);
        }
        host.settle(Duration.ofMillis(100));
        TextView value = fragment.rootView.findViewById(R.id.signal_value);
        // Only the start is checked, since more text may follow the number; the message prints the
        // full text if the check fails.
        assertTrue(value.getText().toString(), value.getText().toString().startsWith("-85"));
        assertEquals("Alpha Mobile", ((TextView) fragment.rootView.findViewById(R.id.network_type)).getText().toString());
        // The fragment keeps the very object it was given, not a copy.
        assertSame(info, fragment.lastSignalInfo);

        host.click(R.id.signal_button);
        // Each press of the signal button flips the sheet between states 4 and 3, and the button
        // stays checked only while the sheet is in state 4.
        assertEquals(3, fragment.bottomSheetView.getSheetState());
        assertFalse(fragment.signalButton.isChecked());
        host.click(R.id.signal_button);
        assertEquals(4, fragment.bottomSheetView.getSheetState());
        assertTrue(fragment.signalButton.isChecked());
        // The shared collector lets go of the destroyed screen.
        host.controller.pause().stop().destroy();
        assertFalse(SignalInfoCollector.getInstance(host.activity).signalObservers.contains(fragment));
    }

    @Test
    public void networkTypeStripOpensAndSelectsAFilter() {
        MapHost host = new MapHost(true, false);
        MapFragment fragment = host.fragment;
        host.click(R.id.selected_circle);
        // expanded reads false while the strip is open and true once it has closed, as the two
        // assert messages say.
        assertFalse("open", fragment.dataTypeSlider.expanded);
        assertEquals(View.VISIBLE, fragment.dataTypeSlider.expandedLayout.getVisibility());
        // The slider starts from the old option (all networks), not from 4G.
        float from = fragment.dataTypeSlider.getTranslationFor(5);
        fragment.dataTypeSlider.rootView.findViewById(R.id.position_4g).performClick();
        // Straight after the tap, before any time passes, the slider is still at the old option's
        // offset; the move only happens as time is settled.
        assertEquals(from, fragment.dataTypeSlider.sliderLayout.getTranslationX(), 0f);
        host.settle(Duration.ofSeconds(1));
        // The map filter and the slider number the same choice differently: 4G is 5 in
        // MapViewUtility.selectedNetworkType but 3 in the slider's selectedType.
        assertEquals(5, MapViewUtility.selectedNetworkType);
        assertEquals(3, fragment.dataTypeSlider.selectedType);
        assertEquals(host.activity.getString(R.string.sh_title_4g), fragment.dataTypeSlider.titleText.getText().toString());
        assertTrue("closed again", fragment.dataTypeSlider.expanded);
        fragment.dataTypeSlider.rootView.findViewById(R.id.selected_circle).performClick();
        // Reopening the strip and picking position_ns sets the map filter to 0.
        fragment.dataTypeSlider.rootView.findViewById(R.id.position_ns).performClick();
        host.settle(Duration.ofSeconds(1));
        assertEquals(0, MapViewUtility.selectedNetworkType);
    }

    static CellSignal lte(double lat, double lng, float dbm) {
        CellSignal signal = new CellSignal();
        signal.latitude = lat;
        signal.longitude = lng;
        signal.signalType = "LTE";
        signal.signalStrength = dbm;
        signal.accuracy = 5;
        signal.provider = "gps";
        // Stamped one minute in the past, with 5 m GPS accuracy.
        signal.timestamp = System.currentTimeMillis() - 60_000;
        return signal;
    }

    /** Three samples together at the centre, one 0.03 degrees east: two clusters at zoom 12. */
    static void storeTwoGroups() {
        ArrayList<CellSignal> points = new ArrayList<>();
        points.add(lte(MapHost.LAT, MapHost.LNG, -80));
        points.add(lte(MapHost.LAT + 0.0001, MapHost.LNG, -85));
        points.add(lte(MapHost.LAT, MapHost.LNG + 0.0001, -90));
        // 0.03 degrees of longitude is about 2 km at this latitude, while the other offsets of
        // 0.0001 degrees are about 10 m or less.
        points.add(lte(MapHost.LAT, MapHost.LNG + 0.03, -110));
        MapHost.storePoints(points);
    }

    @Test
    public void mySignalsShowStoredPointsAsClustersAndTheToggleHidesThem() {
        MapHost host = new MapHost(true, false);
        storeTwoGroups();
        // Three seconds let the camera reach the fix at zoom 12 and the stored samples be loaded
        // and clustered.
        host.settle(Duration.ofSeconds(3));
        MapFragment fragment = host.fragment;
        // Two markers both in the cluster manager and on the map: the three close samples share
        // one and the far sample has its own.
        assertEquals(2, fragment.mapUtility.clusterManager.markers.size());
        assertEquals(2, fragment.mapUtility.googleMap.markers.size());

        host.click(R.id.mysignals_button);
        assertFalse(fragment.mySignalsEnabled);
        // Turning My signals off removes every marker from the map; turning it on again restores
        // the two.
        assertTrue(fragment.mapUtility.googleMap.markers.isEmpty());
        host.click(R.id.mysignals_button);
        assertTrue(fragment.mySignalsEnabled);
        assertEquals(2, fragment.mapUtility.googleMap.markers.size());
    }

    @Test
    public void aClusterTapOpensThePanelAndTheZoomLockClosesIt() {
        MapHost host = new MapHost(true, false);
        storeTwoGroups();
        host.settle(Duration.ofSeconds(3));
        MapFragment fragment = host.fragment;
        Point centre = fragment.mapUtility.googleMap.getProjection().toScreenLocation(new LatLng(MapHost.LAT, MapHost.LNG));
        // A down and an up at the centre's screen pixel make a tap on the cluster there.
        MapHost.stroke(fragment.rootView, centre, centre);
        host.settle(Duration.ofMillis(1000));
        assertEquals(View.VISIBLE, fragment.zoomLockButton.getVisibility());
        // The zoom lock appears with pendingZoom held at the current zoom of 12, and the sheet
        // opens on the selected samples.
        assertEquals(12f, fragment.mapUtility.pendingZoom, 0);
        assertEquals(2, fragment.bottomSheetView.getSheetState());
        assertEquals("1 signal selected", ((TextView) fragment.rootView.findViewById(R.id.peek)).getText().toString());

        host.click(R.id.zoom_lock_button);
        assertEquals(View.GONE, fragment.zoomLockButton.getVisibility());
        // The zoom lock resets pendingZoom to -1, hides itself and moves the sheet to state 0.
        assertEquals(-1f, fragment.mapUtility.pendingZoom, 0);
        assertEquals(0, fragment.bottomSheetView.getSheetState());
    }

    @Test
    public void myLocationMovesTheCameraOrAsksForPermission() {
        MapHost host = new MapHost(true, false);
        // The camera is moved away first, so the jump back to the fix can be observed.
        host.fragment.mapUtility.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 5));
        host.click(R.id.my_location_button);
        assertEquals(new LatLng(MapHost.LAT, MapHost.LNG), host.fragment.mapUtility.googleMap.getCameraPosition().target);
        // With permission, the button centres the fix at zoom 17 and also posts a
        // LocationButtonEvent.
        assertEquals(17f, host.fragment.mapUtility.googleMap.getCameraPosition().zoom, 0);
        assertTrue(posted.stream().anyMatch(e -> e instanceof LocationButtonEvent));
    }

    @Test
    public void withoutPermissionTheButtonsAskForIt() {
        MapHost host = new MapHost(false, false);
        host.click(R.id.my_location_button);
        host.click(R.id.crowdsource_button);
        // Both buttons ask for the location permission through a PermissionRequestEvent; the count
        // has to be exactly 2, one per click.
        long asks = posted.stream().filter(e -> e instanceof PermissionRequestEvent
                && ((PermissionRequestEvent) e).permissions[0].equals("PERMISSION_ACCESS_LOCATION")).count();
        assertEquals(2, asks);
        // Crowd sourcing stays off while the permission is missing.
        assertFalse(host.fragment.crowdSourceEnabled);
    }

    @Test
    public void eachMapTapTakesOneStep() {
        MapHost host = new MapHost(true, false);
        MapFragment fragment = host.fragment;
        // Half the width and a third of the height, passed twice to stroke so it becomes a down
        // and an up at the same point.
        Point middle = new Point(fragment.rootView.getWidth() / 2, fragment.rootView.getHeight() / 3);
        // First tap: the current-signal sheet closes.
        MapHost.stroke(fragment.rootView, middle, middle);
        host.settle(Duration.ofMillis(500));
        assertEquals(3, fragment.bottomSheetView.getSheetState());
        assertTrue(fragment.defaultState);
        // Second tap: the controls hide and the home screen hears it.
        MapHost.stroke(fragment.rootView, middle, middle);
        host.settle(Duration.ofMillis(500));
        assertFalse(fragment.defaultState);
        assertEquals(View.GONE, fragment.signalButton.getVisibility());
        // The second tap hides the controls and posts a MapClickEvent.
        assertTrue(posted.stream().anyMatch(e -> e instanceof MapClickEvent));
        // Third tap: they come back.
        MapHost.stroke(fragment.rootView, middle, middle);
        host.settle(Duration.ofMillis(500));
        assertTrue(fragment.defaultState);
        assertEquals(View.VISIBLE, fragment.signalButton.getVisibility());
    }
}
