package crashlytics;

/**
 * Decides whether crash data may be collected; handed to CrashlyticsController.
 */
public class DataCollector {
}
