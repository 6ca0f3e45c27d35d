/*
 * String keys prefixed sdk_er_ for error report outcomes: reporting or submission disabled, bad
 * URL, and submit error, exception or failure.
 */
package com.pelmelix.sdk.utility;

public class ErrorReportKeys {

    public static String reportingDisabledKey = "sdk_er_reporting_disabled";
    public static String submissionDisabledKey = "sdk_er_submission_disabled";
    public static String badUrlKey = "sdk_er_bad_url";
    public static String submitErrorKey = "sdk_er_submit_error";
    public static String submitExceptionKey = "sdk_er_submit_exception";
    public static String submitFailedKey = "sdk_er_submit_failed";

}
