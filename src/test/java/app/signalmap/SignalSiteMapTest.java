package app.signalmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SignalSiteMapTest {
    @Test
    public void stubSitesStrongerThanTheReadingAndWithinRangeBecomeMarkers() throws Exception {
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("range_filter", 3000).putInt("location_counts", 4).commit();
        SignalSiteMap.rangeFilterCache = -1;
        SignalSiteMap.locationCountCache = -1;
        AtomicReference<GoogleMap> map = new AtomicReference<>();
        new MapView(app).getMapAsync(map::set);
        shadowOf(Looper.getMainLooper()).idle();

        SignalSiteMap siteMap = new SignalSiteMap(map.get(), app, 0);
        siteMap.started = true;
        MobileNetworkSignalInfo info = new MobileNetworkSignalInfo();
        info.dbm = -90;
        info.networkMcc = 262;
        info.networkMnc = 1;
        info.setNetworkType(13);
        siteMap.onSignalChanged(info);
        // On a 0.1 degree grid point, so one request is made.
        Location here = new Location("gps");
        here.setLatitude(52.5);
        here.setLongitude(13.4);
        siteMap.onLocationChanged(here);
        shadowOf(SignalSiteMap.workerThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();

        List<StubServer.Site> expected = new ArrayList<>();
        for (StubServer.Site site : StubServer.SITES) {
            float[] distance = new float[1];
            Location.distanceBetween(52.5, 13.4, site.lat, site.lon, distance);
            if (site.carrier[2].equals("1") && site.type.equals("4G") && distance[0] <= 3000 && site.strength >= -90) {
                expected.add(site);
            }
        }
        expected.sort(Comparator.comparingInt(site -> -site.strength));
        assertTrue("the stub holds such sites", expected.size() > 0);
        List<String> shown = new ArrayList<>();
        for (Marker marker : map.get().markers) {
            shown.add(marker.getSnippet());
        }
        List<String> strongest = new ArrayList<>();
        for (StubServer.Site site : expected.subList(0, Math.min(4, expected.size()))) {
            strongest.add((double) site.strength + "dB");
        }
        shown.sort(null);
        strongest.sort(null);
        assertEquals(strongest, shown);
        assertEquals(3000, map.get().circles.get(0).getRadius(), 0);
    }

    @Test
    public void siteDateIsReadAsDayOfMonth() throws Exception {
        CellSite site = new CellSite(new JSONObject("{\"cell_id\":\"c\",\"mnc\":1,\"mcc\":262,\"carrier_abbr\":\"A\","
                + "\"carrier_id\":1,\"carrier_name\":\"A\",\"location\":{\"lat\":1,\"lon\":2},\"max_strength\":-60,"
                + "\"network_type\":\"4G\",\"date\":\"2026-03-05\"}"));
        assertEquals(Calendar.MARCH, site.timestamp.get(Calendar.MONTH));
        assertEquals(5, site.timestamp.get(Calendar.DAY_OF_MONTH));
        assertEquals(-60, site.maxStrength, 0);
    }
}
