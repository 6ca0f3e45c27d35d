/*
 * An event object carrying a string-keyed map of registered-cell data.
 */
package com.pelmelix.sdk.events;

import java.util.HashMap;

/**
 * EventBus event: more than one registered cell was reported; the map holds the cells' dumps.
 */
public class MultipleRegisteredCellInfoEvent {
    public final HashMap<String, Object> map;

    public MultipleRegisteredCellInfoEvent(HashMap<String, Object> map) {
        this.map = map;
    }
}
