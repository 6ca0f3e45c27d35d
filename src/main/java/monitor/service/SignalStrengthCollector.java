package monitor.service;

public class SignalStrengthCollector {
}
