/*
 * Keeps an in-memory list of the fixes written to location_tbl. Its newest entry serves both as a
 * candidate for the best location and as the duplicate check for the next save.
 * getBestLastKnownLocation folds every enabled provider's last fix into that candidate with
 * chooseBetterLocation. saveLocation inserts a row and appends the fix, so a save leaves that fix
 * as the list's last element.
 */
package com.pelmelix.sdk.utility;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.export.DatabaseHelper;

import com.pelmelix.sdk.vo.LocationEx;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Picks the best known location and stores accepted fixes in location_tbl.
 */
public class LocationCollector {
    /** A fix this much newer wins even when it is less accurate. */
    private static final long SIGNIFICANTLY_NEWER = 2 * 60 * 1000;
    private static LocationCollector instance;

    /**
     * Appended to by saveLocation. The copy-on-write list lets readers iterate while a save
     * appends.
     */
    private final List<LocationEx> acceptedLocations = new CopyOnWriteArrayList<>();

    public static synchronized LocationCollector getInstance() {
        if (instance == null) {
            instance = new LocationCollector();
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy, so callers see later saves.
     */
    public List<LocationEx> getAcceptedLocations() {
        return acceptedLocations;
    }

    public boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Returns false, rather than failing, when there is no LocationManager.
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** The better of the providers' last known fixes and the last accepted fix; null if none. */
    public LocationEx getBestLastKnownLocation(Context context) {
        LocationEx best = acceptedLocations.isEmpty() ? null : acceptedLocations.get(acceptedLocations.size() - 1);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // Only enabled providers are asked. A provider that throws SecurityException is
            // skipped, and the others still count.
            for (String provider : locationManager.getProviders(true)) {
                try {
                    Location last = locationManager.getLastKnownLocation(provider);
                    if (last != null) {
                        best = chooseBetterLocation(new LocationEx(last), best);
                    }
                } catch (SecurityException e) {
                    // no permission for this provider
                }
            }
        }
        return best;
    }

    /** Newer wins unless it is less accurate and not much newer. */
    public LocationEx chooseBetterLocation(LocationEx newer, LocationEx current) {
        if (newer == null) {
            return current;
        }
        if (current == null) {
            return newer;
        }
        // age is positive when the candidate is newer. Beyond two minutes either way, time alone
        // decides.
        long age = newer.getTime() - current.getTime();
        if (age > SIGNIFICANTLY_NEWER) {
            return newer;
        }
        if (age < -SIGNIFICANTLY_NEWER) {
            return current;
        }
        // Example: current is at 0 s with 20 m accuracy and newer is at 60 s with 30 m. Age 60000
        // is inside the window and 30 > 20, so current is kept. Had newer been 20 m, the tie would
        // count as more accurate and newer would win. An older fix wins only when it is strictly
        // more accurate.
        boolean moreAccurate = !current.hasAccuracy() || (newer.hasAccuracy() && newer.getAccuracy() <= current.getAccuracy());
        return (age >= 0 && moreAccurate) || (age < 0 && moreAccurate && newer.getAccuracy() < current.getAccuracy()) ? newer : current;
    }

    /**
     * Stores a fix not stored yet (rowId -1) that differs from the last accepted one; returns true
     * when it was stored.
     */
    public synchronized boolean saveLocation(Context context, LocationEx location, int fixType) {
        // A fix that already has a row id was stored before and is not written again.
        if (location == null || location.rowId != -1) {
            return false;
        }
        LocationEx last = acceptedLocations.isEmpty() ? null : acceptedLocations.get(acceptedLocations.size() - 1);
        // A fix with the same time and coordinates as the last saved one counts as a repeat. The
        // caller's object takes that row id, so a later call sees it as stored, and false is
        // returned.
        if (last != null && last.getTime() == location.getTime() && last.getLatitude() == location.getLatitude()
                && last.getLongitude() == location.getLongitude()) {
            location.rowId = last.rowId;
            return false;
        }
        // fixType is kept on the object only; the row gets just the columns below.
        location.fixType = fixType;
        ContentValues values = new ContentValues();
        values.put("timeStamp", location.getTime());
        values.put("timeZoneId", location.timeZoneId);
        values.put("timeZoneOffset", location.timeZoneOffset);
        values.put("provider", location.getProvider());
        values.put("latitude", location.getLatitude());
        values.put("longitude", location.getLongitude());
        // Accuracy, altitude, bearing and speed are written only when the fix has them, leaving
        // those columns unset otherwise.
        if (location.hasAccuracy()) values.put("accuracy", location.getAccuracy());
        if (location.hasAltitude()) values.put("altitude", location.getAltitude());
        if (location.hasBearing()) values.put("bearing", location.getBearing());
        if (location.hasSpeed()) values.put("speed", location.getSpeed());
        values.put("indoorOutdoorWeight", location.indoorOutdoorWeight);
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        // Inserts lock the shared helper instance.
        synchronized (helper) {
            location.rowId = helper.getDatabase().insert("location_tbl", null, values);
        }
        // The fix joins the list and the stat counts it whatever insert returned. insert gives -1
        // on failure, so the return value is the only sign that no row was written.
        acceptedLocations.add(location);
        MonitoringStats.getInstance(context).incrementStat(MonitoringStats.MonitoringStatKey.LOCATION_COLLECTED);
        return location.rowId != -1;
    }
}
