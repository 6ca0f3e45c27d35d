/*
 * Passes the context and permission name straight to ContextCompat.checkSelfPermission and returns
 * its result unchanged, with no caching.
 */
package compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Permission check returning PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
 */
public class PermissionChecker {
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
