package monitor.service;

public class FlushStatsTask {
}
