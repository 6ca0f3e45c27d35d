/*
 * Sends each reported SDK error to both the logger and analytics.
 */
package com.pelmelix.sdk.utility;

import java.util.Map;

/**
 * Logs an SDK error and records it as an analytics event (with the exception as a non-fatal).
 */
public class ErrorReporter {
    private static ErrorReporter instance;
    private final M2SdkLogger logger = M2SdkLogger.getLogger();

    public static synchronized ErrorReporter getInstance() {
        if (instance == null) {
            instance = new ErrorReporter();
        }
        return instance;
    }

    public void report(ErrorType type, Map<String, Object> data, Exception e) {
        // A null exception logs an empty message. The error type's name labels both the log line
        // and the analytics event.
        logger.w("ErrorReporter", type.name(), e != null ? e.getMessage() : "");
        AnalyticsSettings.getInstance().recordEvent(type.name(), data, e);
    }
}
