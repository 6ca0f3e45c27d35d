/*
 * Robolectric tests of the map screen's crowd-source layer against a local stub server that
 * supplies carriers, tiles and best-signal sites. crowdSourceOn toggles the layer and waits for
 * tiles. Some tests feed a fake signal reading to the signal observers, and some register the test
 * on the default EventBus to record permission requests and zoom hints.
 */
package app.area;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.pelmelix.jallenex.maps.utils.MapViewUtility;
import com.pelmelix.jallenex.maps.utils.SignalInfoCollector;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.signaltracker.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import app.signalmap.SignalSiteMap;
import events.CrowdSourceZoomEvent;
import events.PermissionRequestEvent;
import listeners.CrowdSourceListener;
import permission.LocationPermissionEvent;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CrowdSourceTest {
    MapHost host;
    /**
     * Filled by the PermissionRequestEvent subscriber, and only while the test is registered on
     * the bus.
     */
    final List<PermissionRequestEvent> posted = new ArrayList<>();

    /**
     * One snapshot per zoom event: zoom, hint holder visibility and hint text joined by spaces,
     * such as "10.0 0 " followed by the zoom-in text, since View.VISIBLE is 0.
     */
    final List<String> hints = new ArrayList<>();

    @Subscribe
    public void on(PermissionRequestEvent event) {
        posted.add(event);
    }

    /** Runs after the map screen's own handler of the event. */
    @Subscribe(priority = -1)
    public void on(CrowdSourceZoomEvent event) {
        // Priority -1 is below the default 0, which EventBus delivers first, so this reads the
        // hint after it was updated; host must already be set.
        hints.add(event.zoom + " " + host.fragment.crowdSourcedMessageHolder.getVisibility() + " " + host.fragment.crowdSourceMessageText.getText());
    }

    @Before
    public void startMap() {
        // Each test gets its own stub server and map host, and the three-second settle lets the
        // map start up before the test acts.
        StubServer.start();
        host = new MapHost(true, false);
        host.settle(Duration.ofSeconds(3));
    }

    @org.junit.After
    public void close() {
        MapHost.closeAll();
    }

    /** Turns the crowd-source layer on and waits for its first tiles. */
    TileOverlay crowdSourceOn() throws InterruptedException {
        host.click(R.id.crowdsource_button);
        host.settle(Duration.ofMillis(500));
        TileOverlay overlay = host.fragment.mapUtility.tileOverlay;
        assertNotNull(overlay);
        // Tiles arrive in real time rather than through the main looper, so this sleeps: up to 100
        // × 50 ms = 5 s, stopping at the first tile, without failing here.
        for (int i = 0; i < 100 && overlay.tiles.isEmpty(); i++) {
            Thread.sleep(50);
        }
        // Lets main-thread work queued by the arriving tiles run.
        host.settle(Duration.ofMillis(100));
        return overlay;
    }

    @Test
    public void crowdSourceToggleShowsTheStubsTilesForTheRegionsCarriers() throws Exception {
        TileOverlay overlay = crowdSourceOn();
        MapFragment fragment = host.fragment;
        assertTrue(fragment.crowdSourceEnabled);
        assertTrue(fragment.mapUtility.googleMap.tileOverlays.contains(overlay));
        assertTrue("tiles came from the stub", overlay.tiles.values().iterator().next().data.length > 0);
        assertEquals(Arrays.asList("All carriers", "Alpha Mobile", "Beta Telecom", "Gamma Net"),
                Arrays.asList(fragment.mapUtility.carrierNames));
        // Entry 0 is the added "All carriers" row, whose code joins all carrier codes with commas.
        assertEquals("ALM,BTC,GMN", fragment.mapUtility.carrierCodes[0]);
        assertEquals("All carriers", ((TextView) fragment.rootView.findViewById(R.id.carrier_tv)).getText().toString());
        assertEquals(View.GONE, fragment.crowdSourceIndicator.getVisibility());
        assertTrue("best-signal sites follow", fragment.mapUtility.signalSiteMap.started);

        // Outside zoom 12 to 16 the hint asks to zoom in.
        // (until the carriers for the new view come back and the overlay pulls the camera to 12).
        EventBus.getDefault().register(this);
        // Registered only around the camera move, so hints holds just the events it causes; zoom
        // 10 is below 12, so the first hint shows the zoom-in message.
        fragment.mapUtility.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(StubServer.CENTER_LAT, StubServer.CENTER_LON), 10));
        host.settle(Duration.ofMillis(500));
        EventBus.getDefault().unregister(this);
        assertEquals("10.0 " + View.VISIBLE + " " + host.activity.getString(R.string.sh_crowd_source_zoom_in_message), hints.get(0));
        // The last event, after the pull to 12, hides the hint; its text is not checked.
        assertTrue(hints.get(hints.size() - 1).startsWith("12.0 " + View.GONE));

        // A second click turns the layer off: the overlay is dropped and removed from the map.
        host.click(R.id.crowdsource_button);
        assertEquals(null, fragment.mapUtility.tileOverlay);
        assertTrue(fragment.mapUtility.googleMap.tileOverlays.isEmpty());
    }

    @Test
    public void withoutACarrierListTheLayerTurnsOff() throws InterruptedException {
        // Saved so that the finally block can restore the stub's address.
        String root = System.getProperty("crowdsource.api.root");
        // Nothing listens there, so the carriers cannot be had.
        System.setProperty("crowdsource.api.root", "http://127.0.0.1:9/");
        try {
            host.click(R.id.crowdsource_button);
        } finally {
            System.setProperty("crowdsource.api.root", root);
        }
        // A failed carrier request leaves the layer off, the toggle unchecked and no overlay, and
        // it shows the no-service toast.
        assertFalse(host.fragment.crowdSourceEnabled);
        assertFalse(host.fragment.crowdSourceButton.isChecked());
        assertEquals(null, host.fragment.mapUtility.tileOverlay);
        assertEquals(host.activity.getString(R.string.sh_no_service), ShadowToast.getTextOfLatestToast());

        // Once the server answers, the next toggle asks for the carriers again and shows the tiles.
        TileOverlay overlay = crowdSourceOn();
        assertEquals("ALM,BTC,GMN", host.fragment.mapUtility.carrierCodes[0]);
        assertFalse(overlay.tiles.isEmpty());
    }

    @Test
    public void withoutBackgroundLocationTheToggleAsksForIt() {
        EventBus.getDefault().register(this);
        // The permission screen's answer: foreground location only.
        EventBus.getDefault().post(new LocationPermissionEvent(0));
        host.click(R.id.crowdsource_button);
        Dialog dialog = host.fragment.permissionDialog;
        assertTrue(dialog.isShowing());
        // Pressing update_btn clears the dialog field and posts a request whose first permission
        // is the background one.
        dialog.findViewById(R.id.update_btn).performClick();
        host.settle(Duration.ofMillis(100));
        EventBus.getDefault().unregister(this);
        assertEquals(null, host.fragment.permissionDialog);
        assertEquals("PERMISSION_ACCESS_LOCATION_BACKGROUND", posted.get(0).permissions[0]);
        // The layer counts as enabled although no grant has come back yet.
        assertTrue(host.fragment.crowdSourceEnabled);
    }

    @Test
    public void carrierPickerListsTheStubsCarriersAndPicksOne() throws Exception {
        TileOverlay first = crowdSourceOn();
        // A fake reading with MCC 262 and MNC 2, fed to every registered signal observer.
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.dbm = -95;
        info.networkMcc = 262;
        info.networkMnc = 2;
        info.setNetworkType(13);
        // Iterates a copy, so an observer that registers or unregisters during the callback cannot
        // break the loop.
        for (CrowdSourceListener listener : new ArrayList<>(SignalInfoCollector.getInstance(host.activity).signalObservers)) {
            listener.onSignalInfoUpdated(info);
        }
        // The home carrier is looked up first; the list shows after the retry.
        host.click(R.id.carrier_btn);
        host.settle(Duration.ofMillis(1500));
        // The carrier lookup for the fed network gives BTC.
        assertEquals("BTC", host.fragment.mapUtility.carrierAbbreviation);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Four rows: "All carriers" plus the stub's three carriers, so row 2 is Beta Telecom.
        assertEquals(4, picker.getListView().getAdapter().getCount());
        assertEquals("Beta Telecom", picker.getListView().getAdapter().getItem(2));
        // Choosing row 2 stores index 2, updates the label, replaces the overlay and makes the
        // tiles carry BTC.
        picker.getListView().performItemClick(null, 2, 2);
        host.settle(Duration.ofMillis(500));
        assertEquals(2, host.fragment.mapUtility.selectedCarrierIndex);
        assertEquals("Beta Telecom", ((TextView) host.fragment.rootView.findViewById(R.id.carrier_tv)).getText().toString());
        assertTrue(host.fragment.mapUtility.tileOverlay != first);
        assertTrue(host.fragment.mapUtility.tileProvider.getTile(0, 0, 12) != null);
        assertEquals("BTC", host.fragment.mapUtility.selectedCarrier);

        // A region with fewer carriers comes in while tiles load: until the choice is looked up
        // in it, tiles keep the chosen carrier.
        host.fragment.mapUtility.parseCarriers(new JSONArray("[{\"carrierName\":\"Alpha Mobile\",\"carrierAbbreviation\":\"ALM\"}]"));
        // The trailing & checks the whole parameter value, not just a prefix such as BTCX.
        assertTrue(((UrlTileProvider) host.fragment.mapUtility.tileProvider).getTileUrl(0, 0, 12).toString().contains("carriers=BTC&"));
    }

    @Test
    public void theLayerAskedForBeforeTheMapIsReadyWaitsForIt() {
        // A map utility just set up, whose map has not come yet.
        MapViewUtility early = new MapViewUtility(host.fragment.context, host.fragment.getViewLifecycleOwner());
        // With no map yet, the request only sets clusteringEnabled, and no overlay is created.
        early.updateTileOverlay(true);
        assertTrue(early.clusteringEnabled);
        assertEquals(null, early.tileOverlay);
    }

    @Test
    public void bestSignalLayerShowsTheStubsStrongerSitesWithinRange() throws Exception {
        // Range 3000 m and 4 locations are stored before the layer starts; the range circle check
        // below confirms the 3000.
        PreferenceManager.getDefaultSharedPreferences(host.activity).edit().putInt("range_filter", 3000).putInt("location_counts", 4).commit();
        crowdSourceOn();
        // A fake reading with MNC 1 at -90 dBm; the expected list below filters the stub's sites
        // by the same MNC and by strength of at least -90.
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.dbm = -90;
        info.networkMcc = 262;
        info.networkMnc = 1;
        info.setNetworkType(13);
        for (CrowdSourceListener listener : new ArrayList<>(SignalInfoCollector.getInstance(host.activity).signalObservers)) {
            listener.onSignalInfoUpdated(info);
        }
        // A fix on a 0.1 degree grid point, so that one request is made.
        host.moveTo(52.5, 13.4);
        SignalSiteMap siteMap = host.fragment.mapUtility.signalSiteMap;
        // Runs the site request queued on the site map's worker thread, then settles so the
        // markers reach the map.
        shadowOf(SignalSiteMap.workerThread.getLooper()).idle();
        host.settle(Duration.ofMillis(100));

        // Expected markers are computed from the stub's own data: MNC 1, 4G, within 3000 m of the
        // fix and at least -90 dBm, so a -85 site 2 km away counts and a -95 one does not.
        List<Integer> expected = new ArrayList<>();
        for (StubServer.Site site : StubServer.SITES) {
            float[] metres = new float[1];
            Location.distanceBetween(52.5, 13.4, site.lat, site.lon, metres);
            if (site.carrier[2].equals("1") && site.type.equals("4G") && metres[0] <= 3000 && site.strength >= -90) {
                expected.add(site.strength);
            }
        }
        // Strongest first, so the sublist below keeps the four best, the location_counts limit.
        expected.sort(Comparator.reverseOrder());
        assertTrue("the stub holds such sites", expected.size() > 0);
        List<String> shown = new ArrayList<>();
        for (Marker marker : siteMap.markers) {
            shown.add(marker.getSnippet());
        }
        List<String> strongest = new ArrayList<>();
        for (int strength : expected.subList(0, Math.min(4, expected.size()))) {
            // Snippets print strengths as doubles, so -85 is expected as "-85.0dB".
            strongest.add((double) strength + "dB");
        }
        shown.sort(null);
        strongest.sort(null);
        assertEquals(strongest, shown);
        // The range circle uses the stored 3000 m and is centred on the fix.
        assertEquals(3000, siteMap.rangeCircle.getRadius(), 0);
        assertEquals(52.5, siteMap.rangeCircle.getCenter().latitude, 1e-9);
    }

    @Test
    public void pinSettingsAreStoredAndReadBackByTheLayers() {
        // The "mapsettings" deep link's action.
        host.fragment.refresh();
        host.settle(Duration.ofMillis(100));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.seek_radius)).setProgress(80);
        ((SeekBar) dialog.findViewById(R.id.seek_size)).setProgress(30);
        ((SeekBar) dialog.findViewById(R.id.best_signal_range_seek_bar)).setProgress(3);
        ((SeekBar) dialog.findViewById(R.id.best_signal_locations_count_seek_bar)).setProgress(4);
        // The seek bars map to stored values: radius and size keep 80 and 30, range progress 3
        // becomes 2000 m and count progress 4 becomes 5 locations.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(Duration.ofMillis(100));
        assertEquals(80, host.fragment.mapUtility.clusterer.range);
        assertEquals(30, host.fragment.mapUtility.clusterManager.markerSize);
        assertEquals(2000, SignalSiteMap.getRangeFilter(host.activity));
        assertEquals(5, SignalSiteMap.getLocationCount(host.activity));
        // The same values are persisted under these shared-preference keys.
        assertEquals(80, PreferenceManager.getDefaultSharedPreferences(host.activity).getInt("cluster_range", 0));
        assertEquals(30, PreferenceManager.getDefaultSharedPreferences(host.activity).getInt("cluster_marker_size", 0));
        assertEquals(2000, PreferenceManager.getDefaultSharedPreferences(host.activity).getInt("range_filter", 0));
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(host.activity).getInt("location_counts", 0));
    }
}
