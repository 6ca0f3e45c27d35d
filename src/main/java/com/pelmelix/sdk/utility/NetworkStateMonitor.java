/*
 * Holds one process-wide flag that tells whether a diagnostic test is running. Anyone may read it
 * through the shared instance, but only code in this package can change it.
 */
package com.pelmelix.sdk.utility;

/**
 * Whether a network diagnostic test is running; NetworkDiagnosticRunner sets it.
 */
public class NetworkStateMonitor {
    private static final NetworkStateMonitor instance = new NetworkStateMonitor();

    /**
     * volatile, so a reader on another thread sees the latest write without locking.
     */
    private volatile boolean testRunning = false;

    public static NetworkStateMonitor getInstance() {
        return instance;
    }

    public boolean isTestRunning() {
        return testRunning;
    }

    void setTestRunning(boolean testRunning) {
        this.testRunning = testRunning;
    }
}
