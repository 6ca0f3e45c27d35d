package monitor.service;

public class SignalStrengthTask {
}
