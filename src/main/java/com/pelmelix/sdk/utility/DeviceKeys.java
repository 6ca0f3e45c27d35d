/*
 * String keys for device submission outcomes under the sdk_dev_ prefix, plus four keys without
 * that prefix for a null or invalid message or model API key. All of them are public, static and
 * reassignable.
 */
package com.pelmelix.sdk.utility;

public class DeviceKeys {

    public static String submissionDisabledKey = "sdk_dev_submission_disabled";
    public static String badSdkKey = "sdk_dev_bad_sdk";
    public static String badIdKey = "sdk_dev_bad_id";
    public static String badCompanyIdKey = "sdk_dev_bad_company_id";
    public static String alreadySyncedKey = "sdk_dev_already_synced";
    public static String submitErrorKey = "sdk_dev_submit_error";
    public static String submitFailedKey = "sdk_dev_submit_failed";
    public static String successKey = "sdk_dev_success";

    public static String messageApiKeyNullKey = "message_api_key_null";
    public static String messageApiKeyInvalidKey = "message_api_key_invalid";
    public static String modelApiKeyNullKey = "model_api_key_null";
    public static String modelApiKeyInvalidKey = "model_api_key_invalid";

}
