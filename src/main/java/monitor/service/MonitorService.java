package monitor.service;

public class MonitorService {
}
