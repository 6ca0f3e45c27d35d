/*
 * Holds the collaborators for crash reporting and runs the report check. checkAndSendReports
 * creates the init marker file and registers an event handler. It fails early when settings
 * disable report collection, otherwise it prepares the report state if needed and passes the
 * settings task to the state's report processing. On every exit from its try block a
 * background-worker task deletes the marker, so the method must run on that worker's thread. state
 * and initMarker are mutable fields that must be set before the check runs.
 */
package crashlytics;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.internal.common.CrashlyticsFileMarker;

import config.Settings;

import events.EventListener;

import app.logging.LogSink;

import logwriter.LogWriter;

import settings.SettingsController;
import settings.SettingsRequest;

import updates.SettingsUpdater;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class CrashlyticsController {
    public final Context context;
    public final LogSink logSink;
    public final LogWriter logWriter;
    public final EventListener eventListener;
    public final DataCollector dataCollector;
    public final ExecutorService executorService;
    public final BackgroundWorker backgroundWorker;
    public final SettingsProvider settingsProvider;
    /**
     * Wall-clock milliseconds captured when the controller is constructed.
     */
    public final long startTime = System.currentTimeMillis();
    public CrashReportState state;
    public CrashlyticsFileMarker initMarker;
    public CrashlyticsFileMarker crashMarker;

    public CrashlyticsController(FirebaseApp app, SettingsProvider settingsProvider, LogSink logSink, DataCollector dataCollector, EventListener eventListener, LogWriter logWriter, ExecutorService executorService) {
        this.dataCollector = dataCollector;
        this.context = app.getApplicationContext();
        this.settingsProvider = settingsProvider;
        this.logSink = logSink;
        this.eventListener = eventListener;
        this.logWriter = logWriter;
        this.executorService = executorService;
        // Wraps the same executor that is stored above, so worker tasks and executorService share
        // threads.
        this.backgroundWorker = new BackgroundWorker(executorService);
    }

    // Runs with the init marker file in place; the marker is always removed afterwards.
    public static Task checkAndSendReports(final CrashlyticsController crashlyticsController, SettingsRequest settingsRequest) {
        Task task;
        // This method is meant to run on the background worker's thread, the same worker
        // removeInitMarker submits to.
        crashlyticsController.backgroundWorker.checkRunningOnThread();
        CrashlyticsFileMarker marker = crashlyticsController.initMarker;
        // A null marker throws here, before the try, so no removal is scheduled; no marker file
        // was created either.
        Objects.requireNonNull(marker);
        marker.create();
        Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE);
        try {
            crashlyticsController.eventListener.register(new EventHandler(crashlyticsController));
            // A request that is not a SettingsController throws ClassCastException, which the
            // catch below turns into a failed Task.
            SettingsController settingsController = (SettingsController) settingsRequest;
            if (!settingsController.getSettings().getFeatureFlags().collectReports) {
                Log.isLoggable("FirebaseCrashlytics", Log.DEBUG);
                // Returning from inside the try still runs the finally block, so the marker is
                // removed on this path too.
                return Tasks.forException(new RuntimeException("Collection of crash reports disabled in Crashlytics settings."));
            }
            CrashReportState currentState = crashlyticsController.state;
            currentState.backgroundWorker.checkRunningOnThread();
            if (!currentState.isPrepared()) {
                // Any exception from prepare is swallowed, so processReports still runs even when
                // preparation threw.
                try {
                    Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE);
                    currentState.prepare(true, settingsController);
                    Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE);
                } catch (Exception unused) {
                }
            }
            return crashlyticsController.state.processReports(settingsController.settingsSource.get().getTask());
        } catch (Exception e) {
            // Failures become a failed Task instead of propagating to the caller.
            task = Tasks.forException(e);
        } finally {
            // Runs on every exit from the try, both early returns included, so the marker is
            // always scheduled for deletion once it has been created.
            crashlyticsController.removeInitMarker();
        }
        return task;
    }

    // Deletes the init marker file on the background worker.
    public void removeInitMarker() {
        // The Future is ignored; the callable yields TRUE or FALSE from remove(), and FALSE if
        // remove() throws.
        this.backgroundWorker.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                try {
                    return Boolean.valueOf(CrashlyticsController.this.initMarker.remove());
                } catch (Exception unused) {
                }
                return Boolean.FALSE;
            }
        });
    }

    /**
     * Keeps only the Settings it was constructed with.
     */
    public static final class SettingsListener implements SettingsUpdater.Listener {
        public final Settings settings;

        public SettingsListener(Settings settings) {
            this.settings = settings;
        }
    }
}
