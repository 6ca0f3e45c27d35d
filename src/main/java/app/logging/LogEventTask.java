package app.logging;

import deferred.Deferred;

import deferred.Holder;

import model.Payload;

/**
 * Queued write of one event. On execute, the captured fields go to the holder's LogSink; a holder
 * with any other type makes the cast throw.
 */
public final class LogEventTask implements Deferred.Task {
    public final String sessionId;
    public final String message;
    public final long timestamp;
    public final Payload payload;

    public LogEventTask(String sessionId, String message, long timestamp, Payload payload) {
        this.sessionId = sessionId;
        this.message = message;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public final void execute(Holder holder) {
        String sessionId = this.sessionId;
        String message = this.message;
        long timestamp = this.timestamp;
        Payload payload = this.payload;
        ((LogSink) holder.get()).writeEvent(sessionId, message, timestamp, payload);
    }
}
