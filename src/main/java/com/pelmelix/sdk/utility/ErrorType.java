/*
 * Each constant's name becomes the log message and the analytics event name.
 */
package com.pelmelix.sdk.utility;

/**
 * Kinds of SDK errors that ErrorReporter records.
 */
public enum ErrorType {
    DATA_SUBMISSION_DISABLED,
    INVALID_URL,
    BAD_RESPONSE,
    SUBMISSION_FAILED
}
