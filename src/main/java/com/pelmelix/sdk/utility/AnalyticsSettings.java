/*
 * Lazily created singleton that reads three sharing switches from the AnalyticConfig preferences,
 * sending recorded events to CleverTap and exceptions to Firebase Crashlytics. The first
 * getInstance call fixes the context used, and later calls ignore their argument.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.clevertap.android.sdk.CleverTapAPI;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Map;

import app.context.SdkController;

public class AnalyticsSettings {

    private CleverTapAPI cleverTap;
    public SharedPreferences preferences;

    private AnalyticsSettings(Context context) {
        cleverTap = CleverTapAPI.getDefaultInstance(context);
        // The result is not kept; the call only makes sure Firebase Analytics has an instance for
        // this context.
        FirebaseAnalytics.getInstance(context);
        preferences = context.getSharedPreferences("AnalyticConfig", Context.MODE_PRIVATE);
    }

    public static AnalyticsSettings instance;

    /**
     * Falls back to SdkController.appContext when no instance exists yet.
     */
    public static AnalyticsSettings getInstance() {
        if (instance == null) {
            instance = AnalyticsSettings.getInstance(SdkController.appContext);
        }
        return instance;
    }

    public static AnalyticsSettings getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsSettings(context);
        }
        return instance;
    }

    public boolean isAnalyticSharingEnabled() {
        // All three switches default to true when the key was never written.
        return preferences.getBoolean("SDKAnalyticSharingKey", true);
    }

    public boolean isCrashSharingEnabled() {
        return preferences.getBoolean("SDKCrashSharingKey", true);
    }

    public boolean isExtraDebugLogsEnabled() {
        return preferences.getBoolean("SDKExtraDebugLogsKey", true);
    }

    public void recordEvent(String eventName, Map<String, Object> eventData, Exception e) {

        // The debug-logs switch gates everything: when it is false, neither the event nor the
        // exception is recorded, whatever the sharing switches say.
        if (!isExtraDebugLogsEnabled()) {
            return;
        }
        if (isAnalyticSharingEnabled()) {
            // Null data sends the event name alone.
            if (eventData != null) {
                cleverTap.pushEvent(eventName, eventData);
            } else {
                cleverTap.pushEvent(eventName);
            }
        }
        if (isCrashSharingEnabled() && e != null) {
            // Record the exception as a non-fatal crash report
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

}
