/*
 * Rebuilds and backfills cellular signal history kept in the local SignalDatabase. It covers three
 * kinds of data: monthly, weekly and daily history rows, per-zoom map aggregate tables keyed by
 * tile, and custom area aggregates. The constructor runs one-time data rewrites, each guarded by a
 * boolean preference flag. collectJalleNex pulls mobile and no-signal readings from M2SdkInterface
 * starting at the last recorded insertion time. It saves them as raw points, folds them into tile
 * aggregates at every stored zoom and into period history rows, then merges overlapping history
 * rows. Every path turns readings into CellSignal, then into one-sample HistoryEntry objects via
 * toHistoryEntry, and accumulates them with aggregateEntries. The fields set in the constructor
 * are shared by all instance methods, so those methods rely on construction having completed.
 */
package com.pelmelix.jallenex.maps.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pelmelix.sdk.M2SdkInterface;
import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;
import com.pelmelix.sdk.vo.NoNetworkSignalInfo;

import app.signals.model.AggregateBucket;
import app.signals.model.Area;
import app.signals.model.CellSignal;
import app.signals.model.HistoryEntry;
import jallenex.SignalMonitor;
import history.HistoryRecord;
import app.signals.SignalDatabase;
import app.tiles.TileGrid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * Instance state is set up once by the constructor; the static helpers aggregateEntries,
 * mergeEntry, toSignalSample and toHistoryEntry need none of it.
 */
public class HistoryMigrator {

    /**
     * Created lazily by the first aggregateAtZoom call and reused by later calls; the zoom rebuild
     * in the constructor builds its own grid instead.
     */
    public TileGrid tileProjection = null;
    /**
     * Stays -1 until the constructor reads the default SIM slot from SignalMonitor; every
     * M2SdkInterface query passes it to select whose readings are returned.
     */
    public int sourceId = -1;
    public Context context;
    public SharedPreferences prefs;
    public SignalDatabase database;
    /**
     * One editor serves every flag and timestamp write in this class; each group of puts is
     * followed by commit(), which writes synchronously before the next step runs.
     */
    public SharedPreferences.Editor prefsEditor;

