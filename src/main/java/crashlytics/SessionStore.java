/*
 * Checks for a session by whether a file or directory named after the session id exists directly
 * inside the store's directory.
 */
package crashlytics;

import java.io.File;

/**
 * Session data left on disk, one file per session id in its directory.
 */
public class SessionStore {
    public final File directory;

    public SessionStore(File directory) {
        this.directory = directory;
    }

    public boolean hasSessionData(String sessionId) {
        return new File(directory, sessionId).exists();
    }
}
