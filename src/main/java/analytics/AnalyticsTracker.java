/*
 * Forwards named events to CleverTap and Firebase Analytics, but only while the
 * "SDKAnalyticSharingKey" flag in the private "AnalyticConfig" preferences is true or absent. Two
 * lazily created trackers exist: mode 0 comes from getInstance and mode 1 from
 * getSecondaryInstance. Both modes take the same path in the constructor, in isAnalyticsEnabled
 * and in logEvent. The flag is read again on every logEvent call, so changing it affects the next
 * event.
 */
package analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    public static AnalyticsTracker instance;
    public static AnalyticsTracker secondaryInstance;
    public final int mode;
    public CleverTapAPI clevertap;
    public FirebaseAnalytics firebaseAnalytics;
    public SharedPreferences preferences;

    public AnalyticsTracker(Context context, int mode) {
        this.mode = mode;
        if (mode != 1) {
            this.clevertap = CleverTapAPI.getDefaultInstance(context);
            this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            this.preferences = context.getSharedPreferences("AnalyticConfig", Context.MODE_PRIVATE);
        } else {
            this.clevertap = CleverTapAPI.getDefaultInstance(context);
            this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
            this.preferences = context.getSharedPreferences("AnalyticConfig", Context.MODE_PRIVATE);
        }
    }

    /**
     * The context is used only on the first call; later calls return the stored tracker whatever
     * context they pass.
     */
    public static AnalyticsTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsTracker(context, 0);
        }
        return instance;
    }

    public static AnalyticsTracker getSecondaryInstance(Context context) {
        if (secondaryInstance == null) {
            secondaryInstance = new AnalyticsTracker(context, 1);
        }
        return secondaryInstance;
    }

    /**
     * Defaults to true, so sharing is on for a device that never stored the flag.
     */
    public boolean isAnalyticsEnabled() {
        switch (this.mode) {
            case 0:
                return this.preferences.getBoolean("SDKAnalyticSharingKey", true);
            default:
                return this.preferences.getBoolean("SDKAnalyticSharingKey", true);
        }
    }

    /**
     * Only the event name reaches CleverTap, while the bundle goes only to Firebase, so its
     * parameters never reach CleverTap; callers in this code also pass a null bundle.
     */
    public void logEvent(String eventName, Bundle bundle) {
        switch (this.mode) {
            case 0:
                if (isAnalyticsEnabled()) {
                    this.clevertap.pushEvent(eventName);
                    this.firebaseAnalytics.logEvent(eventName, bundle);
                    return;
                }
                return;
            default:
                if (isAnalyticsEnabled()) {
                    this.clevertap.pushEvent(eventName);
                    this.firebaseAnalytics.logEvent(eventName, bundle);
                    return;
                }
                return;
        }
    }
}
