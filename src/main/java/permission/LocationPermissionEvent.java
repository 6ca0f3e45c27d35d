/*
 * Immutable: the code is fixed at construction, and no range check is made.
 */
package permission;

/**
 * The outcome of a location permission request: 0 foreground only, 1 foreground and background.
 */
public class LocationPermissionEvent {
    public final int result;

    public LocationPermissionEvent(int result) {
        this.result = result;
    }
}
