// Stand-in for the Lokalise SDK (remote translation service, not served): the app's own strings stay.
package com.lokalise.sdk;

import android.content.Context;

public class Lokalise {
    public static String sdkToken;
    public static String projectId;
    public static boolean preRelease;

    public static void init(Context context, String sdkToken, String projectId) {
        Lokalise.sdkToken = sdkToken;
        Lokalise.projectId = projectId;
    }

    public static void setPreRelease(boolean preRelease) {
        Lokalise.preRelease = preRelease;
    }

    public static void updateTranslations() {
    }
}
