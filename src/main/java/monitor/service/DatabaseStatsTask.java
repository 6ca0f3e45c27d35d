/*
 * Builds one line of the form size=<bytes>, <table>=<rows> for every TableName value and logs it
 * at info level.
 */
package monitor.service;

import android.content.Context;
import android.database.DatabaseUtils;

import app.export.DatabaseHelper;
import app.export.TableColumns;

/**
 * Logs the SDK database's size and the row count of each exportable table.
 */
public class DatabaseStatsTask implements Runnable {
    private final Context context;

    public DatabaseStatsTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        DatabaseHelper helper = DatabaseHelper.getInstance(context);
        // The size is read before the lock is taken, so it can be a moment older than the row
        // counts.
        StringBuilder stats = new StringBuilder("size=" + helper.getDatabaseSize());
        // Locks on the helper while counting, so code that synchronizes on the same helper cannot
        // write between the per-table counts.
        synchronized (helper) {
            for (TableColumns.TableName table : TableColumns.TableName.values()) {
                stats.append(", ").append(table.tableName).append('=')
                        .append(DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), table.tableName));
            }
        }
        IntentServiceHelper.logger.i("DatabaseStats", "Database Stats", stats.toString());
    }
}
