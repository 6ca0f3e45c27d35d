package monitor.service;

public class OverwriteDatabaseTask {
}
