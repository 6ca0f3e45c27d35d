/*
 * Forwards logging to a LogSink that becomes available later. The constructor casts the Deferred
 * provider to DeferredValue and registers a LoggerListener on it. Session changes and event writes
 * are queued on the provider as tasks rather than run at once. Reads go to the delegate reference
 * and, while it is null, return NO_OP_LOGGER or false.
 */
package app.logging;

import android.util.Log;

import sessions.SessionTask;

import java.util.concurrent.atomic.AtomicReference;

import store.DeferredValue;

import deferred.Deferred;

import listeners.LoggerListener;

import model.Payload;

public final class DeferredLogger implements LogSink {
    public static final Logger NO_OP_LOGGER = new NullLogger();
    public final Deferred<LogSink> provider;
    public final AtomicReference<LogSink> delegate = new AtomicReference<>(null);

    /** Logger returned while no delegate is available. */
    public static final class NullLogger implements Logger {
        /**
         * Private, so NullLogger can only be created inside DeferredLogger, which makes the shared
         * NO_OP_LOGGER.
         */
        private NullLogger() {
        }
    }

    /**
     * The provider must be a DeferredValue, because every write casts it.
     */
    public DeferredLogger(Deferred<LogSink> deferred) {
        this.provider = deferred;
        ((DeferredValue) deferred).submit(new LoggerListener(this));
    }

    @Override
    public final void setSession(String sessionId) {
        ((DeferredValue) this.provider).submit(new SessionTask(sessionId, 1));
    }

    @Override
    public final void writeEvent(String sessionId, String type, long timestamp, Payload payload) {
        Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE);
        ((DeferredValue) this.provider).submit(new LogEventTask(sessionId, type, timestamp, payload));
    }

    @Override
    public final Logger getLogger(String tag) {
        LogSink logSink = this.delegate.get();
        // The tag is only used when a delegate is present.
        return logSink == null ? NO_OP_LOGGER : logSink.getLogger(tag);
    }

    @Override
    public final boolean isLoggable(String tag) {
        LogSink logSink = this.delegate.get();
        // False while the delegate is null; otherwise the delegate decides.
        return logSink != null && logSink.isLoggable(tag);
    }
}
