/*
 * The copy runs under the DatabaseHelper class lock: the current helper is closed and cleared,
 * then the external file is copied byte for byte over the database file. When the source file is
 * missing, nothing is touched.
 */
package monitor.service;

import android.content.Context;

import app.export.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Replaces the SDK database with M2AppMonitorDB.sqlite from the app's external files directory.
 */
public class OverwriteDatabaseTask implements Runnable {
    private final Context context;

    public OverwriteDatabaseTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        File source = new File(context.getExternalFilesDir(null), "M2AppMonitorDB.sqlite");
        if (!source.exists()) {
            IntentServiceHelper.logger.w("OverwriteDatabaseTask", "No database to copy at " + source);
            return;
        }
        // The open helper is dropped first, so the next access opens the new file.
        synchronized (DatabaseHelper.class) {
            DatabaseHelper.getInstance(context).close();
            DatabaseHelper.clearInstance();
            // FileOutputStream truncates the target before writing, and both streams close on
            // leaving the block, even on error.
            try (InputStream in = new FileInputStream(source);
                 OutputStream out = new FileOutputStream(context.getDatabasePath(DatabaseHelper.DATABASE_NAME))) {
                // Copies in 1,024-byte chunks: a 2,500-byte file is written as 1,024, 1,024 and
                // 452 bytes, and read returning -1 ends the loop.
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
                IntentServiceHelper.logger.v("OverwriteDatabaseTask", "Overwrote Database From: " + source);
            } catch (IOException e) {
                IntentServiceHelper.logger.e("OverwriteDatabaseTask", "Overwrite Database", e);
            }
        }
    }
}
