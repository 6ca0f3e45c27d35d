package monitor.service;

public class UptimeTask {
}
