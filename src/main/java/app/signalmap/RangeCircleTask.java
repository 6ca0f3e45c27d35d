/*
 * Redraws the range circle on the map. The previous circle is removed, then a new one is added
 * around the current location, with the range-filter radius in metres and no stroke. SignalSiteMap
 * posts it to the main looper.
 */
package app.signalmap;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.Objects;

public class RangeCircleTask implements Runnable {

    public final SignalSiteMap callingMap;

    public RangeCircleTask(SignalSiteMap siteMap) {
        this.callingMap = siteMap;
    }

    @Override
    public void run() {
        Circle circle = this.callingMap.rangeCircle;
        if (circle != null) {
            circle.remove();
        }
        Objects.requireNonNull(this.callingMap);
        Objects.requireNonNull(this.callingMap);
        SignalSiteMap siteMap = this.callingMap;
        // Without both a location and a signal reading, no new circle is drawn and the map is left
        // with none.
        if (!(siteMap.currentLocation == null || siteMap.signalInfo == null)) {
            siteMap.rangeCircle = siteMap.map.addCircle(new CircleOptions().center(new LatLng(siteMap.currentLocation.getLatitude(), this.callingMap.currentLocation.getLongitude())).radius(SignalSiteMap.getRangeFilter(this.callingMap.appContext)).fillColor(288568319).strokeWidth(0.0f));
        }
    }
}
