package app.signalmap;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

/**
 * Replaces the range circle with one centred on the current location, using the range filter as
 * its radius in metres. Posted to the main looper.
 */
public class RangeCircleTask implements Runnable {

    public final SignalSiteMap callingMap;

    public RangeCircleTask(SignalSiteMap site_map) {
        this.callingMap = site_map;
    }

    @Override
    public void run() {
        Circle circle = this.callingMap.rangeCircle;
        if (circle != null) {
            circle.remove();
        }
        Objects.requireNonNull(this.callingMap);
        Objects.requireNonNull(this.callingMap);
        SignalSiteMap site_map = this.callingMap;
        if (!(site_map.currentLocation == null || site_map.signalInfo == null)) {
            SignalSiteMap site_map2 = this.callingMap;
            // Fill is ARGB 0x113333FF, about 7% opaque. Stroke width 0 draws no outline.
            site_map.rangeCircle = site_map2.map.addCircle(new CircleOptions().center(new LatLng(site_map2.currentLocation.getLatitude(), this.callingMap.currentLocation.getLongitude())).radius(SignalSiteMap.getRangeFilter(this.callingMap.appContext)).fillColor(288568319).strokeWidth(0.0f));
        }
    }
}
