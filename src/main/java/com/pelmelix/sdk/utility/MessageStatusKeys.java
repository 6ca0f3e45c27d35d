/*
 * String keys prefixed sdk_ms_ for message status submission outcomes: disabled, bad URL, bad
 * response, submit error or failure.
 */
package com.pelmelix.sdk.utility;

public class MessageStatusKeys {

    public static String submissionDisabledKey = "sdk_ms_submission_disabled";
    public static String badUrlKey = "sdk_ms_bad_url";
    public static String badResponseKey = "sdk_ms_bad_response";
    public static String submitErrorKey = "sdk_ms_submit_error";
    public static String submitFailedKey = "sdk_ms_submit_failed";

}
