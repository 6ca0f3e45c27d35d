/*
 * Carries one final int; the constructor does not check that it is 0 or 1.
 */
package events;

/**
 * State of the crowd-source tile layer: 0 while it is loading, 1 once tiles are requested.
 */
public class CrowdSourceStateEvent {
    public final int state;

    public CrowdSourceStateEvent(int state) {
        this.state = state;
    }
}
