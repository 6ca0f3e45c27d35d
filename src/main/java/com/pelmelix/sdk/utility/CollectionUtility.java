/*
 * Lazily holds the single CollectionUtility for the process.
 */
package com.pelmelix.sdk.utility;

/**
 * The collection service's utility singleton.
 */
public class CollectionUtility {
    private static CollectionUtility instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CollectionUtility getInstance() {
        if (instance == null) {
            instance = new CollectionUtility();
        }
        return instance;
    }
}
