/*
 * Reads rows of location_tbl into LocationEx objects and flags id ranges as transmitted, using the
 * SQLiteOpenHelper given to the constructor. Both readers build SQL text, walk the cursor and fill
 * each LocationEx by column position, taking every index from a TableColumns.LocationColumn
 * ordinal, so the table's real column order must match that enum. getLocations and markTransmitted
 * lock this instance, so on one object they never run at the same time; getLocationsBetween takes
 * no lock.
 */
package app.export;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.vo.LocationEx;

import java.util.ArrayList;

public class LocationDao {
    /**
     * Shared by the catch blocks and by markTransmitted, which log under the tag "e": errors with
     * the exception, and a verbose line with the count of updated rows.
     */
    public M2SdkLogger logger = M2SdkLogger.getLogger();

    /**
     * Source of every database handle; each method asks it for a readable or writable database per
     * call and never closes what it gets back.
     */
    public SQLiteOpenHelper dbHelper;

    public LocationDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Both bounds are inclusive: with start 100 and end 200, rows stamped 100 and 200 are both
     * returned. There is no ORDER BY, so row order is whatever SQLite yields; no rows gives an
     * empty list, and a SQLiteException from rawQuery is not caught here but reaches the caller.
     */
    public ArrayList<LocationEx> getLocationsBetween(long startTimestamp, long endTimestamp) {
        SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

        String selectQuery = "Select * FROM "+ "location_tbl"+
                " " + "WHERE "+ "timeStamp >= "+startTimestamp+" AND timeStamp <= "+endTimestamp;
        ArrayList<LocationEx> output = new ArrayList<>();
        // try-with-resources closes the cursor even when a getter throws partway through a row.
        try (Cursor cursor = readableDatabase.rawQuery(selectQuery, null)) {

            // A new cursor sits before the first row, so the first moveToNext lands on row one and
            // an empty result skips the loop entirely.
            while (cursor.moveToNext()) {
                LocationEx loc = new LocationEx("db");

                // Column indices are enum ordinals, not name lookups: COL_LATITUDE has ordinal 6,
                // so getDouble reads the seventh column that SELECT * returns.
                loc.rowId = cursor.getInt(TableColumns.LocationColumn.COL_ID.ordinal());
                loc.isMockLocation = cursor.getInt(TableColumns.LocationColumn.COL_TRANSMITTED.ordinal());

                loc.setTime(cursor.getLong(TableColumns.LocationColumn.COL_TIMESTAMP.ordinal()));
                loc.timeZoneId = cursor.getString(TableColumns.LocationColumn.COL_TIMEZONEID.ordinal());
                loc.timeZoneOffset = cursor.getInt(TableColumns.LocationColumn.COL_TIMEZONEOFFSET.ordinal());
                loc.setProvider(cursor.getString(TableColumns.LocationColumn.COL_PROVIDER.ordinal()));
                loc.setLatitude(cursor.getDouble(TableColumns.LocationColumn.COL_LATITUDE.ordinal()));
                loc.setLongitude(cursor.getDouble(TableColumns.LocationColumn.COL_LONGITUDE.ordinal()));

                // The optional fields are set only when the helper returns a non-null value;
                // otherwise the setter is skipped and LocationEx keeps whatever its constructor
                // gave it.
                Float accuracy = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_ACCURACY);
                if (accuracy != null) { loc.setAccuracy(accuracy); }

                Double altitude = CursorHelper.readDouble(cursor, TableColumns.LocationColumn.COL_ALTITUDE);
                if (altitude != null) { loc.setAltitude(altitude); }

                Float bearing = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_BEARING);
                if (bearing != null) { loc.setBearing(bearing); }

                Float speed = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_SPEED);
                if (speed != null) { loc.setSpeed(speed); }

