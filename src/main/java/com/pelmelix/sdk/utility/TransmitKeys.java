/*
 * String keys prefixed sdk_trans_ for transmit outcomes: creation failure, write and submit errors
 * split by file, location and network, controller, sync and verify errors, and a sent packet. The
 * fields are public, static and reassignable.
 */
package com.pelmelix.sdk.utility;

public class TransmitKeys {

    public static String creationFailedKey = "sdk_trans_creation_failed";
    public static String writeErrorFileKey = "sdk_trans_write_error_file";
    public static String writeErrorLocKey = "sdk_trans_write_error_loc";
    public static String writeErrorNetKey = "sdk_trans_write_error_net";
    public static String submitErrorNetKey = "sdk_trans_submit_error_net";
    public static String submitErrorLocKey = "sdk_trans_submit_error-loc";
    public static String submitErrorKey = "sdk_trans_submit_error";
    public static String controllerFailedKey = "sdk_trans_controller_failed";
    public static String syncErrorKey = "sdk_trans_sync_error";
    public static String verifyErrorKey = "sdk_trans_verify_error";
    public static String packetSentKey = "sdk_trans_packet_sent";

}
