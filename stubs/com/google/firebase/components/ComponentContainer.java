// Stand-in for Firebase's component container (Firebase is not served): called members only.
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {
    /** Every registered component of the given type. */
    <T> Set<T> setOf(Class<T> type);
}
