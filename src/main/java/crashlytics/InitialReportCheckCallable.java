/*
 * Decides whether crash data is waiting. A present marker file counts, and it is deleted on the
 * way, so the next call answers from session data alone. Otherwise the answer is TRUE only for a
 * non-null session id that has stored session data.
 */
package crashlytics;

import android.util.Log;

import java.util.concurrent.Callable;

public class InitialReportCheckCallable implements Callable {
    public final CrashlyticsController controller;

    public InitialReportCheckCallable(CrashlyticsController crashlyticsController) {
        this.controller = crashlyticsController;
    }

    @Override
    public Object call() throws Exception {
        CrashReportState state = this.controller.state;
        if (state.markerFile.isPresent()) {
            Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE);
            state.markerFile.remove();
            return Boolean.TRUE;
        }
        String sessionId = state.getSessionId();
        if (sessionId != null && state.sessionStore.hasSessionData(sessionId)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }
}
