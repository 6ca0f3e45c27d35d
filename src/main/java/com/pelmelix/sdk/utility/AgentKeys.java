/*
 * Holds string keys sharing the sdk_agent_ prefix for clear, reset, creation, key-set, copy and
 * controller outcomes. The fields are public, static and not final, so any code can reassign them
 * at runtime.
 */
package com.pelmelix.sdk.utility;

public class AgentKeys {
    public static String clearHandlerFailedKey = "sdk_agent_clear_handler_failed";
    public static String sdkResetKey = "sdk_agent_sdk_reset";
    public static String sdkResetFailedKey = "sdk_agent_sdk_reset_failed";
    public static String creationFailedKey = "sdk_agent_creation_failed";
    public static String keySetKey = "sdk_agent_key_set";
    public static String copyFailedKey = "sdk_agent_copy_failed";
    public static String controllerFailedKey = "sdk_agent_controller_failed";
    public static String controllerFailed2Key = "sdk_agent_controller_failed2";
    public static String controllerTransmitFailedKey = "sdk_agent_controller_transmit_failed";
}
