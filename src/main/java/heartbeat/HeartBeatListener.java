package heartbeat;

/**
 * A consumer of heartbeats, handed to HeartBeatController.
 */
public interface HeartBeatListener {
}
