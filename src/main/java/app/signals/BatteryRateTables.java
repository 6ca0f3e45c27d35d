/*
 * Rebuilds each period table by reading all of battery_tbl and summing every row into the bucket
 * of its local day, week or month. It then replaces that table's rows inside one transaction. A
 * rate times minutes gives percent, and minutes times 60000 gives milliseconds. periodStart sets
 * each bucket's key and dateStart, and nextPeriod sets its dateEnd.
 */
package app.signals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fills day_battery_rate_table, week_battery_rate_table and month_battery_rate_table from the
 * SDK's battery_tbl: per period, the percent drained and charged and the time each took.
 * A battery_tbl row holds a rate in percent per minute (drain negative) and, in time_in_seconds,
 * the minutes it was measured over, as BatteryLevelReceiver writes them.
 */
public class BatteryRateTables {
	public static final String[] TABLES = {"day_battery_rate_table", "week_battery_rate_table", "month_battery_rate_table"};

	/**
	 * Rebuilds the three tables from every battery_tbl row.
	 */
	public static void update(SQLiteDatabase signalDb, SQLiteDatabase sdkDb) {
		for (int period = 0; period < TABLES.length; period++) {
			// period start -> drained %, drain ms, charged %, charge ms
			TreeMap<Long, double[]> totals = new TreeMap<>();
			// The query runs again for each period, so every pass sees the whole table. An empty
			// battery_tbl leaves totals empty and only clears the target table.
			try (Cursor cursor = sdkDb.rawQuery("SELECT date_time, charge_reading, drain_reading, time_in_seconds FROM battery_tbl", null)) {
				while (cursor.moveToNext()) {
					double[] total = totals.computeIfAbsent(periodStart(period, cursor.getLong(0)), k -> new double[4]);
					double minutes = cursor.getDouble(3);
					// Example: a drain_reading of -0.5 %/min over 30 minutes adds 15 to drained
					// percent and 1,800,000 ms to drain time. A charge_reading of 0.2 over 10
					// minutes adds 2 percent and 600,000 ms.
					total[0] += Math.abs(cursor.getDouble(2)) * minutes;
					total[1] += cursor.getDouble(2) < 0 ? minutes * 60000 : 0;
					total[2] += cursor.getDouble(1) * minutes;
					total[3] += cursor.getDouble(1) > 0 ? minutes * 60000 : 0;
				}
			}
			signalDb.beginTransaction();
			try {
				// The delete runs inside the transaction, so if an insert throws, the old rows are
				// kept instead of leaving an empty table.
				signalDb.delete(TABLES[period], null, null);
				for (Map.Entry<Long, double[]> row : totals.entrySet()) {
					ContentValues values = new ContentValues();
					values.put("dateStart", row.getKey());
					values.put("dateEnd", nextPeriod(period, row.getKey()));
					// Sums are stored rounded to whole percent and whole milliseconds.
					values.put("batteryDrainLevel", Math.round(row.getValue()[0]));
					values.put("batteryDrainTime", Math.round(row.getValue()[1]));
					values.put("batteryChargeLevel", Math.round(row.getValue()[2]));
					values.put("batteryChargeTime", Math.round(row.getValue()[3]));
					signalDb.insert(TABLES[period], null, values);
				}
				signalDb.setTransactionSuccessful();
			} finally {
				signalDb.endTransaction();
			}
		}
	}

	/** Local midnight starting the day (0), the week from Sunday (1) or the month (2) of millis. */
	public static long periodStart(int period, long millis) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(millis);
		// With Sunday as the first day of the week, setting DAY_OF_WEEK to Sunday moves back to
		// the Sunday that starts the week. A Wednesday gives the Sunday before it.
		calendar.setFirstDayOfWeek(Calendar.SUNDAY);
		if (period == 1)
			calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		else if (period == 2)
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	public static long nextPeriod(int period, long start) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(start);
		// Adding one calendar unit, not a fixed number of milliseconds, keeps the end at local
		// midnight across different month lengths.
		calendar.add(period == 0 ? Calendar.DAY_OF_YEAR : period == 1 ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, 1);
		return calendar.getTimeInMillis();
	}
}
