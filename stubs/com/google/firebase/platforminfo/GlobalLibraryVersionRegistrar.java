// Stand-in for Firebase's process-wide library-version registrar (Firebase is not served).
package com.google.firebase.platforminfo;

public class GlobalLibraryVersionRegistrar {
    private static volatile GlobalLibraryVersionRegistrar instance;

    /** The one shared registrar, created on first use. */
    public static GlobalLibraryVersionRegistrar getInstance() {
        if (instance == null) {
            synchronized (GlobalLibraryVersionRegistrar.class) {
                if (instance == null) {
                    instance = new GlobalLibraryVersionRegistrar();
                }
            }
        }
        return instance;
    }
}
