// Stand-in for Firebase Crashlytics' marker file (Crashlytics is not served): a named empty file.
package com.google.firebase.crashlytics.internal.common;

import java.io.File;
import java.io.IOException;

public class CrashlyticsFileMarker {
    private final File file;

    public CrashlyticsFileMarker(String markerName, File directory) {
        this.file = new File(directory, markerName);
    }

    /** Creates the marker; a failure leaves it absent. */
    public boolean create() {
        try {
            return file.createNewFile();
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isPresent() {
        return file.exists();
    }

    public boolean remove() {
        return file.delete();
    }
}
