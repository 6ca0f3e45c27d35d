/*
 * Turns two broadcast actions into database work: an export request posts an ExportDatabaseTask
 * and an overwrite request posts an OverwriteDatabaseTask. Both go onto the handler from
 * IntentServiceHelper, so the work runs later on that handler's thread rather than inside this
 * call.
 */
package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmelix.sdk.utility.M2SdkLogger;

import java.text.SimpleDateFormat;
import java.util.Locale;

import monitor.service.ExportDatabaseTask;
import monitor.service.IntentServiceHelper;
import monitor.service.OverwriteDatabaseTask;

public class DatabaseActionReceiver {
    private static final M2SdkLogger logger = M2SdkLogger.getLogger();
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss.SSS a", Locale.US);

    public DatabaseActionReceiver(BroadcastReceiver receiver) {
    }

    /**
     * Callers must pass an intent with an action set, since the action is compared with equals.
     */
    public void handleDatabaseIntent(Context context, Intent intent) {
        // Export or overwrite the database on request
        if (intent.getAction().equals("com.pelmelix.sdk.action.EXPORT_DATABASE")) {
            // The application context is handed over because the task runs after this call
            // returns.
            Context applicationContext = context.getApplicationContext();
            IntentServiceHelper.getHandler().post(new ExportDatabaseTask(applicationContext));
        }

        if (intent.getAction().equals("com.pelmelix.sdk.action.OVERWRITE_DATABASE")) {
            Context applicationContext = context.getApplicationContext();
            IntentServiceHelper.getHandler().post(new OverwriteDatabaseTask(applicationContext));
        }
    }
}
