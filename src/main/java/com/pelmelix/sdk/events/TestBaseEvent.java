/*
 * Base event holding a test's row id, time, type and trigger. TestErrorEvent extends it.
 */
package com.pelmelix.sdk.events;

/**
 * A network diagnostic test event, posted on the default EventBus.
 */
public class TestBaseEvent {
    public final long testId;
    public final long time;
    public final int testType;
    public final int trigger;

    public TestBaseEvent(long testId, long time, int testType, int trigger) {
        this.testId = testId;
        this.time = time;
        this.testType = testType;
        this.trigger = trigger;
    }
}
