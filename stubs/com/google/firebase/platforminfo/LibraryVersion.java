// Stand-in for Firebase's library-version component (Firebase is not served).
package com.google.firebase.platforminfo;

public class LibraryVersion {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }
}
