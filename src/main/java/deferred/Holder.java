/*
 * Single-method interface, so a lambda can supply the value.
 */
package deferred;

/**
 * Holds a value that has become available.
 */
public interface Holder<T> {
    T get();
}
