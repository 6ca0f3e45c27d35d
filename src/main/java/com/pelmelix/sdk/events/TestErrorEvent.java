/*
 * Extends the base test event with an error code, a message, and the loop count and step at which
 * the test stopped.
 */
package com.pelmelix.sdk.events;

/**
 * A network diagnostic test that failed or could not start. Codes: 0 location null, 1 a test is
 * already running, 2 the test failed while running.
 */
public class TestErrorEvent extends TestBaseEvent {
    public final int errorCode;
    public final String message;
    public final int loopCount;
    public final int step;

    public TestErrorEvent(long testId, long time, int testType, int errorCode, String message,
                          int loopCount, int step, int trigger) {
        super(testId, time, testType, trigger);
        this.errorCode = errorCode;
        // NetworkDiagnosticRunner sends loopCount 0 and step -1 together with code 2.
        this.message = message;
        this.loopCount = loopCount;
        this.step = step;
    }
}
