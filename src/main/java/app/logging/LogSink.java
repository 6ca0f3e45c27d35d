package app.logging;

import model.Payload;

/**
 * Destination for session-scoped log events. DeferredLogger queues writes as tasks but answers
 * getLogger and isLoggable from a delegate that may be absent.
 */
public interface LogSink {

    /**
     * Sets the current session.
     *
     * @param sessionId the ID of the session.
     */
    void setSession(String sessionId);

    /**
     * Writes an event for a session.
     *
     * @param sessionId the ID of the session.
     * @param type the type of the event.
     * @param timestamp the timestamp of the event.
     * @param payload the payload of the event.
     */
    void writeEvent(String sessionId, String type, long timestamp, Payload payload);

    /**
     * Returns a logger for the given tag.
     *
     * @param tag the tag for the logger.
     * @return a logger.
     */
    Logger getLogger(String tag);

    /**
     * Returns whether events for the given tag can be logged.
     *
     * @param tag the tag to query.
     * @return true if events can be logged.
     */
    boolean isLoggable(String tag);
}
