package logwriter;

/**
 * Writes analytics events for crash reports; handed to CrashlyticsController.
 */
public interface LogWriter {
}
