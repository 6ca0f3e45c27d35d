package monitor.service;

public class DatabaseStatsTask {
}
