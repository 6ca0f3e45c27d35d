/*
 * Bundles the worker, marker and session store that the controller uses, and keeps the current
 * session id. prepare creates a random id each time, which isPrepared and getSessionId then
 * report. processReports waits for the settings task and completes on the worker's executor with
 * no further work.
 */
package crashlytics;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.crashlytics.internal.common.CrashlyticsFileMarker;

import java.util.UUID;

import settings.SettingsController;

/**
 * The crash-report state that CrashlyticsController works through: its background worker, the
 * marker a crashed run leaves, the stored sessions and the current one. Reports go to no server
 * here: processing completes once the settings have come.
 */
public class CrashReportState {
    public final BackgroundWorker backgroundWorker;
    public final CrashlyticsFileMarker markerFile;
    public final SessionStore sessionStore;
    private String sessionId;

    public CrashReportState(BackgroundWorker backgroundWorker, CrashlyticsFileMarker markerFile, SessionStore sessionStore) {
        this.backgroundWorker = backgroundWorker;
        this.markerFile = markerFile;
        this.sessionStore = sessionStore;
    }

    public boolean isPrepared() {
        return sessionId != null;
    }

    /** Opens a new session. */
    public void prepare(boolean newSession, SettingsController settingsController) {
        // Both arguments are ignored; every call replaces any earlier id with a fresh random UUID
        // string.
        sessionId = UUID.randomUUID().toString();
    }

    public String getSessionId() {
        return sessionId;
    }

    public Task<Void> processReports(Task<?> settingsTask) {
        // If settingsTask fails, onSuccessTask passes that failure to the returned task; on
        // success the lambda runs on the worker's executor and returns an already completed task
        // with a null result.
        return settingsTask.onSuccessTask(backgroundWorker.executorService, settings -> Tasks.forResult(null));
    }
}
