/*
 * Only keeps a final reference to the controller given at construction; it stores no events
 * itself.
 */
package crashlytics;

/**
 * Takes the events (breadcrumbs) that an EventListener reports, for its controller.
 */
public class EventHandler {
    public final CrashlyticsController controller;

    public EventHandler(CrashlyticsController controller) {
        this.controller = controller;
    }
}
