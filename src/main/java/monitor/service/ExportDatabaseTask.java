package monitor.service;

public class ExportDatabaseTask {
}
