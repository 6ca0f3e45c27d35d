/*
 * Bridges a deferred sink to a DeferredLogger by setting the logger's delegate when execute runs.
 */
package listeners;

import app.logging.DeferredLogger;
import app.logging.LogSink;

import deferred.Deferred;
import deferred.Holder;

/**
 * Makes the LogSink, once available, the delegate that a DeferredLogger answers queries from.
 */
public class LoggerListener implements Deferred.Task {
    public final DeferredLogger logger;

    public LoggerListener(DeferredLogger logger) {
        this.logger = logger;
    }

    @Override
    public void execute(Holder holder) {
        // The raw Holder forces a cast; a value that is not a LogSink throws ClassCastException
        // here.
        logger.delegate.set((LogSink) holder.get());
    }
}
