// Stand-in for Firebase Installations (Google service, not served): an id per process.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstallations {
    private static FirebaseInstallations instance;
    private final String id = UUID.randomUUID().toString();

    /**
     * The app argument is ignored; Firebase keeps one instance per app.
     */
    public static synchronized FirebaseInstallations getInstance(FirebaseApp app) {
        if (instance == null) {
            instance = new FirebaseInstallations();
        }
        return instance;
    }

    public Task<String> getId() {
        return Tasks.forResult(id);
    }
}
