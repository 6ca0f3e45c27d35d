// Stand-in for Firebase Crashlytics' analytics event logger interface (Crashlytics is not served).
package com.google.firebase.crashlytics.internal.analytics;

import android.os.Bundle;

public interface AnalyticsEventLogger {
    void logEvent(String name, Bundle params);
}
