/*
 * Saves a drawn polygon as a custom area and loads it back for use. It takes the polygon's
 * bounding box and encodes the vertices as a delta path string whose hash becomes the area id.
 * Stored signals inside the box are fetched, those inside the polygon are kept, and
 * HistoryMigrator computes the summary values plus daily, weekly and monthly buckets. The area row
 * and its bucket rows are inserted, then the area is reread, matched against the monitor's
 * history, added to the manager's zones and announced to listeners. Database work runs on the
 * calling thread; only the final view reset is posted to the fragment's UI handler.
 */
package app.area;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelmelix.jallenex.maps.utils.HistoryMigrator;

import history.HistoryRecord;
import listeners.AreaListListener;
import app.signals.SignalDatabase;
import app.signals.model.AggregateBucket;
import app.signals.model.Area;
import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;
import util.HandlerUtil;
import jallenex.JalleNexManager;
import jallenex.SignalMonitor;

import java.util.ArrayList;
import java.util.List;

public class SaveCustomAreaRunnable implements Runnable {
    private final MapFragment fragment;
    private final ArrayList points;
    private final String areaName;

    public SaveCustomAreaRunnable(MapFragment fragment, ArrayList points, String name) {
        this.fragment = fragment;
        this.points = points;
        areaName = name;
    }

    @Override
    public void run() {
        JalleNexManager manager = fragment.areaManager;
        // The raw list is treated as List<LatLng> without a check, so a non-LatLng element fails
        // with a ClassCastException in the loops.
        List<LatLng> polyOptions = points;
        String areaName = this.areaName;

        final SignalDatabase signalDatabase = manager.database;
        signalDatabase.openWritable();

        LatLngBounds bounds = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : polyOptions) {
            builder.include(point);
        }

        // build() needs at least one included point and throws IllegalStateException for an empty
        // list.
        bounds = builder.build();

        String tempAreaName = bounds.toString();

        long lastLat = 0;
        long lastLng = 0;

        // Encode the polygon as a delta-encoded path string
        StringBuffer path = new StringBuffer();
        for (LatLng point : polyOptions) {
            // Coordinates are scaled by 100000 and rounded, so latitude 51.50012 becomes 5150012.
            long curLat = Math.round(point.latitude * 1e5);
            long curLong = Math.round(point.longitude * 1e5);

            // Each vertex stores only its change from the previous one, starting from 0, so the
            // first vertex is stored in full. Latitudes 5150012 then 5150112 give deltas 5150012
            // and 100.
            HandlerUtil.encodeValue(curLat - lastLat, path);
            HandlerUtil.encodeValue(curLong - lastLng, path);

            lastLat = curLat;
            lastLng = curLong;
        }

        String encodedPoly = path.toString();

        Area customArea = new Area();
        // The id is the hash of the encoded path, so identical polygons get the same id. This id
        // is reused for the area row and every aggregate row.
        customArea.id = encodedPoly.hashCode();
        customArea.polygon = polyOptions;
        customArea.name = areaName;

        HistoryMigrator migrator = new HistoryMigrator(signalDatabase.appContext);

        // List of cell signals for storage in an area
        ArrayList<CellSignal> signalsInRange = new ArrayList<>();
        // Get list of signals in range
        ArrayList<CellSignal> signals = new ArrayList<>();
        SQLiteDatabase db = signalDatabase.openReadable();
        Cursor signalCursor = null;
        String command = "SELECT * FROM base_table";

        // The box filter is strict on both sides, so a signal exactly on an edge of the box is not
        // returned.
        String args = command + " WHERE latitude < " + bounds.northeast.latitude + " AND latitude > " + bounds.southwest.latitude +
                " AND longitude < " + bounds.northeast.longitude + " AND longitude > " + bounds.southwest.longitude;
        String wrapEastArgs = command + " WHERE latitude < " + bounds.northeast.latitude + " AND latitude > " + bounds.southwest.latitude +
                " AND longitude <= 180 AND longitude > " + bounds.southwest.longitude;
        String wrapWestArgs = command + " WHERE latitude < " + bounds.northeast.latitude + " AND latitude > " + bounds.southwest.latitude +
                " AND longitude < " + bounds.northeast.longitude + " AND longitude >= -180";

