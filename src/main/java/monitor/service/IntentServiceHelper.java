package monitor.service;

public class IntentServiceHelper {
}
