package monitor.service;

public class InitializeTask {
}
