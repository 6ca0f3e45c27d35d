/*
 * Describes one lifecycle transition as an immutable pair of state names. The names are plain
 * strings drawn from the constants here, so compare them with equals rather than ==.
 */
package com.pelmelix.sdk.vo;

/**
 * A change of the SDK's lifecycle state, from one state name to another.
 */
public class M2SdkLifeCycleInfo {
    public static final String STATE_OFF = "OFF";
    public static final String STATE_INITIALIZED = "INITIALIZED";
    public static final String STATE_SETUP = "SETUP";
    public static final String STATE_STARTING = "STARTING";
    public static final String STATE_START_MONITORING = "START_MONITORING";
    public static final String STATE_STOPPED = "STOPPED";

    public final String previousState;
    public final String currentState;

    public M2SdkLifeCycleInfo(String previousState, String currentState) {
        this.previousState = previousState;
        this.currentState = currentState;
    }

    @Override
    public String toString() {
        // Gives e.g. "OFF -> INITIALIZED", printing "null" for a missing state.
        return previousState + " -> " + currentState;
    }
}
