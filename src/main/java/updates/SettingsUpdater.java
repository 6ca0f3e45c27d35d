/*
 * Declares only a nested Listener interface with no methods.
 */
package updates;

/**
 * Tells listeners of new crash-report settings.
 */
public interface SettingsUpdater {
    interface Listener {
    }
}
