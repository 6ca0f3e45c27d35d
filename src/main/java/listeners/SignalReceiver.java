package listeners;

/** The view that SignalInfoCollector refreshes when the Wi-Fi state changes. */
public interface SignalReceiver {
}
