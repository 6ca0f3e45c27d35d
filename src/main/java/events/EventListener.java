/*
 * Implementations are given the handler through register, to pass breadcrumbs on to.
 */
package events;

import crashlytics.EventHandler;

/**
 * A source of events (breadcrumbs) for crash reports; hands them to the registered handler.
 */
public interface EventListener {
    void register(EventHandler handler);
}
