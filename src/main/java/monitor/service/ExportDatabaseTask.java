/*
 * Backs up the database through SdkController and logs the returned path at verbose level.
 */
package monitor.service;

import android.content.Context;

import app.context.SdkController;

/**
 * Copies the SDK database to the app's external files directory.
 */
public class ExportDatabaseTask implements Runnable {
    private final Context context;

    public ExportDatabaseTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            // getExternalFilesDir returns null when shared storage is not available, which makes
            // getPath throw; the catch below turns any such failure into an error log line.
            String path = SdkController.getInstance(context).backupDatabase(context.getExternalFilesDir(null).getPath());
            IntentServiceHelper.logger.v("ExportDatabaseTask", "Database Exported to " + path);
        } catch (Exception e) {
            IntentServiceHelper.logger.e("ExportDatabaseTask", "Export Database", e);
        }
    }
}
