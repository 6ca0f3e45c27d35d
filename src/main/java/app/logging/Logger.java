package app.logging;

/**
 * A session's logger, handed out by a LogSink.
 */
public interface Logger {
}
