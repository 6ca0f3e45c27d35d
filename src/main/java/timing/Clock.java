/*
 * One method, so System::currentTimeMillis fits as an implementation.
 */
package timing;

/**
 * A source of the current time in epoch milliseconds.
 */
public interface Clock {
    long now();
}
