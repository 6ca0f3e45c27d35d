/*
 * Picks a fix, saves it through LocationCollector, and tells the SdkController only after the save
 * succeeds.
 */
package monitor.service;

import android.content.Context;
import android.location.Location;

import app.context.SdkController;

import com.pelmelix.sdk.utility.LocationCollector;
import com.pelmelix.sdk.vo.LocationEx;
import com.pelmelix.sdk.vo.LocationHolder;

/**
 * Stores a location fix (the given one, or the best last known one for null) in location_tbl and
 * tells the location listeners.
 */
public class CollectLocationTask implements Runnable {
    private final Context context;
    private final Location location;

    public CollectLocationTask(Context context, Location location) {
        this.context = context;
        this.location = location;
    }

    @Override
    public void run() {
        LocationCollector collector = LocationCollector.getInstance();
        // A non-null Location is wrapped as given; null falls back to the best last known
        // location, which may itself be null.
        LocationEx fix = location != null ? new LocationEx(location) : collector.getBestLastKnownLocation(context);
        // Returns early without telling anyone when there is no fix or saveLocation returns false;
        // the third argument 1 is passed through unchanged.
        if (fix == null || !collector.saveLocation(context, fix, 1)) {
            return;
        }
        SdkController controller = SdkController.getInstance(context);
        // A null controller skips the notification, but the fix has already been saved.
        if (controller != null) {
            // Flag 1 hands the location to onLocationCollected.
            controller.notifyLocationCollected(1, new LocationHolder(fix));
        }
    }
}
