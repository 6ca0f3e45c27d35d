package listeners;

import app.signals.model.Area;

/** Hears JalleNexManager's custom areas: a newly saved area. */
public interface AreaListListener {
    void onAreaAdded(Area area);
}
