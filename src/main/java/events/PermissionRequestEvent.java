/*
 * Keeps the varargs array itself, not a copy; calling with no names gives an empty array.
 */
package events;

/**
 * Asks the home screen to request the named permissions.
 */
public class PermissionRequestEvent {
    public final String[] permissions;

    public PermissionRequestEvent(String... permissions) {
        this.permissions = permissions;
    }
}
