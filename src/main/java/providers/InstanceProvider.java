/*
 * One abstract method, so a lambda can implement it.
 */
package providers;

/**
 * Supplies an instance on request.
 */
public interface InstanceProvider<T> {
    T get();
}
