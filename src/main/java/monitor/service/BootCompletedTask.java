package monitor.service;

public class BootCompletedTask {
}
