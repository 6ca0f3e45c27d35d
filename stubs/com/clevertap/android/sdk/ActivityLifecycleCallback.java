// Stand-in for CleverTap's ActivityLifecycleCallback (analytics service, not served): registers once.
package com.clevertap.android.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifecycleCallback {
    private static boolean registered = false;

    public static synchronized void register(Application application) {
        if (registered) {
            return;
        }
        registered = true;
        // Every callback is empty in this stub, unlike CleverTap's, which passes activity events
        // on to its SDK.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle bundle) { }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            public void onActivityDestroyed(Activity activity) { }
        });
    }
}
