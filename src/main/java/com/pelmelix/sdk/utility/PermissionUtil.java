/*
 * Answers whether the app currently holds the phone-state or location permission, querying the
 * platform on every call so a grant or revoke takes effect immediately.
 */
package com.pelmelix.sdk.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Permission checks made afresh on each call, unlike PermissionChecker's cached ones.
 */
public class PermissionUtil {
    public static boolean hasReadPhoneStatePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Either precision is enough: a coarse-only grant still returns true, so callers cannot assume
     * precise fixes from this result.
     */
    public static boolean hasLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
