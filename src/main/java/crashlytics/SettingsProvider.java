package crashlytics;

/**
 * Supplies the app's identifiers for crash reports; handed to CrashlyticsController.
 */
public class SettingsProvider {
}
