/*
 * Answers whether the app holds given Android permissions and the usage-stats app op, keeping each
 * answer in a static Boolean that stays null until first asked. Most has* methods query once and
 * then return the stored value, while the refresh* methods, refreshPermissions and a forced
 * hasUsageStats query again and overwrite it. getPermissionFlags refreshes the values that matter
 * for the running Android version and packs them into a bit mask. The stored answers are static,
 * so every caller in the process shares them.
 */
package com.pelmelix.sdk.utility;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker {

    /**
     * Each field is null until its first check, then holds the last answer; a null field is what
     * makes the matching has* method query again.
     */
    private static Boolean fineLocation;
    private static Boolean coarseLocation;
    private static Boolean phoneState;
    private static Boolean wifiState;
    private static Boolean networkState;
    private static Boolean networkAndWifi;
    private static Boolean usageStats;
    private static Boolean backgroundLocation;

    /**
     * Not stored in any field, so each call asks the system again; a permission counts only when
     * the result equals PERMISSION_GRANTED.
     */
    public static boolean hasPermission(final Context context, final String permission) {
        int res;

        try {
            res = context.checkCallingOrSelfPermission(permission);
        } catch (RuntimeException re) {
            // If the calling-or-self check throws a RuntimeException, the PackageManager is asked
            // instead whether this app's own package holds the permission.
            res = context.getPackageManager().checkPermission(permission, context.getPackageName());
        }

        return res == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasCoarseLocation(final Context context) {
        if (coarseLocation == null) {
            coarseLocation = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        return coarseLocation;
    }

    public static boolean refreshCoarseLocation(Context context) {
        coarseLocation = hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return coarseLocation;
    }

    public static boolean hasFineLocation(final Context context) {
        if (fineLocation == null) {
            fineLocation = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return fineLocation;
    }

    public static boolean refreshFineLocation(Context context) {
        fineLocation = hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return fineLocation;
    }

    public static boolean hasNetworkState(final Context context) {
        if (networkState == null) {
            networkState = hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
        }
        return networkState;
    }

    public static boolean hasWifiState(final Context context) {
        if (wifiState == null) {
            wifiState = hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
        }
        return wifiState;
    }

    public static void refreshPermissions(Context context) {
        refreshCoarseLocation(context);
        refreshFineLocation(context);
        refreshPhoneState(context);
        hasBackgroundLocation(context);
        hasUsageStats(context, true);
    }

    /**
     * Built from the two stored answers; with && the Wi-Fi state is never asked for when network
     * state is denied, and no method here resets this field.
     */
    public static boolean hasNetworkAndWifi(final Context context) {
        if (networkAndWifi == null) {
            networkAndWifi = hasNetworkState(context) &&
                    hasWifiState(context);
        }
        return networkAndWifi;
    }

    public static boolean hasPhoneState(final Context context) {
        if (phoneState == null) {
            phoneState = hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        }
        return phoneState;
    }

    public static boolean refreshPhoneState(Context context) {
        phoneState = hasPermission(context, Manifest.permission.READ_PHONE_STATE);
        return phoneState;
    }

    /**
     * Bits are coarse 0x01, fine 0x02, phone 0x04, usage 0x08, background 0x10. Example: on API 28
     * with coarse and fine granted and phone and usage denied, background is set by the M branch,
     * giving 0x01|0x02|0x10 = 0x13 (19). Below Lollipop no branch runs, so the result is 0.
     */
    public static int getPermissionFlags(Context context) {
        boolean phone = false, fine = false, usage = false, coarse = false, background = false;

        // The location and phone values are refreshed here, but background comes from
        // hasBackgroundLocation, which queries only when its field is still null.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            coarse = refreshCoarseLocation(context);
            fine = refreshFineLocation(context);
            phone = refreshPhoneState(context);
            usage = PermissionChecker.hasUsageStats(context, true);
            background = PermissionChecker.hasBackgroundLocation(context);
        } else if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Background location is granted implicitly before Android 10
            coarse = refreshCoarseLocation(context);
            fine = refreshFineLocation(context);
            phone = refreshPhoneState(context);
            usage = PermissionChecker.hasUsageStats(context, true);
            background = true;
        } else if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            // Runtime permissions do not exist before Android 6
            coarse = true;
            fine = true;
            phone = true;
            usage = PermissionChecker.hasUsageStats(context, true);
            background = true;
        }

        int flag = 0;
        if (coarse) {
            flag |= 0x01;
        }

        if (fine) {
            flag |= 0x02;
        }

        if (phone) {
            flag |= 0x04;
        }

        if (usage) {
            flag |= 0x08;
        }
        if (background) {
            flag |= 0x10;
        }
        return flag;
    }

    public static boolean hasBackgroundLocation(final Context context) {
        if (backgroundLocation == null) {
            backgroundLocation = hasPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
        }
        return backgroundLocation;
    }

    /**
     * Looks up this app's uid, then asks AppOpsManager for the usage-stats op; only MODE_ALLOWED
     * counts, so any other mode is false. forceUpdate true skips the stored value.
     */
    public static boolean hasUsageStats(final Context context, boolean forceUpdate) {
        if (forceUpdate || usageStats == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
                usageStats = (mode == AppOpsManager.MODE_ALLOWED);
            } catch (PackageManager.NameNotFoundException e) {
                // If the system cannot find this app's own package, the op is recorded as not
                // allowed.
                usageStats = false;
            }
        }
        return usageStats;
    }
}
