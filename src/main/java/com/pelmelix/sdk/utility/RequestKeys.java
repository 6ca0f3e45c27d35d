/*
 * String keys prefixed sdk_req_ for a null message and for failed controller reporting or resync.
 */
package com.pelmelix.sdk.utility;

public class RequestKeys {

    public static String messageNullKey = "sdk_req_message_null";
    public static String controllerReportingFailedKey = "sdk_req_controller_failed_reporting";
    public static String controllerResyncFailedKey = "sdk_req_controller_failed_resync";

}
