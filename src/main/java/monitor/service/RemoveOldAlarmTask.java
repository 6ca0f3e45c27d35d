package monitor.service;

public class RemoveOldAlarmTask {
}
