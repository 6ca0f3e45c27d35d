/*
 * Package-private holder that keeps only the key constructor argument.
 */
package com.pelmelix.sdk.utility;

class KeyedEntry {
    public String key;

    public KeyedEntry(int i, String key, String str) {
        this.key = key;
    }
}
