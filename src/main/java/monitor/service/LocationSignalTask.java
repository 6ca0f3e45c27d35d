package monitor.service;

public class LocationSignalTask {
}
