/*
 * Declares only the nested Task callback; execute receives a raw Holder, so implementations cast
 * what get returns.
 */
package deferred;

/**
 * A value that may become available later; tasks run against it once it is.
 */
public interface Deferred<T> {
    /** Work to run with the value once it is there. */
    interface Task {
        void execute(Holder holder);
    }
}
