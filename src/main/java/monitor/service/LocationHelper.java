package monitor.service;

public class LocationHelper {
}
