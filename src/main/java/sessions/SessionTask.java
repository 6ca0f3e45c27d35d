/*
 * execute casts the holder's value to LogSink, so the Deferred this is submitted to must hold a
 * LogSink, or a ClassCastException results.
 */
package sessions;

import app.logging.LogSink;

import deferred.Deferred;
import deferred.Holder;

/**
 * Queued start of a session: sets the session on the LogSink once it is available.
 */
public class SessionTask implements Deferred.Task {
    public final String sessionId;
    public final int kind;

    public SessionTask(String sessionId, int kind) {
        this.sessionId = sessionId;
        this.kind = kind;
    }

    @Override
    public void execute(Holder holder) {
        ((LogSink) holder.get()).setSession(sessionId);
    }
}
