/*
 * String keys prefixed sdk_loc_ for location submission outcomes: disabled, bad URL, bad response,
 * submit error or failure.
 */
package com.pelmelix.sdk.utility;

public class LocationKeys {

    public static String submissionDisabledKey = "sdk_loc_submission_disabled";
    public static String badUrlKey = "sdk_loc_bad_url";
    public static String badResponseKey = "sdk_loc_bad_response";
    public static String submitErrorKey = "sdk_loc_submit_error";
    public static String submitFailedKey = "sdk_loc_submit_failed";

}