        // Bounds crossing the antimeridian are queried in two parts
        if (bounds.southwest.longitude > bounds.northeast.longitude) {
            try {
                signalCursor = db.rawQuery(wrapEastArgs, null);
                if (signalCursor.moveToFirst()) {
                    do {
                        CellSignal signal = signalDatabase.readSignalPoint(signalCursor);
                        signals.add(signal);

                    } while (signalCursor.moveToNext());
                }
                // The first cursor is closed before the variable is reassigned; the finally block
                // closes the second.
                signalCursor.close();

                signalCursor = db.rawQuery(wrapWestArgs, null);
                if (signalCursor.moveToFirst()) {
                    do {
                        CellSignal signal = signalDatabase.readSignalPoint(signalCursor);
                        signals.add(signal);

                    } while (signalCursor.moveToNext());
                }
            } finally {
                signalCursor.close();
            }
        } else {
            try {
                signalCursor = db.rawQuery(args, null);
                if (signalCursor.moveToFirst()) {
                    do {
                        CellSignal signal = signalDatabase.readSignalPoint(signalCursor);
                        signals.add(signal);

                    } while (signalCursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
                e.toString();
            } finally {
                signalCursor.close();
            }
        }

        //Cull signals to only include whats in the boundary
        for (CellSignal signal : signals) {
            LatLng latlng = new LatLng(signal.latitude, signal.longitude);
            // The box query only narrows the candidates; the polygon test decides which signals
            // are stored with the area.
            if (HandlerUtil.containsLocation(latlng, polyOptions, true)) {
                signalsInRange.add(signal);
            }
        }
        // Generate an entry from area
        migrator.addSamplesToArea(customArea, signalsInRange);

        // The row stores the encoded path rather than the point list, and the list fields are
        // turned into strings by joinList.
        ContentValues values = new ContentValues();
        values.put("id", encodedPoly.hashCode());
        values.put("poly", encodedPoly);
        values.put("name", areaName);
        values.put("accuracy", customArea.accuracy);
        values.put("accuracyCount", customArea.accuracyCount);
        values.put("signalAverages", signalDatabase.joinList(customArea.signalAverages));
        values.put("signalCounts", signalDatabase.joinList(customArea.signalCounts));
        values.put("firstPoint", customArea.firstPoint);
        values.put("lastPoint", customArea.lastPoint);

        db = signalDatabase.openWritable();
        db.insert("custom_area", null, values);

        // Add aggregates
        migrator.addRecentSamples(customArea, signalsInRange);
        ArrayList<AggregateBucket> buckets = new ArrayList<>();
        buckets.addAll(customArea.dailyBuckets.values());
        buckets.addAll(customArea.weeklyBuckets.values());
        buckets.addAll(customArea.monthlyBuckets.values());

        // Each bucket becomes one row keyed by the area id, so an area has as many aggregate rows
        // as it has buckets.
        for (AggregateBucket bucket : buckets) {
            values = new ContentValues();

            values.put("id", customArea.id);
            values.put("timeMetric", bucket.timeMetric);
            values.put("dateStart", bucket.dateStart);
            values.put("dateEnd", bucket.dateEnd);
            values.put("providers", bucket.providers);
            values.put("accuracy", bucket.accuracy);
            values.put("accuracyCount", bucket.accuracyCount);
            values.put("signalAverages", signalDatabase.joinList(bucket.signalAverages));
            values.put("signalCounts", signalDatabase.joinList(bucket.signalCounts));

            db = signalDatabase.openWritable();
            db.insert("custom_agg_table", null, values);
        }

        // Reload the saved area from the database
        int areaId = customArea.id;

        SignalDatabase areaDatabase = manager.database;
        Area refreshedArea = new Area();
        String areaQuery = "SELECT * FROM custom_area WHERE id=" + areaId;
        SQLiteDatabase areaDb = areaDatabase.openReadable();
        Cursor areaCursor = null;
        try {
            areaCursor = areaDb.rawQuery(areaQuery, null);
            if (areaCursor.moveToFirst()) {
                // Each matching row overwrites the same Area, so the last row wins. If no row
                // matches, refreshedArea keeps its default values.
                do {
                    refreshedArea.id = areaCursor.getInt(areaCursor.getColumnIndex("id"));
                    refreshedArea.polygon = HandlerUtil.decodePath(areaCursor.getString(areaCursor.getColumnIndex("poly")));
                    refreshedArea.name = areaCursor.getString(areaCursor.getColumnIndex("name"));
                    refreshedArea.signalAverages = areaDatabase.parseSignalAverages(areaCursor.getString(areaCursor.getColumnIndex("signalAverages")));
                    refreshedArea.signalCounts = areaDatabase.parseSignalCounts(areaCursor.getString(areaCursor.getColumnIndex("signalCounts")));
                    refreshedArea.firstPoint = areaCursor.getLong(areaCursor.getColumnIndex("firstPoint"));
                    refreshedArea.lastPoint = areaCursor.getLong(areaCursor.getColumnIndex("lastPoint"));
                    // Metric codes 0, 1 and 2 fill the daily, weekly and monthly maps
                    // respectively.
                    areaDatabase.loadAggregates(refreshedArea.id, 0, refreshedArea.dailyBuckets);
                    areaDatabase.loadAggregates(refreshedArea.id, 1, refreshedArea.weeklyBuckets);
                    areaDatabase.loadAggregates(refreshedArea.id, 2, refreshedArea.monthlyBuckets);
                } while (areaCursor.moveToNext());
            }
        } finally {
            areaCursor.close();
        }

        // Each record in the monitor's history is cast to HistoryEntry and offered to the new
        // area.
        for (HistoryRecord rawPoint : SignalMonitor.getInstance(manager.context).historyList) {
            manager.notifyZoneIfInside((HistoryEntry) rawPoint, refreshedArea);
        }

        // The area joins zones before any listener is called, so a listener that reads zones
        // already sees it.
        manager.zones.add(refreshedArea);
        for (AreaListListener listener : manager.areaListeners) {
            listener.onAreaAdded(refreshedArea);
        }

        // The map reset and hiding the loading overlay are posted to uiHandler, so they run on
        // that handler's thread after all database work has finished.
        fragment.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                fragment.resetMapView();
                fragment.loadingHolder.setVisibility(View.GONE);
            }
        });
    }
}