    /**
     * Runs all pending one-time rewrites synchronously on the caller's thread before returning.
     * Any Throwable, checked exceptions included, is rethrown unchanged through sneakyThrow, so
     * the failure escapes the constructor. Flags already committed before the failure stay set,
     * and their steps are not repeated.
     */
    public HistoryMigrator(Context context){
        try {
            this.context = context;
            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            database = SignalDatabase.getInstance(this.context);


            SignalMonitor monitor = SignalMonitor.getInstance(this.context);
            sourceId = monitor.getDefaultSimSlot();
            prefsEditor = prefs.edit();


            // rebuild the history tables once
            if(!prefs.getBoolean("correct_history_table", false)) {
                // Rebuilds the month, week and day tables in that order, and each call empties its
                // table first. The flag is committed only after all three succeed, so a failure in
                // any of them repeats all three on the next construction.
                rebuildHistoryTable(2, Calendar.MONTH);
                rebuildHistoryTable(1, Calendar.WEEK_OF_YEAR);
                rebuildHistoryTable(0, Calendar.DAY_OF_YEAR);
                prefsEditor.putBoolean("correct_history_table", true);
                prefsEditor.commit();
            }


            // The flag for this second block is set at the end even when the package name does not
            // match, so other packages pass through this block once without doing any work.
            if(!prefs.getBoolean("fix_history_table", false)) {

                if(context.getPackageName().equalsIgnoreCase("com.pelmelix.signaltracker")) {

                    // The stored zoom list is reversed and its first element taken, which is the
                    // list's last element as returned. An empty list makes get(0) throw; the
                    // exception leaves the constructor and the outer flag stays unset.
                    ArrayList<Integer> stored_zooms = database.getStoredZoomLevels();
                    Collections.reverse(stored_zooms);

                    int biggest_zoom = stored_zooms.get(0);

                    // data recorded after this date is rebuilt from the base table
                    Calendar original_table_footprint = Calendar.getInstance();
                    // The five-argument set leaves seconds and milliseconds at the current time's
                    // values, so the next two lines clear them to make the cutoff instant
                    // repeatable within one time zone.
                    original_table_footprint.set(2021, Calendar.DECEMBER, 22, 0, 0);
                    original_table_footprint.set(Calendar.SECOND, 0);
                    original_table_footprint.set(Calendar.MILLISECOND, 0);

                    //Fix area aggregates
                    if (!prefs.getBoolean("pref_correct_table_saved_area", false)) {
                        // The flag is committed before the work starts, so if an area update
                        // throws, this area step is not retried on the next construction.
                        prefsEditor.putBoolean("pref_correct_table_saved_area", true);
                        prefsEditor.commit();
                        ArrayList<Area> areas = database.getCustomAreas();
                        for(int i = 0; i < areas.size(); i++){
                            Area area = areas.get(i);
                            // Areas with any point after the cutoff lose all their aggregate rows
                            // and are reset through finish(). Other areas keep their buckets, but
                            // their range values are widened and every bucket row is rewritten.
                            if(area.lastPoint > original_table_footprint.getTimeInMillis() || area.firstPoint > original_table_footprint.getTimeInMillis()){
                                //Delete all custom area aggregates completely
                                area.finish();
                                database.updateCustomArea(area);

                                SQLiteDatabase db = database.openWritable();
                                ContentValues values = new ContentValues();
                                // Removes every custom_agg_table row for this area. The id is
                                // concatenated into the WHERE clause, so an area id of 7 gives the
                                // condition "id=7".
                                db.delete("custom_agg_table", "id=" + area.id, null);
                            }else{
                                // Widens the area's range first with its own yMin and yMax. It
                                // then widens it with each bucket's averages on the min side and
                                // counts on the max side, across daily, weekly and monthly
                                // buckets, before the area itself is saved.
                                area.extendMin(area.yMin);
                                area.extendMax(area.yMax);
                                for(AggregateBucket bucket : area.dailyBuckets.values()) {
                                    area.extendMin(bucket.signalAverages);
                                    area.extendMax(bucket.signalCounts);
                                }
                                for(AggregateBucket bucket : area.weeklyBuckets.values()) {
                                    area.extendMin(bucket.signalAverages);
                                    area.extendMax(bucket.signalCounts);
                                }
                                for(AggregateBucket bucket : area.monthlyBuckets.values()) {
                                    area.extendMin(bucket.signalAverages);
                                    area.extendMax(bucket.signalCounts);
                                }
                                database.updateCustomArea(area);

                                // All three bucket maps go into one list so that each bucket row
                                // is rewritten the same way. Averages and counts are stored as
                                // joinList strings.
                                ArrayList<AggregateBucket> buckets = new ArrayList<>();
                                buckets.addAll(area.dailyBuckets.values());
                                buckets.addAll(area.weeklyBuckets.values());
                                buckets.addAll(area.monthlyBuckets.values());
                                for(AggregateBucket bucket : buckets){
                                    ContentValues bucketValues = new ContentValues();
                                    bucketValues.put("id", area.id);
                                    bucketValues.put("timeMetric", bucket.timeMetric);
                                    bucketValues.put("dateStart", bucket.dateStart);
                                    bucketValues.put("dateEnd", bucket.dateEnd);
                                    bucketValues.put("providers", bucket.providers);
                                    bucketValues.put("accuracy", bucket.accuracy);
                                    bucketValues.put("accuracyCount", bucket.accuracyCount);
                                    bucketValues.put("signalAverages", database.joinList(bucket.signalAverages));
                                    bucketValues.put("signalCounts", database.joinList(bucket.signalCounts));

                                    // The update matches on area id, timeMetric and dateStart
                                    // together. A bucket with no existing row under that key
                                    // matches nothing, and no row is inserted for it.
                                    SQLiteDatabase db = database.openWritable();

                                    // updating row
                                    db.update("custom_agg_table", bucketValues, "id=" + area.id + " AND timeMetric = " + bucket.timeMetric + " AND dateStart = " + bucket.dateStart, null);
                                }
                            }
                        }
                    }
                    // drop aggregates and monthly history recorded after the cutoff date
                    SQLiteDatabase db = database.openWritable();
                    // Math.ceil on an int leaves it unchanged, so the table is agg_table_ followed
                    // by the zoom number. Rows that start or end at or after the cutoff are
                    // removed; the month loop further down rebuilds them from base_table.
                    db.delete("agg_table_" + (int) Math.ceil(biggest_zoom),
                            "dateStart >= " + original_table_footprint.getTimeInMillis() + " OR dateEnd  >= " + original_table_footprint.getTimeInMillis(),
                            null);

                    db = database.openWritable();
                    // Monthly rows ending at or after the cutoff are dropped here. The
                    // month-by-month loop further down adds them back from base_table readings.
                    db.delete("month_history_table",
                            "dateEnd  >= " + original_table_footprint.getTimeInMillis(),
                            null);

                    if (!prefs.getBoolean("pref_correct_table_map", false)) {
                        prefsEditor.putBoolean("pref_correct_table_map", true);
                        prefsEditor.commit();

                        // Month arguments are zero-based as Calendar expects. This sets the
                        // database's shared dayStart and weekStart calendars before
                        // padSignalValues runs, and the new values stay on the database object
                        // after this block.
                        int startMonth = 9;
                        int endMonth = 11;
                        database.dayStart.set(2021, startMonth, 15, 0, 0, 0);
                        database.weekStart.set(2021, endMonth, 22, 0, 0, 0);
                        db = database.openReadable();
                        Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM agg_table_" + (int) Math.ceil(biggest_zoom), null);
                        cursor.moveToFirst();
                        // The row count is taken once, so rows added to the table during paging
                        // are not visited.
                        int total = cursor.getInt(0);
                        cursor.close();

                        int increment = 1000;

                        // pad the stored signal values page by page
                        for (int i = 0; i < total; i += increment) {
                            try {
                                String selectQuery = "SELECT * FROM agg_table_" + (int) Math.ceil(biggest_zoom) + " LIMIT " + i + "," + increment;
                                cursor = database.openReadable().rawQuery(selectQuery, null);

                                if (cursor.moveToFirst()) {
                                    do {
                                        int id = cursor.getInt(cursor.getColumnIndex("id"));
                                        long dateStart = cursor.getLong(cursor.getColumnIndex("dateStart"));
                                        long dateEnd = cursor.getLong(cursor.getColumnIndex("dateEnd"));

                                        // Both stored columns go through padSignalValues with the
                                        // row's own dateStart and dateEnd, so averages and counts
                                        // are padded under the same date rules.
                                        String paddedSSAverages = database.padSignalValues(cursor.getString(cursor.getColumnIndex("signalAverages")), dateStart, dateEnd);
                                        String paddedSSCounts = database.padSignalValues(cursor.getString(cursor.getColumnIndex("signalCounts")), dateStart, dateEnd);

                                        ContentValues values = new ContentValues();
                                        values.put("signalAverages", paddedSSAverages);
                                        values.put("signalCounts", paddedSSCounts);

                                        db = database.openWritable();

                                        // updating row
                                        int updated = db.update("agg_table_" + (int) Math.ceil(biggest_zoom), values, "id = " + id, null);
                                    } while (cursor.moveToNext());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            } finally{
                                cursor.close();
                            }
                        }
                        cursor.close();
                    }

                    // The flag is committed before the month padding starts, so a parse error
                    // partway through is not retried on the next construction.
                    if (!prefs.getBoolean("pref_correct_month_history", false)) {
                        prefsEditor.putBoolean("pref_correct_month_history", true);
                        prefsEditor.commit();

                        // Loads every stored monthly (type 2) entry; each one is rewritten at the
                        // end of the loop whether or not its values change.
                        ArrayList<HistoryEntry> stored_months = database.queryHistory(2, false);

                        Calendar january_15th = Calendar.getInstance();
                        // Only year, month and day are set, so both bounds keep the current time
                        // of day. An entry qualifies only if its dateStart lies strictly between
                        // them.
                        january_15th.set(2021, Calendar.JANUARY, 15);
                        Calendar october_15th =  Calendar.getInstance();

                        october_15th.set(2021, Calendar.OCTOBER, 15);

                        //for all of these, we need to look for the padded info in the database
                        for(HistoryEntry entry : stored_months){

                            String all_table_info[] = null;
                            SQLiteDatabase readable = database.openReadable();
                            Cursor entryCursor = null;
                            try {
                                // Rereads the raw comma-separated strings for this entry straight
                                // from month_history_table by id. If the row is missing or the
                                // query throws, the strings fall back to seven zeros each.
                                entryCursor = readable.rawQuery("SELECT * FROM month_history_table WHERE id = " + entry.id, null);
                                if (entryCursor.moveToFirst()) {
                                    all_table_info = new String[]{entryCursor.getString(entryCursor.getColumnIndex("signalAverages")),
                                            entryCursor.getString(entryCursor.getColumnIndex("signalCounts"))};
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (entryCursor != null) {
                                    entryCursor.close();
                                }
                            }
                            if (all_table_info == null) {
                                all_table_info = new String[]{"0,0,0,0,0,0,0", "0,0,0,0,0,0,0"};
                            }

                            if(entry.dateStart < october_15th.getTimeInMillis() && entry.dateStart > january_15th.getTimeInMillis()){

                                String previous_averages[] = all_table_info[0].split(",");
                                // Only strings with exactly eight comma-separated values are
                                // reshaped. Any other length leaves the entry's lists as loaded,
                                // though the entry is still written back.
                                if(previous_averages.length == 8){
                                    // insert an empty slot at index 1 and shift the older values up
                                    ArrayList<Float> averages = new ArrayList<>();
                                    averages.add(Float.parseFloat(previous_averages[0]));
                                    averages.add(0f);
                                    for(int s = 1; s+1 < HistoryRecord.signalTypes.length && s < previous_averages.length; s++){
                                        float value = Float.parseFloat(previous_averages[s]);
                                        averages.add(value);
                                    }

                                    while(averages.size() < HistoryRecord.signalTypes.length){
                                        averages.add(0f);
                                    }
                                    entry.signalAverages = averages;

                                    previous_averages = all_table_info[1].split(",");
                                    ArrayList<Integer> counts = new ArrayList<>();
                                    // Counts get the same empty slot and shift. Integer.parseInt
                                    // throws on a non-integer string, which escapes the
                                    // constructor through the outer catch.
                                    counts.add(Integer.parseInt(previous_averages[0]));
                                    counts.add(0);
                                    for(int s = 1; s+1 < HistoryRecord.signalTypes.length && s < previous_averages.length; s++){
                                        int value = Integer.parseInt(previous_averages[s]);
                                        counts.add(value);
                                    }

                                    while(counts.size() < HistoryRecord.signalTypes.length){
                                        counts.add(0);
                                    }
                                    entry.signalCounts = counts;
                                }
                            }

                            // Writes the entry back as a monthly row under its own id, even when
                            // the length check left it unchanged.
                            database.updateHistoryEntry(entry, entry.id, 2);
                        }
                    }

                    // Starts from midnight on the first day of the cutoff's month. From there the
                    // loop rebuilds monthly history and the biggest-zoom aggregates from
                    // base_table, one month at a time, until now.
                    Calendar month_start = Calendar.getInstance();
                    month_start.setTimeInMillis(original_table_footprint.getTimeInMillis());
                    month_start.set(Calendar.DATE, 1);
                    month_start.set(Calendar.HOUR_OF_DAY, 0);
                    month_start.set(Calendar.MINUTE, 0);
                    month_start.set(Calendar.SECOND, 0);
                    month_start.set(Calendar.MILLISECOND, 0);

                    ArrayList<Integer> zoom_levels = database.getStoredZoomLevels();
                    Collections.reverse(zoom_levels);

                    int zoom = zoom_levels.get(0);

                    Calendar first_month_start = (Calendar)month_start.clone();
                    Calendar first_month_end = (Calendar)month_start.clone();
                    first_month_end.add(Calendar.MONTH, 1);
                    while(first_month_start.getTimeInMillis() < System.currentTimeMillis()){
                        HistoryEntry monthly = new HistoryEntry();
                        monthly.dateStart = first_month_start.getTimeInMillis();
                        // The month's day count decides when the weekly stepping below clips the
                        // last window to the month's end.
                        int maximum_days = first_month_start.getActualMaximum(Calendar.DATE);


                        Calendar first_week = (Calendar)first_month_start.clone();
                        Calendar end_week = (Calendar)first_week.clone();
                        end_week.add(Calendar.DAY_OF_YEAR, 7);
                        int dataFetched = 0;
                        // Walks the month in 7-day windows and clips the last one to the month
                        // end. For a 31-day month, window ends fall on days 8, 15, 22 and 29; then
                        // 29 + 7 = 36 exceeds 31, so the last window runs from day 29 to the next
                        // month's start. The next first_week lands past the month end and the loop
                        // stops.
                        while(first_week.getTimeInMillis() < first_month_end.getTimeInMillis()){
                            ArrayList<CellSignal> signalSamples = new ArrayList<CellSignal>();
                            ArrayList<HistoryEntry> samples  = new ArrayList<HistoryEntry>();
                            // Skips windows that end before the cutoff. laterTime raises the query
                            // start to the cutoff, so readings still present in the kept rows are
                            // not read twice.
                            if (end_week.getTimeInMillis() > original_table_footprint.getTimeInMillis()) {
                                long latest_start_time = laterTime(first_week, original_table_footprint);

                                signalSamples = new ArrayList<CellSignal>();
                                String selectQuery = "SELECT * FROM base_table WHERE timeStamp >= " + latest_start_time + " AND  timeStamp <= " + end_week.getTimeInMillis();
                                // readSignalPoints turns the cursor into records, and each one is
                                // cast to CellSignal; a record of another type would throw
                                // ClassCastException.
                                for (HistoryRecord point : database.readSignalPoints(database.openReadable().rawQuery(selectQuery, null))) {
                                    signalSamples.add((CellSignal) point);
                                }

                                dataFetched += signalSamples.size();
                                // The size check matters because LatLngBounds.Builder.build throws
                                // when no point was included. The week's samples feed the
                                // biggest-zoom aggregate and the custom areas, with this object
                                // passed in.
                                if (signalSamples.size() > 0) {
                                    LatLngBounds bounds = boundsOf(signalSamples);
                                    aggregateAtZoom(bounds, zoom, signalSamples);
                                    database.updateCustomAreaAggregates(signalSamples, HistoryMigrator.this);
                                }
                            }

                            for(CellSignal sample : signalSamples){
                                samples.add(toHistoryEntry(sample));
                            }
                            if(samples.size() > 0){
                                // aggregateEntries mutates monthly in place and returns it, so
                                // sums accumulate across weeks. The returned reference is the same
                                // object.
                                HistoryEntry new_entry = aggregateEntries(monthly, samples, monthly.dateStart, monthly.dateEnd);
                            }

                            // advance to the next week
                            if (end_week.get(Calendar.DATE) + 7 <= maximum_days) {
                                end_week.add(Calendar.DAY_OF_YEAR, 7);
                            } else {
                                end_week.setTimeInMillis(first_month_end.getTimeInMillis());
                            }
                            first_week.add(Calendar.DAY_OF_YEAR, 7);
                        }

                        // A month is written only if some reading was found. The existing row is
                        // looked up 15 days after the month's start. A new row gets the exact
                        // month bounds; an existing row has this month's sums merged in and keeps
                        // its own bounds.
                        if (dataFetched > 0) {

                            Calendar start_of_month = (Calendar)first_month_start.clone();
                            start_of_month.add(Calendar.DATE, 15);
                            HistoryEntry existing_month = database.getHistoryEntryAt(start_of_month, 2);

                            if (existing_month == null) {
                                monthly.dateStart = first_month_start.getTimeInMillis();
                                monthly.dateEnd = first_month_end.getTimeInMillis();
                                database.addHistoryEntry(monthly, 2);
                            } else {
                                HistoryEntry new_entry = mergeEntry(existing_month, monthly, existing_month.dateStart, existing_month.dateEnd);
                                database.updateHistoryEntry(existing_month, existing_month.id, 2);
                            }
                        }

                        // Both bounds move forward together, so each pass covers one calendar
                        // month until the month start passes the current time.
                        first_month_start.add(Calendar.MONTH, 1);
                        first_month_end.add(Calendar.MONTH, 1);
                    }

                    // rebuild the aggregate tables of the other zoom levels from the biggest one
                    ArrayList<HistoryRecord> all_records = database.queryAggregatesInBounds(-90.0, -180.0, 90.0, 180.0, biggest_zoom);
                    for (int i = 1; i < stored_zooms.size(); i++) {
                        int level = stored_zooms.get(i);
                        // Each level's table is emptied before its rebuilt rows are saved, so old
                        // rows at that level do not survive.
                        database.openWritable().delete("agg_table_" + (int) Math.ceil(level), null, null);
                        float zoom_level = stored_zooms.get(i);
                        TileGrid grid = new TileGrid(2);
                        SparseArray<ArrayList<HistoryEntry>> tiles = new SparseArray<>();
                        for (HistoryRecord record : all_records) {
                            // Records are grouped by the hashCode of their nearest tile's
                            // southwest LatLng at this level. Records whose corners hash equal
                            // share one output row.
                            LatLngBounds tile_bounds = grid.getNearestTileBounds(new LatLng(record.getLatitude(), record.getLongitude()), zoom_level);
                            // The record is cloned so the shared all_records list keeps its
                            // original ids for the next zoom level; the clone takes the tile key
                            // as its id.
                            HistoryEntry copy = ((HistoryEntry) record).clone();
                            copy.id = tile_bounds.southwest.hashCode();
                            ArrayList<HistoryEntry> tile_entries = tiles.get(tile_bounds.southwest.hashCode());
                            if (tile_entries != null) {
                                tile_entries.add(copy);
                                tiles.put(tile_bounds.southwest.hashCode(), tile_entries);
                                continue;
                            }
                            ArrayList<HistoryEntry> new_bucket = new ArrayList<HistoryEntry>();
                            new_bucket.add(copy);
                            tiles.append(tile_bounds.southwest.hashCode(), new_bucket);
                        }
                        ArrayList<HistoryEntry> rows = new ArrayList<HistoryEntry>();
                        for (int j = 0; j < tiles.size(); j++) {
                            ArrayList<HistoryEntry> records = tiles.get(tiles.keyAt(j));
                            HistoryEntry aggregate = new HistoryEntry();
                            aggregate.id = records.get(0).id;
                            // The row's id is the tile key. Its dates come from the first and last
                            // records in list order, and aggregateEntries then lowers dateStart to
                            // the earliest record.
                            aggregateEntries(aggregate, records, records.get(0).dateStart, records.get(records.size()-1).dateEnd);
                            rows.add(aggregate);
                        }
                        database.saveAggregates(rows, zoom_level);
                    }
                }

                // Reached after the rebuild, or straight away when the package name does not
                // match; once committed, this block is skipped on later constructions.
                prefsEditor.putBoolean("fix_history_table", true);
                prefsEditor.commit();
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns. The throw keyword only satisfies the compiler, and the
            // original Throwable propagates unchanged.
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Adds every sample into entry and returns that same object. Each of the seven signal slots
     * keeps a running sum: a sample's averages and counts are added to the entry's existing values
     * rather than averaged. Both lists must hold at least seven elements. Accumulators are ints,
     * so each += on a float truncates the running total toward zero; for example, 0 + (-85.6)
     * gives -85, then -85 + (-90.4) gives -175. Location and accuracy are count-weighted means.
     */
    public static HistoryEntry aggregateEntries(HistoryEntry entry, ArrayList<HistoryEntry> samples, long startTime, long endTime) {

        // dateStart and dateEnd are overwritten first. dateStart is then lowered to the earliest
        // sample start, while dateEnd stays at endTime however late the samples are.
        entry.dateStart = startTime;
        entry.dateEnd = endTime;

        int averageSum0 = 0, averageSum1 = 0, averageSum2 = 0, averageSum3 = 0;
        int averageSum4 = 0, averageSum5 = 0, averageSum6 = 0;
        int countSum0 = 0, countSum1 = 0, countSum2 = 0, countSum3 = 0;
        int countSum4 = 0, countSum5 = 0, countSum6 = 0;

        double latitudes = 0;
        double longitudes = 0;
        float accuracies = 0;
        int accuracyCounts = 0;

        for(HistoryEntry sample: samples){
            accuracies += sample.accuracy * sample.accuracyCount;
            accuracyCounts += sample.accuracyCount;

            latitudes += sample.latitude * sample.accuracyCount;
            longitudes += sample.longitude * sample.accuracyCount;

            if(sample.dateStart < entry.dateStart){
                entry.dateStart = sample.dateStart;
            }

            averageSum0 += sample.signalAverages.get(0);
            averageSum1 += sample.signalAverages.get(1);
            averageSum2 += sample.signalAverages.get(2);
            averageSum3 += sample.signalAverages.get(3);
            averageSum4 += sample.signalAverages.get(4);
            averageSum5 += sample.signalAverages.get(5);
            averageSum6 += sample.signalAverages.get(6);

            countSum0 += sample.signalCounts.get(0);
            countSum1 += sample.signalCounts.get(1);
            countSum2 += sample.signalCounts.get(2);
            countSum3 += sample.signalCounts.get(3);
            countSum4 += sample.signalCounts.get(4);
            countSum5 += sample.signalCounts.get(5);
            countSum6 += sample.signalCounts.get(6);

            // Providers are added in first-seen order, and the contains check keeps the list free
            // of duplicates.
            for (String provider: sample.providers) {
                if(!entry.providers.contains(provider)){
                    entry.providers.add(provider);
                }
            }
        }

        entry.signalAverages.set(0, entry.signalAverages.get(0) + averageSum0);
        entry.signalAverages.set(1, entry.signalAverages.get(1) + averageSum1);
        entry.signalAverages.set(2, entry.signalAverages.get(2) + averageSum2);
        entry.signalAverages.set(3, entry.signalAverages.get(3) + averageSum3);
        entry.signalAverages.set(4, entry.signalAverages.get(4) + averageSum4);
        entry.signalAverages.set(5, entry.signalAverages.get(5) + averageSum5);
        entry.signalAverages.set(6, entry.signalAverages.get(6) + averageSum6);

        entry.signalCounts.set(0, entry.signalCounts.get(0) + countSum0);
        entry.signalCounts.set(1, entry.signalCounts.get(1) + countSum1);
        entry.signalCounts.set(2, entry.signalCounts.get(2) + countSum2);
        entry.signalCounts.set(3, entry.signalCounts.get(3) + countSum3);
        entry.signalCounts.set(4, entry.signalCounts.get(4) + countSum4);
        entry.signalCounts.set(5, entry.signalCounts.get(5) + countSum5);
        entry.signalCounts.set(6, entry.signalCounts.get(6) + countSum6);

        // Accuracy, latitude and longitude are weighted means using the entry's old accuracyCount
        // against the samples' counts. For example, latitude 10 with count 2 plus single samples
        // at 12 and 14 gives (20 + 26) / 4 = 11.5. With no readings at all they stay 0.
        entry.accuracy = ((entry.accuracy*entry.accuracyCount)+accuracies)/Math.max(1, accuracyCounts+entry.accuracyCount);

        entry.latitude = ((entry.latitude*entry.accuracyCount)+latitudes)/Math.max(1, accuracyCounts+entry.accuracyCount);
        entry.longitude = ( (entry.longitude*entry.accuracyCount)+longitudes)/Math.max(1, accuracyCounts+entry.accuracyCount);
        // The count is raised only after the three means, because each mean weighs the entry's old
        // values by its old count.
        entry.accuracyCount += accuracyCounts;

        return entry;
    }


    /**
     * Wraps one entry in a list so it goes through the same summing rules. The merged entry's
     * sums, providers and weighted location are added into entry, and an earlier dateStart in
     * toMerge lowers entry's start.
     */
    public static HistoryEntry mergeEntry(HistoryEntry entry, HistoryEntry toMerge, long startTime, long endTime) {
        ArrayList<HistoryEntry> array = new ArrayList<>(1);
        array.add(toMerge);

        return aggregateEntries(entry, array, startTime, endTime);
    }

    /**
     * Replaces one history table with rows aligned to whole periods. It loads the entries, drops
     * those with no readings, aligns the first entry's start to its period start and empties the
     * table. It then inserts one row per period until now, reusing the first stored entry whose
     * start lies near that period's start, or an empty entry if none does. table_type picks the
     * table and alignment, and time_period is the Calendar field added to step one period.
     */
    public void rebuildHistoryTable(int table_type, int time_period) {

        ArrayList<HistoryEntry> historyEntries = database.queryHistory(table_type, false);
        Iterator<HistoryEntry> iterator = historyEntries.iterator();

        while (iterator.hasNext()) {
            HistoryEntry entry = iterator.next();
            // Entries whose countFor(0, 3, 4, 5, 6) is zero are dropped before alignment, so
            // they neither set the start nor get matched.
            if(entry.countFor(0, 3, 4, 5, 6) == 0){
                iterator.remove();
            }
        }

        // With no usable entries the method returns before the DELETE, so the table keeps its old
        // rows.
        if(historyEntries.size() <= 0){
            return;
        }
        Calendar first_month = Calendar.getInstance();
        // Alignment starts from the first entry in list order, so the rebuild begins at the period
        // holding that entry.
        first_month.setTimeInMillis(historyEntries.get(0).dateStart);

        if (table_type == 3 || table_type == 2) {
            first_month.set(Calendar.DAY_OF_MONTH, 1);
        } else if (table_type == 1) {
            // With Sunday as the first weekday, setting DAY_OF_WEEK to 1 (Calendar.SUNDAY) moves
            // the date back to the Sunday that starts its week.
            first_month.setFirstDayOfWeek(Calendar.SUNDAY);
            first_month.set(Calendar.DAY_OF_WEEK, 1);
        }
        first_month.set(Calendar.HOUR_OF_DAY, 0);
        first_month.set(Calendar.MINUTE, 0);
        first_month.set(Calendar.SECOND, 0);
        first_month.set(Calendar.MILLISECOND, 0);

        Calendar start_time = (Calendar) first_month.clone();
        Calendar end_time = (Calendar) first_month.clone();
        end_time.add(time_period, 1);

        SQLiteDatabase db = database.openWritable();
        // Unknown table types fall through to the day table, but they get day-sized matching
        // windows only through the else branch below.
        String table = "day_history_table";

        switch (table_type) {
            case 0:
                table = "day_history_table";
                break;
            case 1:
                table = "week_history_table";
                break;
            case 2:
            case 3:
                table = "month_history_table";
                break;
            default:
                break;

        }

        // The whole table is emptied before any insert; if an insert throws, the table is left
        // holding only the periods written so far.
        db.execSQL("DELETE FROM " + table);
        while (start_time.getTimeInMillis() < System.currentTimeMillis()) {

            Calendar middleDate = (Calendar) start_time.clone();
            Calendar end_date = (Calendar) start_time.clone();

            // Matching windows are centred on the period start: plus or minus 15 days for months,
            // 4 days for weeks and 12 hours otherwise. For example, for a week starting Sunday at
            // midnight, an entry starting the previous Saturday at noon is 1.5 days earlier,
            // inside the window, so it is reused.
            if (table_type == 3 || table_type == 2) {
                middleDate.add(Calendar.DAY_OF_YEAR, -15);
                end_date.add(Calendar.DAY_OF_YEAR, 15);
            } else if (table_type == 1) {
                middleDate.add(Calendar.DAY_OF_YEAR, -4);
                end_date.add(Calendar.DAY_OF_YEAR, 4);
            } else{
                middleDate.add(Calendar.HOUR, -12);
                end_date.add(Calendar.HOUR, 12);
            }

            //Iterate to find correct entry
            HistoryEntry detected = null;
            // The first entry in list order whose start lies strictly inside the window wins;
            // later matches are ignored.
            for(HistoryEntry entry: historyEntries){
                if (middleDate.getTimeInMillis() < entry.dateStart && end_date.getTimeInMillis() > entry.dateStart) {
                    detected = entry;
                    break;
                }
            }

            if(detected == null){
                detected = new HistoryEntry();
            }

            // A reused entry keeps its sums, but its bounds are replaced by the exact period
            // bounds before insertion.
            detected.dateStart = start_time.getTimeInMillis();
            detected.dateEnd = end_time.getTimeInMillis();

            database.addHistoryEntry(detected, table_type);
            start_time.add(time_period, 1);
            end_time.add(time_period, 1);
        }
    }

    /**
     * Computes the bounding box once and folds the samples into every stored zoom's aggregate
     * table. An empty list makes boundsOf throw, so callers check the size first.
     */
    public void aggregateSamples(ArrayList<CellSignal> samples){
        LatLngBounds bounds = boundsOf(samples);
        ArrayList<Integer> all_zooms = database.getStoredZoomLevels();
        for(int zoom: all_zooms){
            aggregateAtZoom(bounds, zoom, samples);
        }
    }

    /**
     * Has two paths. If either last-insertion timestamp is unset (0), it backfills up to six
     * months of monthly, seven weeks of weekly and seven days of daily history from the SDK.
     * Otherwise it fetches only readings since the last insertion. Both paths end by merging
     * overlapping history rows and storing the current time as the new insertion time.
     */
    public void collectJalleNex() {

        long start_time = prefs.getLong("last_db_insertion", 0);
        long no_signal_start_time = prefs.getLong("last_no_signal_db_insertion", 0);

        // A backfill attempt counter is stored as an int. Call 1 reads the default 1 and stores 2,
        // call 2 stores 3, and call 3 sees 3, sets both timestamps to now and returns without
        // fetching. A completed backfill sets the timestamps at the end anyway, so the counter
        // matters only when earlier calls threw.
        if (start_time == 0 || no_signal_start_time == 0) {
            long current_data_attempt = prefs.getInt("initial_Data_attempt", 1);
            if (current_data_attempt >= 3) {
                prefsEditor.putLong("last_db_insertion", System.currentTimeMillis());
                prefsEditor.putLong("last_no_signal_db_insertion", System.currentTimeMillis());
                prefsEditor.commit();
                return;
            }
            prefsEditor.putInt("initial_Data_attempt", (int)current_data_attempt + 1);
            prefsEditor.commit();

            //fill in data from the last 6 months if we don't have a start time
            Calendar prev_date = Calendar.getInstance();
            // An unset start time of 0 puts these calendars at the epoch, so every window's end
            // lies after them and every window is queried.
            prev_date.setTimeInMillis(start_time);
            Calendar prev_no_signal_date = Calendar.getInstance();
            prev_no_signal_date.setTimeInMillis(no_signal_start_time);

            Calendar first_month_start = Calendar.getInstance();
            first_month_start.set(Calendar.DATE, 1);
            first_month_start.set(Calendar.HOUR_OF_DAY, 0);
            first_month_start.set(Calendar.MINUTE, 0);
            first_month_start.set(Calendar.SECOND, 0);
            first_month_start.set(Calendar.MILLISECOND, 0);
            // Midnight on the first of the month five months back, so the loop covers six calendar
            // months including the current one.
            first_month_start.add(Calendar.MONTH, -5);

            Calendar first_month_end = (Calendar)first_month_start.clone();
            first_month_end.add(Calendar.MONTH, 1);
            while(first_month_start.getTimeInMillis() < System.currentTimeMillis()){
                HistoryEntry monthly = new HistoryEntry();
                monthly.dateStart = first_month_start.getTimeInMillis();
                int maximum_days = first_month_start.getActualMaximum(Calendar.DATE);


                Calendar first_week = (Calendar)first_month_start.clone();
                Calendar end_week = (Calendar)first_week.clone();
                end_week.add(Calendar.DAY_OF_YEAR, 7);
                int dataFetched = 0;
                while(first_week.getTimeInMillis() < first_month_end.getTimeInMillis()){
                    ArrayList<CellSignal> samples  = new ArrayList<CellSignal>();
                    ArrayList<HistoryEntry> entries = new ArrayList<HistoryEntry>();
                    // Mobile readings are fetched for the week window, starting no earlier than
                    // the last mobile insertion. They are saved as raw points and folded into
                    // every zoom table week by week, before the history rows are updated.
                    if (end_week.getTimeInMillis() > prev_date.getTimeInMillis()) {
                        long latest_start_time = laterTime(first_week, prev_date);
                        ArrayList<MobileNetworkSignalInfo> history = M2SdkInterface.getMobileSignalEntries(sourceId, latest_start_time, end_week.getTimeInMillis());
                        dataFetched += history.size();
                        if (history.size() > 0) {
                            samples.addAll(toMobileSamples(history));
                            database.saveSignalPoints(samples);
                            aggregateSamples(samples);
                        }
                    }
                    // No-signal readings use their own last-insertion time. They are saved and
                    // aggregated separately, then joined to the same week's samples for the
                    // monthly sums.
                    if (end_week.getTimeInMillis() > prev_no_signal_date.getTimeInMillis()) {
                        long latest_start_time = laterTime(first_week, prev_no_signal_date);
                        ArrayList<NoNetworkSignalInfo> no_signal_History = M2SdkInterface.getNoSignalEntries(sourceId, latest_start_time, end_week.getTimeInMillis());
                        dataFetched += no_signal_History.size();
                        if (no_signal_History.size() > 0) {
                            ArrayList<CellSignal> signals = toNoSignalSamples(no_signal_History);
                            database.saveSignalPoints(signals);
                            aggregateSamples(signals);
                            samples.addAll(signals);
                        }
                    }

                    for(CellSignal sample : samples){
                        entries.add(toHistoryEntry(sample));
                    }
                    if(entries.size() > 0){
                        // Accumulates into monthly in place, so by the end of the week loop it
                        // holds the sums for the whole month.
                        HistoryEntry entry = aggregateEntries(monthly, entries, monthly.dateStart, monthly.dateEnd);
                    }

                    // advance to the next week
                    if (end_week.get(Calendar.DATE) + 7 <= maximum_days) {
                        end_week.add(Calendar.DAY_OF_YEAR, 7);
                    } else {
                        end_week.setTimeInMillis(first_month_end.getTimeInMillis());
                    }
                    first_week.add(Calendar.DAY_OF_YEAR, 7);
                }

                // A month is written only if some reading was fetched. It is looked up 15 days
                // after its start, inserted with exact month bounds if absent, or merged into the
                // existing row otherwise.
                if (dataFetched > 0) {

                    Calendar start_of_month = (Calendar)first_month_start.clone();
                    start_of_month.add(Calendar.DATE, 15);
                    HistoryEntry existing_month = database.getHistoryEntryAt(start_of_month, 2);

                    if (existing_month == null) {
                        monthly.dateStart = first_month_start.getTimeInMillis();
                        monthly.dateEnd = first_month_end.getTimeInMillis();
                        database.addHistoryEntry(monthly, 2);
                    } else {
                        HistoryEntry new_entry = mergeEntry(existing_month, monthly, existing_month.dateStart, existing_month.dateEnd);
                        database.updateHistoryEntry(existing_month, existing_month.id, 2);
                    }
                }

                first_month_start.add(Calendar.MONTH, 1);
                first_month_end.add(Calendar.MONTH, 1);
            }

            // do past week averages saving and aggregates
            Calendar past_week_start = Calendar.getInstance();
            past_week_start.setFirstDayOfWeek(Calendar.SUNDAY);
            past_week_start.set(Calendar.DAY_OF_WEEK, 1);
            past_week_start.set(Calendar.HOUR_OF_DAY, 0);
            past_week_start.set(Calendar.MINUTE, 0);
            past_week_start.set(Calendar.SECOND, 0);
            past_week_start.set(Calendar.MILLISECOND, 0);
            past_week_start.add(Calendar.WEEK_OF_YEAR, -7);

            Calendar past_start_week = (Calendar)past_week_start.clone();
            Calendar past_end_week = (Calendar)past_week_start.clone();
            past_end_week.add(Calendar.WEEK_OF_YEAR, 1);

            while(past_start_week.getTimeInMillis() < System.currentTimeMillis()) {

                ArrayList<CellSignal> past_week_signals = new ArrayList<CellSignal>();
                ArrayList<HistoryEntry> past_week_hist  = new ArrayList<HistoryEntry>();
                // These readings are not saved as raw points or tile aggregates here, because the
                // month loop above already did that for the same time range. They only feed the
                // weekly rows.
                if (past_end_week.getTimeInMillis() > prev_date.getTimeInMillis()) {
                    long latest_start_time = laterTime(past_start_week, prev_date);
                    ArrayList<MobileNetworkSignalInfo> mobileEntries = M2SdkInterface.getMobileSignalEntries(sourceId, latest_start_time, past_end_week.getTimeInMillis());

                    if (mobileEntries.size() > 0) {
                        past_week_signals.addAll(toMobileSamples(mobileEntries));
                    }
                }

                if (past_end_week.getTimeInMillis() > prev_no_signal_date.getTimeInMillis()) {
                    long latest_start_time = laterTime(past_start_week, prev_no_signal_date);
                    ArrayList<NoNetworkSignalInfo> noSignalEntries = M2SdkInterface.getNoSignalEntries(sourceId, latest_start_time, past_end_week.getTimeInMillis());

                    if (noSignalEntries.size() > 0) {
                        past_week_signals.addAll(toNoSignalSamples(noSignalEntries));
                    }
                }

                for(CellSignal sample: past_week_signals){
                    past_week_hist.add(toHistoryEntry(sample));
                }

                if (past_week_hist.size() > 0) {
                    Calendar middleDate = (Calendar)past_start_week.clone();
                    // The existing weekly row is found at three days after the window start.
                    // Adding into it also resets its bounds to this window's start and end.
                    middleDate.add(Calendar.DAY_OF_WEEK, 3);

                    HistoryEntry existing = database.getHistoryEntryAt(middleDate, 1);
                    if (existing == null) {
                        HistoryEntry week = new HistoryEntry();
                        week = aggregateEntries(week, past_week_hist, past_start_week.getTimeInMillis(), past_end_week.getTimeInMillis());

                        database.addHistoryEntry(week, 1);
                    } else {
                        existing = aggregateEntries(existing, past_week_hist, past_start_week.getTimeInMillis(), past_end_week.getTimeInMillis());

                        database.updateHistoryEntry(existing, existing.id, 1);
                    }
                }

                past_start_week.add(Calendar.WEEK_OF_YEAR, 1);
                past_end_week.add(Calendar.WEEK_OF_YEAR, 1);
            }

            // do past 24 hour averages saving and aggregates
            Calendar past_day_start = Calendar.getInstance();
            past_day_start.set(Calendar.HOUR_OF_DAY, 0);
            past_day_start.set(Calendar.MINUTE, 0);
            past_day_start.set(Calendar.SECOND, 0);
            past_day_start.set(Calendar.MILLISECOND, 0);
            past_day_start.add(Calendar.DAY_OF_YEAR, -6);

            Calendar past_start_day = (Calendar)past_day_start.clone();
            Calendar past_end_day = (Calendar)past_day_start.clone();
            past_end_day.add(Calendar.DAY_OF_YEAR, 1);

            while(past_start_day.getTimeInMillis() < System.currentTimeMillis()) {

                ArrayList<CellSignal> past_day_signals = new ArrayList<CellSignal>();
                ArrayList<HistoryEntry> past_day_hist  = new ArrayList<HistoryEntry>();
                if (past_end_day.getTimeInMillis() > prev_date.getTimeInMillis()) {
                    long latest_start_time = laterTime(past_start_day, prev_date);
                    ArrayList<MobileNetworkSignalInfo> mobileEntries = M2SdkInterface.getMobileSignalEntries(sourceId, latest_start_time, past_end_day.getTimeInMillis());

                    if (mobileEntries.size() > 0) {
                        past_day_signals.addAll(toMobileSamples(mobileEntries));
                    }
                }

                if (past_end_day.getTimeInMillis() > prev_no_signal_date.getTimeInMillis()) {
                    long latest_start_time = laterTime(past_start_day, prev_no_signal_date);
                    ArrayList<NoNetworkSignalInfo> noSignalEntries = M2SdkInterface.getNoSignalEntries(sourceId, latest_start_time, past_end_day.getTimeInMillis());

                    if (noSignalEntries.size() > 0) {
                        past_day_signals.addAll(toNoSignalSamples(noSignalEntries));
                    }
                }

                for(CellSignal sample: past_day_signals){
                    past_day_hist.add(toHistoryEntry(sample));
                }

                SimpleDateFormat sdf = new SimpleDateFormat("MM:dd:yy H:mm");
                if (past_day_hist.size() > 0) {
                    Calendar middleDate = (Calendar)past_start_day.clone();
                    // The existing daily row is found at noon of the window. Adding into it resets
                    // its bounds to this day's midnight-to-midnight window.
                    middleDate.add(Calendar.HOUR_OF_DAY, 12);
                    HistoryEntry existing = database.getHistoryEntryAt(middleDate, 0);
                    if (existing == null) {
                        HistoryEntry hour = new HistoryEntry();
                        hour = aggregateEntries(hour, past_day_hist, past_start_day.getTimeInMillis(), past_end_day.getTimeInMillis());

                        database.addHistoryEntry(hour, 0);
                    } else {
                        existing = aggregateEntries(existing, past_day_hist, past_start_day.getTimeInMillis(), past_end_day.getTimeInMillis());

                        database.updateHistoryEntry(existing, existing.id, 0);
                    }
                }

                past_start_day.add(Calendar.DAY_OF_YEAR, 1);
                past_end_day.add(Calendar.DAY_OF_YEAR, 1);
            }
        }
        else {

            // Both the mobile and the no-signal queries start at last_db_insertion and run to now.
            ArrayList<MobileNetworkSignalInfo> mobileEntries = M2SdkInterface.getMobileSignalEntries(sourceId, prefs.getLong("last_db_insertion", 0), System.currentTimeMillis());
            ArrayList<NoNetworkSignalInfo> noSignalEntries = M2SdkInterface.getNoSignalEntries(sourceId, prefs.getLong("last_db_insertion", 0), System.currentTimeMillis());

            if (mobileEntries.size() + noSignalEntries.size() > 0) {
                // Mobile and no-signal readings are combined into one list before saving, so one
                // saveSignalPoints call and one set of history updates covers them all.
                ArrayList<CellSignal> signals = toMobileSamples(mobileEntries);
                signals.addAll(toNoSignalSamples(noSignalEntries));
                database.saveSignalPoints(signals);

                ArrayList<HistoryEntry> samples =  new ArrayList<>();
                for(CellSignal sample : signals){
                    samples.add(toHistoryEntry(sample));
                }

                if (samples.size() > 0) {
                    // daily history
                    HistoryEntry day = database.getLatestHistoryEntry(0);
                    boolean day_exists = day.dateStart != 0;
                    if (!day_exists) {
                        Calendar day_start = Calendar.getInstance();
                        day_start.set(Calendar.HOUR_OF_DAY, 0);
                        day_start.set(Calendar.MINUTE, 0);
                        day_start.set(Calendar.SECOND, 0);
                        day_start.set(Calendar.MILLISECOND, 0);
                        day.dateStart = prefs.getLong("initial_time", day_start.getTimeInMillis());
                    }
                    // The exists flag tells saveAggregates whether to fold the first period into
                    // the table's latest row or to insert a new one.
                    saveAggregates(day, 0, samples, Calendar.DAY_OF_YEAR, day_exists);

                    // weekly history
                    HistoryEntry week = database.getLatestHistoryEntry(1);
                    boolean week_exists = week.dateStart != 0;
                    if (!week_exists) {
                        Calendar week_start = Calendar.getInstance();
                        week_start.setFirstDayOfWeek(Calendar.SUNDAY);
                        week_start.set(Calendar.DAY_OF_WEEK, 1);
                        week_start.set(Calendar.HOUR_OF_DAY, 0);
                        week_start.set(Calendar.MINUTE, 0);
                        week_start.set(Calendar.SECOND, 0);
                        week_start.set(Calendar.MILLISECOND, 0);
                        week.dateStart = week_start.getTimeInMillis();
                    }
                    saveAggregates(week, 1, samples, Calendar.WEEK_OF_YEAR, week_exists);

                    // monthly history
                    HistoryEntry month = database.getLatestHistoryEntry(2);
                    // Here a start of 0 or below counts as no stored row, and the first monthly
                    // period then begins on the first of the current month.
                    boolean month_exists = month.dateStart > 0;
                    if (!month_exists) {
                        Calendar month_start = Calendar.getInstance();
                        month_start.set(Calendar.DATE, 1);
                        month_start.set(Calendar.HOUR_OF_DAY, 0);
                        month_start.set(Calendar.MINUTE, 0);
                        month_start.set(Calendar.SECOND, 0);
                        month_start.set(Calendar.MILLISECOND, 0);
                        month.dateStart = month_start.getTimeInMillis();
                    }
                    saveAggregates(month, 2, samples, Calendar.MONTH, month_exists);
                }
                // After the history rows, the same readings are folded into every zoom table and
                // into the custom area aggregates.
                aggregateSamples(signals);
                database.updateCustomAreaAggregates(signals, this);
            }
        }

        // merge entries whose period contains the middle of the previous entry into that entry
        ArrayList<HistoryEntry> month_history = database.getHistory(3);

        Calendar now_cal = Calendar.getInstance();
        HistoryEntry recent_day = null;
        HistoryEntry recent_month = null;
        for (HistoryEntry hm : month_history) {
            if (recent_month != null && now_cal.getTimeInMillis() >= hm.dateStart && now_cal.getTimeInMillis() <= hm.dateEnd) {
                mergeEntry(recent_month, hm, recent_month.dateStart, recent_month.dateEnd);
                database.updateHistoryEntry(recent_month, recent_month.id, 2);
                database.deleteHistoryEntry(hm, 2);
                continue;
            }
            now_cal.setTimeInMillis(hm.dateStart);
            now_cal.add(Calendar.DATE, 15);
            recent_month = hm;
        }


        // Weekly rows follow the same merge rule with a checkpoint four days after the kept week's
        // start.
        ArrayList<HistoryEntry> history = database.getHistory(1);

        Calendar week_cal = Calendar.getInstance();
        HistoryEntry recent_week = null;
        for (HistoryEntry h : history) {
            if (recent_week != null && week_cal.getTimeInMillis() >= h.dateStart && week_cal.getTimeInMillis() <= h.dateEnd) {
                mergeEntry(recent_week, h, recent_week.dateStart, recent_week.dateEnd);
                database.updateHistoryEntry(recent_week, recent_week.id, 1);
                database.deleteHistoryEntry(h, 1);
                continue;
            }
            week_cal.setTimeInMillis(h.dateStart);
            week_cal.add(Calendar.DAY_OF_YEAR, 4);
            recent_week = h;
        }

        // Daily rows follow the same merge rule with a checkpoint twelve hours after the kept
        // day's start.
        history = database.getHistory(0);
        Calendar day_cal = Calendar.getInstance();
        for (HistoryEntry h : history) {
            if (recent_day != null && day_cal.getTimeInMillis() >= h.dateStart && day_cal.getTimeInMillis() <= h.dateEnd) {
                mergeEntry(recent_day, h, recent_day.dateStart, recent_day.dateEnd);
                database.updateHistoryEntry(recent_day, recent_day.id, 0);
                database.deleteHistoryEntry(h, 0);
                continue;
            }
            day_cal.setTimeInMillis(h.dateStart);
            day_cal.add(Calendar.HOUR_OF_DAY, 12);
            recent_day = h;
        }


        // Both insertion times are recorded only here at the end. If anything above throws, the
        // next call fetches the same range again.
        prefsEditor.putLong("last_db_insertion", System.currentTimeMillis());
        prefsEditor.putLong("last_no_signal_db_insertion", System.currentTimeMillis());
        prefsEditor.commit();
    }


    /**
     * Merges samples into one zoom's aggregate table. Existing rows are loaded over the samples'
     * box, widened to tile edges plus a margin, and each sample is keyed by the hashCode of its
     * nearest tile's southwest corner. Samples whose key matches a loaded row's id are added to
     * that row, which is then updated in place. All other samples are grouped into new rows and
     * saved in one call.
     */
    public void aggregateAtZoom(LatLngBounds bounds, float zoom, ArrayList<CellSignal> entries){
        if(tileProjection == null){
            tileProjection = new TileGrid(2);
        }

        // The margin is a third of a tile width and is applied to both latitude and longitude on
        // each side, so tiles just outside the samples' box still have their rows loaded.
        double tilewidth = tileProjection.getTileWidth(zoom)/3.0;
        LatLng max_bound = tileProjection.getTileBounds(bounds.northeast, zoom).northeast;
        max_bound = new LatLng(max_bound.latitude+tilewidth, max_bound.longitude+tilewidth);
        LatLng min_bound = tileProjection.getTileBounds(bounds.southwest, zoom).southwest;
        min_bound = new LatLng(min_bound.latitude-tilewidth, min_bound.longitude-tilewidth);

        ArrayList<HistoryRecord> results = database.queryAggregatesInBounds(min_bound.latitude, min_bound.longitude, max_bound.latitude, max_bound.longitude, zoom);

        SparseArray<HistoryRecord> ids_to_records = new SparseArray<>();
        for(HistoryRecord record : results){
            // Rows are indexed by id, and SparseArray.append accepts keys in any order. A repeated
            // id keeps only the later row.
            ids_to_records.append(record.getId(), record);
        }

        //for every sample, add it to the appropriate tile
        SparseArray<ArrayList<HistoryEntry>> new_tiles = new SparseArray<>();
        SparseArray<ArrayList<HistoryEntry>> old_tiles = new SparseArray<>();
        for(CellSignal sample: entries){
            LatLngBounds bucket_id = tileProjection.getNearestTileBounds(new LatLng(sample.latitude, sample.longitude), zoom);
            HistoryEntry record = toHistoryEntry(sample);
            // The one-sample entry takes the tile key as its id, so a new aggregate built from it
            // carries that key as its row id.
            record.id = bucket_id.southwest.hashCode();

            HistoryRecord old_tile = ids_to_records.get(bucket_id.southwest.hashCode());
            if(old_tile == null){
                ArrayList<HistoryEntry> tile_entries = new_tiles.get(bucket_id.southwest.hashCode());
                if(tile_entries != null){
                    tile_entries.add(record);
                    new_tiles.put(bucket_id.southwest.hashCode(), tile_entries);
                }else{
                    ArrayList<HistoryEntry> new_bucket = new ArrayList<HistoryEntry>();
                    new_bucket.add(record);
                    new_tiles.append(bucket_id.southwest.hashCode(), new_bucket);
                }
            }else{
                ArrayList<HistoryEntry> tile_entries = old_tiles.get(old_tile.getId());
                if(tile_entries != null){
                    tile_entries.add(record);
                    old_tiles.put(old_tile.getId(), tile_entries);
                }else{
                    ArrayList<HistoryEntry> new_bucket = new ArrayList<HistoryEntry>();
                    new_bucket.add(record);
                    old_tiles.append(old_tile.getId(), new_bucket);
                }
            }
        }

        ArrayList<HistoryEntry> all_rows = new ArrayList<HistoryEntry>();
        for(int i = 0; i < new_tiles.size(); i++){
            int id = new_tiles.keyAt(i);
            ArrayList<HistoryEntry> records = new_tiles.get(id);
            HistoryEntry aggregate = new HistoryEntry();
            // A new row's id is the tile key from its first sample. Its dateEnd comes from the
            // last sample in list order, while its dateStart is lowered to the earliest sample.
            aggregate.id = records.get(0).id;
            HistoryEntry history = aggregateEntries(aggregate, records, records.get(0).dateStart, records.get(records.size()-1).dateEnd);
            all_rows.add(history);
        }

        database.saveAggregates(all_rows, zoom);

        //Update Rows one by one
        ArrayList<HistoryEntry> all_old = new ArrayList<HistoryEntry>();
        for(int i = 0; i < old_tiles.size(); i++){
            int id = old_tiles.keyAt(i);
            ArrayList<HistoryEntry> records = old_tiles.get(id);
            HistoryRecord old = ids_to_records.get(id);
            // The loaded row object itself is updated in place; the cast needs
            // queryAggregatesInBounds to return HistoryEntry instances for these rows.
            HistoryEntry aggregate = (HistoryEntry) old;
            HistoryEntry history = aggregateEntries(aggregate, records, aggregate.dateStart, records.get(records.size()-1).dateEnd);
            all_old.add(history);
        }

        SQLiteDatabase db = database.openWritable();
        // Rows are written one by one by id into agg_table_ plus the zoom rounded up. For example,
        // zoom 12.3 gives agg_table_13.
        for(HistoryEntry record: all_old){
            ContentValues map_table_values = new ContentValues();
            map_table_values.put("latitude", record.latitude);
            map_table_values.put("longitude", record.longitude);
            map_table_values.put("accuracy", record.accuracy);
            map_table_values.put("accuracyCount", record.accuracyCount);
            map_table_values.put("dateStart", record.dateStart);
            map_table_values.put("dateEnd", record.dateEnd);
            map_table_values.put("providers", database.joinList(record.providers));
            map_table_values.put("signalAverages", database.joinList(record.signalAverages));
            map_table_values.put("signalCounts", database.joinList(record.signalCounts));

            // updating row
            db.update("agg_table_" + (int) Math.ceil(zoom), map_table_values, "id=" + record.id, null);
        }
    }


    /**
     * Maps each SDK mobile reading through toSignalSample, keeping the input order.
     */
    public final ArrayList<CellSignal> toMobileSamples(ArrayList<MobileNetworkSignalInfo> signals){
        ArrayList<CellSignal> samples = new ArrayList<>();
        for(MobileNetworkSignalInfo signal: signals){
            samples.add(toSignalSample(signal));
        }

        return samples;
    }

    /**
     * Each no-signal reading becomes a CellSignal with type "no_signal" and a fixed strength of
     * -120. Operator code and roaming fields are copied only when non-null, otherwise CellSignal
     * keeps its own defaults.
     */
    public final ArrayList<CellSignal> toNoSignalSamples(ArrayList<NoNetworkSignalInfo> signals){
        ArrayList<CellSignal> samples = new ArrayList<>();
        for(NoNetworkSignalInfo signal: signals){
            CellSignal sample = new CellSignal();

            sample.latitude = signal.latitude;
            sample.longitude = signal.longitude;
            sample.accuracy = signal.accuracy;
            sample.timestamp = signal.timeStamp;
            sample.provider = signal.networkOperatorName;
            sample.signalType = "no_signal";
            sample.signalStrength = -120f;
            sample.timeZone = signal.timeZone;

            if (signal.networkMnc != null) {
                sample.networkMnc = signal.networkMnc;
            }

            if (signal.networkMcc != null) {
                sample.networkMcc = signal.networkMcc;
            }

            if (signal.roaming != null) {
                // A Boolean roaming flag is stored as the integer 1 or 0.
                sample.roaming = signal.roaming ? 1 : 0;
            }

            samples.add(sample);
        }

        return samples;
    }


    /**
     * Returns the later of the two instants in milliseconds; equal instants give date1's value,
     * which is the same number.
     */
    public long laterTime(Calendar date1, Calendar date2) {

        long latestTime = date1.getTimeInMillis();
        if (date1.getTimeInMillis() < date2.getTimeInMillis()) {
            latestTime = date2.getTimeInMillis();
        }

        return latestTime;
    }

    /**
     * Splits samples into back-to-back periods of one aggregate_time_period each, starting at
     * entry.dateStart. On the first pass, if last_time_frame_check is true, that period's samples
     * are folded into entry and written over the table's highest-id row. Every other pass inserts
     * a new row, even when its period holds no samples. For example, with a day entry starting
     * Monday and samples on Monday and Wednesday, Monday updates the row, Tuesday inserts an empty
     * row and Wednesday inserts a row. Samples starting before entry.dateStart are never counted.
     */
    public void saveAggregates(HistoryEntry entry, int entry_type, ArrayList<HistoryEntry> samples, int aggregate_time_period, boolean last_time_frame_check) {
        Calendar time_marker = Calendar.getInstance();
        time_marker.setTimeInMillis(entry.dateStart);
        time_marker.add(aggregate_time_period, 1);

        long last_time_frame = entry.dateStart;
        long latest_time = 0;

        //Get the latest time in this sample set
        for (HistoryEntry sample : samples) {
            if(sample.dateStart > latest_time){
                latest_time = sample.dateStart;
            }
        }

        ArrayList<HistoryEntry> samples_to_calculate = new ArrayList<>();
        // Continues while the latest sample start has not passed the current period start. An
        // empty sample list leaves latest_time at 0, so no period is processed when dateStart is
        // positive.
        while (latest_time >= last_time_frame) {

            // samples within the current period
            for (HistoryEntry sample : samples) {
                if (sample.dateStart >= last_time_frame && sample.dateStart < time_marker.getTimeInMillis()) {
                    samples_to_calculate.add(sample);
                }
            }

            if(last_time_frame_check) {
                if (samples_to_calculate.size() > 0) {
                    // Mutates entry in place and sets its end to now. Only the sums, location,
                    // accuracy and providers are written below, so the stored row's date columns
                    // stay as they were.
                    HistoryEntry new_entry = aggregateEntries(entry, samples_to_calculate, entry.dateStart, System.currentTimeMillis());

                    SQLiteDatabase db = database.openWritable();

                    ContentValues values = new ContentValues();

                    values.put("latitude", entry.latitude);
                    values.put("longitude", entry.longitude);
                    values.put("accuracy", entry.accuracy);
                    values.put("accuracyCount", entry.accuracyCount);
                    values.put("providers", database.joinList(entry.providers));

                    values.put("signalAverages", database.joinList(entry.signalAverages));
                    values.put("signalCounts", database.joinList(entry.signalCounts));

                    // the latest row of the table holds the current period
                    if (entry_type == 0) {
                        // Takes the row with the largest id in the table as the current period's
                        // row.
                        db.update("day_history_table", values, "id = (SELECT MAX(ID) FROM day_history_table)", null);
                    } else if (entry_type == 1) {
                        db.update("week_history_table", values, "id = (SELECT MAX(ID) FROM week_history_table)", null);
                    } else if (entry_type == 2) {
                        db.update("month_history_table", values, "id = (SELECT MAX(ID) FROM month_history_table)", null);
                    }
                }
            }else{
                HistoryEntry new_entry = new HistoryEntry();
                // Inserted rows start at the period start, or earlier only if a sample is earlier,
                // which the filter above rules out. They end at the current time.
                new_entry = aggregateEntries(new_entry, samples_to_calculate, last_time_frame, System.currentTimeMillis());
                database.addHistoryEntry(new_entry, entry_type);
            }


            // After the first pass every later period is inserted, and the cleared list starts
            // empty for the next period.
            last_time_frame_check = false;
            last_time_frame = time_marker.getTimeInMillis();
            time_marker.add(aggregate_time_period, 1);
            samples_to_calculate.clear();

        }
    }

    /**
     * Copies an SDK mobile reading into a CellSignal. Nullable fields are copied only when
     * present, and signalQuality is derived from lteRsrq in three bands: above -5 gives 4, -11
     * through -5 gives 3, below -11 gives 2. For example, -8 gives 3. A missing lteRsrq leaves the
     * default quality.
     */
    public static CellSignal toSignalSample(MobileNetworkSignalInfo signal){
        CellSignal sample = new CellSignal();
            sample.latitude = signal.latitude;
            sample.longitude = signal.longitude;
            sample.accuracy = signal.accuracy;
            if(signal.lteRsrq != null) {
                if (signal.lteRsrq > -5) {
                    sample.signalQuality = 4f;
                } else if (signal.lteRsrq <= -5 && signal.lteRsrq >= -11) {
                    sample.signalQuality = 3f;
                } else {
                    sample.signalQuality = 2f;
                }
            }

            // Strength comes from dbm, but a present nrDbm further down overwrites it, so NR
            // strength wins when both exist.
            if(signal.dbm != null){
                sample.signalStrength = signal.dbm;
            }

            sample.timestamp = signal.timeStamp;
            if (signal.ecio != null) {
                sample.ecio = signal.ecio;
            }
            sample.provider = signal.networkOperatorName;
            // Network type 18 takes the voice network type string; every other type takes the data
            // network type string.
            if(signal.getNetworkType() != 18) {
                sample.signalType = signal.getNetworkTypeString();
            }else {
                sample.signalType = signal.getVoiceNetworkTypeString();
            }
            sample.timeZone = signal.timeZone;

            if(signal.rsrp != null) {
                sample.rsrp = signal.rsrp;
            }
            if(signal.rsrq != null) {
                sample.rsrq = signal.rsrq;
            }
            if(signal.lteRssnr != null) {
                sample.snr = signal.lteRssnr;
            }
            if(signal.bitErrorRate != null) {
                sample.bitErrorRate = signal.bitErrorRate;
            }
            if(signal.networkMnc != null) {
                sample.networkMnc = signal.networkMnc;
            }
            if(signal.networkMcc != null) {
                sample.networkMcc = signal.networkMcc;
            }
            if(signal.roaming != null) {
                sample.roaming = signal.roaming ? 1 : 0;
            }
            if(signal.nrAsuLevel != null) {
                sample.nrAsuLevel = signal.nrAsuLevel;
            }
            if(signal.nrCsiRsrp != null) {
                sample.nrCsiRsrp = signal.nrCsiRsrp;
            }
            if(signal.nrCsiRsrq != null) {
                sample.nrCsiRsrq = signal.nrCsiRsrq;
            }
            if(signal.nrCsiSinr != null) {
                sample.nrCsiSinr = signal.nrCsiSinr;
            }
            if(signal.nrDbm != null) {
                sample.nrDbm = signal.nrDbm;
                sample.signalStrength = signal.nrDbm;
            }
            if(signal.nrLevel != null) {
                sample.nrLevel = signal.nrLevel;
            }
            if(signal.nrSsRsrp != null) {
                sample.nrSsRsrp = signal.nrSsRsrp;
            }
            if(signal.nrSsRsrq != null) {
                sample.nrSsRsrq = signal.nrSsRsrq;
            }
            if(signal.nrSsSinr != null) {
                sample.nrSsSinr = signal.nrSsSinr;
            }
            if(signal.is5GConnected != null) {
                sample.endcAvailable = signal.is5GConnected;
            }
            if(signal.isUsingCarrierAggregation != null) {
                sample.carrierAggregation = signal.isUsingCarrierAggregation;
            }
        return sample;
    }

    /**
     * Builds a one-reading entry with accuracyCount 1 and dateStart equal to dateEnd, both at the
     * reading's timestamp. The strength is put in the slot numbered by the radio type (0 to 6)
     * with a count of 1. Any other radio type leaves every slot at the entry's defaults, but
     * location, accuracy and provider still count. The set calls need the lists to already hold
     * that slot.
     */
    public static HistoryEntry toHistoryEntry(CellSignal signal){
        HistoryEntry record = new HistoryEntry();
        record.accuracy = signal.accuracy;
        record.accuracyCount = 1;

        record.dateStart = record.dateEnd = signal.timestamp;

        record.latitude = signal.latitude;
        record.longitude = signal.longitude;

        // Null or empty provider names are skipped, so they never enter the provider lists of
        // aggregates.
        if(signal.provider != null && signal.provider.length() > 0)record.providers.add(signal.provider);

        int radioType = signal.getRadioType();
        if(radioType == 3){
            record.signalAverages.set(3, (float)signal.signalStrength);
            record.signalCounts.set(3, 1);
        }else if(radioType == 4){
            record.signalAverages.set(4,(float)signal.signalStrength);
            record.signalCounts.set(4, 1);
        }else if(radioType == 5){
            record.signalAverages.set(5,(float)signal.signalStrength);
            record.signalCounts.set(5, 1);
        }else if(radioType == 6){
            record.signalAverages.set(6,(float)signal.signalStrength);
            record.signalCounts.set(6, 1);
        }else if(radioType == 1){
            record.signalAverages.set(1,(float)signal.signalStrength);
            record.signalCounts.set(1, 1);
        }else if(radioType == 2){
            record.signalAverages.set(2,(float)signal.signalStrength);
            record.signalCounts.set(2, 1);
        }else if(radioType == 0){
            record.signalAverages.set(0,(float)signal.signalStrength);
            record.signalCounts.set(0, 1);
        }
        return record;
    }

    /**
     * LatLngBounds.Builder.build throws IllegalStateException when no point was included, so an
     * empty list cannot be passed here.
     */
    public LatLngBounds boundsOf(ArrayList<CellSignal> points){
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for(CellSignal point: points){
            bounds.include(new LatLng(point.latitude,point.longitude));
        }
        LatLngBounds latlngbounds = bounds.build();
        return latlngbounds;
    }

    /**
     * The first sample's time becomes the area's firstPoint only if firstPoint is still 0; each
     * sample is then added to the area one by one. An empty list returns the area unchanged.
     */
    public Area addSamplesToArea(Area area, ArrayList<CellSignal> raw){
        if(raw.size() > 0){
            HistoryEntry first = toHistoryEntry(raw.get(0));
            if(area.firstPoint == 0){
                area.firstPoint = first.dateStart;
            }

            for(CellSignal sample: raw){//Just add each manually
                area.add(toHistoryEntry(sample));
            }
        }

        return area;
    }

    /**
     * Adds each sample through area.addEntry with two window starts. The first is the Sunday
     * starting the week seven weeks before the latest time; the second is midnight six days before
     * it. The latest time is the newest sample timestamp, but never earlier than now. These match
     * the weekly and daily ranges that collectJalleNex backfills.
     */
    public Area addRecentSamples(Area area, ArrayList<CellSignal> raw){

        // latest sample time, at least the current time
        long latest = 0;
        for(CellSignal sample: raw){
            if(latest < sample.timestamp){
                latest = sample.timestamp;
            }
        }

        if(latest < System.currentTimeMillis()){
            latest = System.currentTimeMillis();
        }

        // weekly window starts at the start of the week seven weeks back
        Calendar time = Calendar.getInstance();
        time.setTimeInMillis(latest);
        time.setFirstDayOfWeek(Calendar.SUNDAY);
        time.set(Calendar.DAY_OF_WEEK, 1);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.WEEK_OF_YEAR, -7);
        // This value is the weekly-window start, although it is named monthly_start; it is passed
        // as addEntry's first bound.
        long monthly_start = time.getTimeInMillis();

        time.setTimeInMillis(latest);
        time.set(Calendar.HOUR_OF_DAY, 0);
        time.set(Calendar.MINUTE, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        time.add(Calendar.DAY_OF_YEAR, -6);
        long daily_start = time.getTimeInMillis();

        for(CellSignal sample: raw){//Just add each manually
            area.addEntry(toHistoryEntry(sample), monthly_start, daily_start);
        }

        return area;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
