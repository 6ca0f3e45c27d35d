/*
 * String keys prefixed sdk_ver_ for API key verification outcomes: a missing or rechecked key,
 * failed verification, creation or transmit.
 */
package com.pelmelix.sdk.utility;

public class VerificationKeys {

    public static String missingApiKeyKey = "sdk_ver_missing_api_key";
    public static String recheckApiKeyKey = "sdk_ver_recheck_api_key";
    public static String apiVerifyFailedKey = "sdk_ver_api_verify_failed";
    public static String creationFailedKey = "sdk_ver_creation_failed";
    public static String transmitFailedKey = "sdk_ver_transmit_failed";

}
