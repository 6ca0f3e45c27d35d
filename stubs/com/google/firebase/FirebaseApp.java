// Stand-in for Firebase's FirebaseApp (Google service, not served): one default app.
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {
    private static final FirebaseApp DEFAULT = new FirebaseApp();
    private Context applicationContext;

    /** Sets up the default app with the application's context. */
    public static FirebaseApp initializeApp(Context context) {
        DEFAULT.applicationContext = context.getApplicationContext();
        return DEFAULT;
    }

    /**
     * Returns the app even before initializeApp, unlike Firebase, which throws then.
     */
    public static FirebaseApp getInstance() {
        return DEFAULT;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
