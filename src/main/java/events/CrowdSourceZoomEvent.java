/*
 * Immutable event holding one float zoom level, set in the constructor.
 */
package events;

/**
 * The map's zoom after the camera stopped, for the crowd-source zoom hint.
 */
public class CrowdSourceZoomEvent {
    public final float zoom;

    public CrowdSourceZoomEvent(float zoom) {
        this.zoom = zoom;
    }
}
