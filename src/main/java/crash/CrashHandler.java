/*
 * Chains uncaught-exception handling: it logs the thread name and stack trace, records Exceptions
 * as an sdk_crash event, then calls the earlier default handler so the usual crash behavior still
 * follows.
 */
package crash;

import com.pelmelix.sdk.utility.AnalyticsSettings;
import com.pelmelix.sdk.utility.M2SdkLogger;
import com.pelmelix.sdk.utility.StackTraceFormatter;

/**
 * Logs an uncaught exception to the SDK log and records it, then hands it on to the handler that
 * was the default before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Read once, when this object is constructed, from whatever default is set at that moment.
     */
    private final Thread.UncaughtExceptionHandler previous = unwrap(Thread.getDefaultUncaughtExceptionHandler());

    /** A CrashHandler installed before is skipped, so restarts chain to the original handler. */
    private static Thread.UncaughtExceptionHandler unwrap(Thread.UncaughtExceptionHandler handler) {
        return handler instanceof CrashHandler ? ((CrashHandler) handler).previous : handler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        M2SdkLogger.getLogger().e("CrashHandler", "Uncaught exception in " + thread.getName(),
                StackTraceFormatter.toStackTraceString(throwable));
        // Errors such as OutOfMemoryError are not Exceptions, so they are logged but not recorded
        // as an event.
        if (throwable instanceof Exception) {
            AnalyticsSettings.getInstance().recordEvent("sdk_crash", null, (Exception) throwable);
        }
        // With no earlier default the method just returns after logging.
        if (previous != null) {
            previous.uncaughtException(thread, throwable);
        }
    }
}
