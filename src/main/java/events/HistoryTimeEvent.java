/*
 * Immutable; the constructor stores the period code as given, without a range check.
 */
package events;

/**
 * Asks the history screen to show a period: 1 weeks, 2 months, 3 all.
 */
public class HistoryTimeEvent {
    public final int period;

    public HistoryTimeEvent(int period) {
        this.period = period;
    }
}
