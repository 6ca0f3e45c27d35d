package monitor.service;

public class StopLocationTask {
}
