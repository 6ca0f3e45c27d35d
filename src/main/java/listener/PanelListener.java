/*
 * Callers report toggles with open and moved flags, and visibility changes separately.
 */
package listener;

/**
 * Told when the map's panels open, close or move.
 */
public interface PanelListener {
    void onPanelToggle(boolean open, boolean moved);

    void onPanelVisibilityChanged(boolean open);
}