                Float indoorOutdoorWeight = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_INDOOR_OUTDOOR_WEIGHT);
                if (indoorOutdoorWeight != null) {
                    loc.indoorOutdoorWeight = indoorOutdoorWeight;
                }

                output.add(loc);
            }
        }
        return output;
    }

    /**
     * Gets the current rows in the location_tbl table. Based on transmitted flag and timeStamp
     */
    public synchronized ArrayList<LocationEx> getLocations(Integer maxVal, Boolean transmitted, Long timeStamp) {

        synchronized (this) {
            SQLiteDatabase readableDatabase = dbHelper.getReadableDatabase();

            try {
                // Every argument is optional. With maxVal 50, transmitted false and timeStamp 1000
                // the text becomes "SELECT * FROM location_tbl WHERE transmitted = 0 AND timeStamp
                // >= 1000 ORDER BY id ASC LIMIT 50"; with all three null it selects every row
                // ordered by id.
                StringBuilder SELECT_QUERY = new StringBuilder("SELECT * FROM ").append("location_tbl");

                //Transmitted Flag
                if (transmitted != null) {
                    SELECT_QUERY.append(" WHERE transmitted = ").append(transmitted ? 1 : 0);
                }
                // The keyword depends on whether the transmitted clause was written: " AND" joins
                // onto it, " WHERE" opens the filter when transmitted is null, and a null
                // timeStamp adds nothing.
                SELECT_QUERY.append((timeStamp != null) ? (transmitted != null ? " AND" : " WHERE") + " timeStamp >= " + timeStamp : "");
                // Sorting by id makes LIMIT keep the lowest ids, and the list comes back
                // ascending, so the first and last rowId bound an inclusive range that
                // markTransmitted can take. The trailing space separates ASC from LIMIT.
                SELECT_QUERY.append(" ORDER BY id ASC ");

                //Max(Limit)
                if (maxVal != null) {
                    // In SQLite, LIMIT 0 returns no rows, giving an empty list, and a negative
                    // limit means no upper bound.
                    SELECT_QUERY.append("LIMIT ").append(maxVal);
                }

                //Results
                ArrayList<LocationEx> output = new ArrayList<>();
                try (Cursor cursor = readableDatabase.rawQuery(SELECT_QUERY.toString(), null)) {

                    //Go over rows and add them to List
                    if (cursor.moveToFirst()) {
                        // moveToFirst has already placed the cursor on row one, so the do-while
                        // reads it before moveToNext advances.
                        do {
                            LocationEx loc = new LocationEx("db");

                            loc.rowId = cursor.getInt(TableColumns.LocationColumn.COL_ID.ordinal());
                            loc.isMockLocation = cursor.getInt(TableColumns.LocationColumn.COL_TRANSMITTED.ordinal());

                            loc.setTime(cursor.getLong(TableColumns.LocationColumn.COL_TIMESTAMP.ordinal()));
                            loc.timeZoneId = cursor.getString(TableColumns.LocationColumn.COL_TIMEZONEID.ordinal());
                            loc.timeZoneOffset = cursor.getInt(TableColumns.LocationColumn.COL_TIMEZONEOFFSET.ordinal());
                            loc.setProvider(cursor.getString(TableColumns.LocationColumn.COL_PROVIDER.ordinal()));
                            loc.setLatitude(cursor.getDouble(TableColumns.LocationColumn.COL_LATITUDE.ordinal()));
                            loc.setLongitude(cursor.getDouble(TableColumns.LocationColumn.COL_LONGITUDE.ordinal()));

                            Float accuracy = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_ACCURACY);
                            if (accuracy != null) {
                                loc.setAccuracy(accuracy);
                            }

                            Double altitude = CursorHelper.readDouble(cursor, TableColumns.LocationColumn.COL_ALTITUDE);
                            if (altitude != null) {
                                loc.setAltitude(altitude);
                            }

                            Float bearing = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_BEARING);
                            if (bearing != null) {
                                loc.setBearing(bearing);
                            }

                            Float speed = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_SPEED);
                            if (speed != null) {
                                loc.setSpeed(speed);
                            }

                            Float indoorOutdoorWeight = CursorHelper.readFloat(cursor, TableColumns.LocationColumn.COL_INDOOR_OUTDOOR_WEIGHT);
                            if (indoorOutdoorWeight != null) {
                                loc.indoorOutdoorWeight = indoorOutdoorWeight;
                            }

                            output.add(loc);

                        } while (cursor.moveToNext());
                    }

                }
                return output;
            } catch (SQLiteException e) {
                // On a SQLiteException the caller gets null rather than an empty list, so null
                // means the query failed and an empty list means nothing matched.
                logger.e("e", "SQLiteException", e);
                return null;
            }
        }
    }


    /**
     * Marks the given id range in the location_tbl table as transmitted=1
     */
    public synchronized int markTransmitted(long start, long end) {

        synchronized (this) {
            // A reversed range (end below start) returns 0 without opening the database.
            if (end >= start) {
                try {
                    SQLiteDatabase writableDatabase = dbHelper.getWritableDatabase();

                    ContentValues cv = new ContentValues(1);
                    cv.put("transmitted", 1);
                    // The bounds go in as bound arguments and both are inclusive: start 5 and end
                    // 9 cover ids 5 through 9, and update returns how many rows matched, fewer
                    // than five when ids are missing.
                    int updated = writableDatabase.update("location_tbl", cv,
                            "id >= ? AND id <= ?",
                            new String[]{Long.toString(start), Long.toString(end)});

                    logger.v("e", "LocationLog Entries Marked (" + start + " - " + end + "): " + updated);
                    return updated;
                } catch (SQLiteException e) {
                    logger.e("e", "SQLiteException", e);
                    // A failed update also returns 0, the same value as a range that matched no
                    // rows.
                    return 0;
                }
            }
            return 0;
        }
    }
}
