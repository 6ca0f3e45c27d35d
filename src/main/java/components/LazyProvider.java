/*
 * Double-checked locking: instance is volatile, so a value stored inside the lock is seen by
 * threads that read it without taking the lock.
 */
package components;

import providers.InstanceProvider;

/**
 * Asks its provider once, on the first get(), and keeps that instance for every later call.
 */
public class LazyProvider<T> implements InstanceProvider<T> {
    private InstanceProvider<T> provider;
    private volatile T instance;

    public LazyProvider(InstanceProvider<T> provider) {
        this.provider = provider;
    }

    @Override
    public T get() {
        if (instance == null) {
            synchronized (this) {
                if (instance == null) {
                    instance = provider.get();
                    // Releases the provider after its one use so it can be garbage-collected.
                    provider = null;
                }
            }
        }
        return instance;
    }
}
