/*
 * The fix may be null, and a null fix is not saved. storeLocation is still called on the
 * controller whenever an instance exists.
 */
package monitor.service;

import android.content.Context;
import android.location.Location;

import app.context.NetworkMonitoringController;

import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.vo.LocationEx;

/**
 * Gives a new location fix to the signal collection, which then stores the signal records that
 * waited for a location.
 */
public class LocationSignalTask implements Runnable {
    private final Context context;
    private final Location location;

    public LocationSignalTask(Context context, Location location) {
        this.context = context;
        this.location = location;
    }

    @Override
    public void run() {
        if (location != null) {
            LocationCollector.getInstance().saveLocation(context, new LocationEx(location), 2);
        }
        NetworkMonitoringController controller = NetworkMonitoringController.getInstance(context);
        // getInstance can yield null; the task then ends without storing.
        if (controller != null) {
            controller.storeLocation();
        }
    }
}
