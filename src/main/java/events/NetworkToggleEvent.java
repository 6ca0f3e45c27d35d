/*
 * Immutable pair of an action code and a checked state, both set once; the action value is not
 * validated.
 */
package events;

/**
 * A map control was used: 1 my signals, 2 crowd source, 3 signal sheet, 4 my location, 5 carrier list.
 */
public class NetworkToggleEvent {
    public final int action;
    public final boolean checked;

    public NetworkToggleEvent(int action, boolean checked) {
        this.action = action;
        this.checked = checked;
    }
}
