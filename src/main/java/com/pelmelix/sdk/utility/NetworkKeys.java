/*
 * String keys prefixed sdk_net_ for network submission outcomes, with a null-message case
 * alongside disabled, bad URL, bad response, submit error and failure.
 */
package com.pelmelix.sdk.utility;

public class NetworkKeys {

    public static String submissionDisabledKey = "sdk_net_submission_disabled";
    public static String badUrlKey = "sdk_net_bad_url";
    public static String badResponseKey = "sdk_net_bad_response";
    public static String submitErrorKey = "sdk_net_submit_error";
    public static String messageNullKey = "sdk_net_message_null";
    public static String submitFailedKey = "sdk_net_submit_failed";

}
