package monitor.service;

public class DatabaseStatsExecutor {
}
