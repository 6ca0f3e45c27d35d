/*
 * Keeps a single device-sync URL in a private SharedPreferences file, stored together with the
 * time it was saved, and tells whether a given URL equals the stored one.
 */
package com.pelmelix.sdk.utility;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class SyncPreferences {

        public static boolean isDeviceSyncUrl(final Context context, final String url) {
            SharedPreferences settings = context.getSharedPreferences(
                    "com.pelmelix.m2appinsight.sdk.utility.SyncHelper", Context.MODE_PRIVATE);
            String deviceSync = settings
                    .getString("deviceSyncUrl", "");
            // Exact, case-sensitive match; before any save the stored value is "", so only an
            // empty url matches, and a null url throws.
            return (url.compareTo(deviceSync) == 0);
        }

        public static void saveDeviceSyncUrl(final Context context,
                                             final String deviceSyncUrl) {
            SharedPreferences settings = context.getSharedPreferences(
                    "com.pelmelix.m2appinsight.sdk.utility.SyncHelper", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("deviceSyncUrl", deviceSyncUrl);
            // Milliseconds since the epoch from the current time; this key is written but not read
            // in this class.
            editor.putLong("deviceSyncDate", (new Date())
                    .getTime());
            // commit writes to disk before returning.
            editor.commit();
        }
}
