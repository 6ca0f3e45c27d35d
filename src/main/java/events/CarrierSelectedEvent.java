/*
 * Immutable: the index is final and set only by the constructor.
 */
package events;

/**
 * Posted when the crowd-source carrier selection is set; index into the carrier list.
 */
public class CarrierSelectedEvent {
    public final int index;

    public CarrierSelectedEvent(int index) {
        this.index = index;
    }
}
