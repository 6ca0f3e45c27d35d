package com.pelmelix.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;
import java.util.Objects;

import app.context.SdkController;

public class AnalyticsSettings {

    private com.clevertap.android.sdk.g_2 cleverTap;
    public SharedPreferences preferences;

    private AnalyticsSettings(Context context) {
        cleverTap = com.clevertap.android.sdk.g_2.h(context);
        FirebaseAnalytics.getInstance(context);
        preferences = context.getSharedPreferences("AnalyticConfig", Context.MODE_PRIVATE);
    }

    public static AnalyticsSettings instance;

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
        return preferences.getBoolean("SDKAnalyticSharingKey", true);
    }

    public boolean isCrashSharingEnabled() {
        return preferences.getBoolean("SDKCrashSharingKey", true);
    }

    public boolean isExtraDebugLogsEnabled() {
        return preferences.getBoolean("SDKExtraDebugLogsKey", true);
    }

    public void recordEvent(String eventName, Map<String, Object> eventData, Exception e) {

        if (!isExtraDebugLogsEnabled()) {
            return;
        }
        if (isAnalyticSharingEnabled()) {
            if (eventData != null) {
                cleverTap.p(eventName, eventData);
            } else {
                cleverTap.o(eventName);
            }
        }
        if (isCrashSharingEnabled() && e != null) {
            // Record the exception as a non-fatal crash report
            o6.c_2 firebaseApp = o6.c_2.b();
            firebaseApp.a();
            t6.d_2 crashlytics = firebaseApp.d.a(t6.d_2.class);
            Objects.requireNonNull(crashlytics, "FirebaseCrashlytics component is not present.");
            x6.r_2 controller = crashlytics.a.f;
            Thread currentThread = Thread.currentThread();
            Objects.requireNonNull(controller);
            long currentTimeMillis = System.currentTimeMillis();
            x6.f_2 backgroundWorker = controller.d_4;
            x6.t_2 task = new x6.t_2(controller, currentTimeMillis, e, currentThread);
            backgroundWorker.b(new x6.g_2(backgroundWorker, task));
        }
    }

}
