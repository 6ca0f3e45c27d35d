/*
 * Describes a requested network diagnostic test: what it runs and how much data it may move. The
 * constructor chosen fixes the trigger for good. testType and maxDataSize are public and can still
 * change afterwards.
 */
package com.pelmelix.sdk.vo;

/**
 * What a network diagnostic test runs and how much data it may move. The automatic test is a full
 * test; a test built with a type is a manual one.
 */
public class NetworkDiagnosticTestConfig {
    public static final int TYPE_FULL = 0;
    public static final int TYPE_LATENCY = 1;
    public static final int TYPE_DOWNLOAD = 2;
    public static final int TYPE_UPLOAD = 3;

    public static final int TRIGGER_AUTOMATIC = 0;
    public static final int TRIGGER_MANUAL = 1;

    public int testType;
    public long maxDataSize;
    private final int trigger;

    /**
     * The one-argument form always means an automatic full test.
     */
    public NetworkDiagnosticTestConfig(long maxDataSize) {
        this.testType = TYPE_FULL;
        this.maxDataSize = maxDataSize;
        this.trigger = TRIGGER_AUTOMATIC;
    }

    /**
     * testType is not checked, and even TYPE_FULL made here counts as manual.
     */
    public NetworkDiagnosticTestConfig(int testType, long maxDataSize) {
        this.testType = testType;
        this.maxDataSize = maxDataSize;
        this.trigger = TRIGGER_MANUAL;
    }

    public int getTrigger() {
        return trigger;
    }
}
