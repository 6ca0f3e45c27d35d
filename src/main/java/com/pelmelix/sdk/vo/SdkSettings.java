/*
 * Holds one flag read from private app preferences; until load runs, and whenever the key was
 * never written, the flag is true.
 */
package com.pelmelix.sdk.vo;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK settings kept in the "SdkSettings" preferences.
 */
public class SdkSettings {
    public boolean runMonitoringService = true;

    public void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("SdkSettings", Context.MODE_PRIVATE);
        runMonitoringService = preferences.getBoolean("runMonitoringService", true);
    }

    /**
     * Only calls load again, so a stored value that has changed since replaces the field.
     */
    public void reload(Context context) {
        load(context);
    }
}
