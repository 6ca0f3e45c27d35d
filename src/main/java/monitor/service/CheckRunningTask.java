package monitor.service;

public class CheckRunningTask {
}
