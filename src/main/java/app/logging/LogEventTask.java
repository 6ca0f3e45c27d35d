/*
 * Holds one event's arguments as a queued task. When executed, it casts the holder's value to
 * LogSink and replays writeEvent with the same four fields.
 */
package app.logging;

import deferred.Deferred;

import deferred.Holder;

import model.Payload;

public final class LogEventTask implements Deferred.Task {
    public final String sessionId;
    public final String type;
    public final long timestamp;
    public final Payload payload;

    public LogEventTask(String sessionId, String type, long timestamp, Payload payload) {
        this.sessionId = sessionId;
        this.type = type;
        this.timestamp = timestamp;
        this.payload = payload;
    }

    @Override
    public final void execute(Holder holder) {
        ((LogSink) holder.get()).writeEvent(this.sessionId, this.type, this.timestamp, this.payload);
    }
}
