/*
 * Only onAreaAdded is required; removal, update and refresh default to doing nothing, so
 * implementers override just what they need.
 */
package listeners;

import app.signals.model.Area;

/** Hears JalleNexManager's custom areas being added, removed or changed. */
public interface AreaListListener {
    void onAreaAdded(Area area);

    default void onAreaRemoved(Area area) {
    }

    default void onAreaUpdated(Area area) {
    }

    default void onRefresh() {
    }
}
