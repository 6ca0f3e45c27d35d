/*
 * Single-method interface, so callers can supply it as a lambda.
 */
package heartbeat;

/**
 * Tells, per key, whether a heartbeat is due today: 1 none, 2 the key's, 3 the global one, 4 both.
 */
public interface HeartBeatChecker {
    int getHeartBeatCode(String key);
}
