/*
 * One callback carrying the selected Area; implementations may be lambdas.
 */
package listeners;

import app.signals.model.Area;

/**
 * Told when a custom area is selected.
 */
public interface ItemSelectedListener {
    void onItemSelected(Area area);
}
