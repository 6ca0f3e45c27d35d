package com.pelmelix.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Singleton; obtain it through getInstance, since a second constructor call throws.
 */
public class PermissionChecker {

    public Context context;

    public static PermissionChecker instance = null;
    public PermissionChecker(Context context) throws Exception {
        if (instance != null) {
            throw new Exception("This is a singleton.  Only one instance should be created.");
        }
        // The first object built becomes the shared instance, together with the context it was
        // given.
        instance = this;
        this.context = context;
    }

    /**
     * Once an instance exists, the context argument is ignored and the first instance is returned.
     */
    public static PermissionChecker  getInstance(Context context) {
        if (instance == null) {
            try {
                instance = new PermissionChecker(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * checks if the given permission string has been granted on this device
     * @param permission one of the permission strings from the Manifest class (e.g. Manifest.permission.ACCESS_COARSE_LOCATION)
     * @return true if the permission has been granted, false otherwise
     */
    public boolean hasPermission(String permission) {

        // Before API 23, permissions are granted at install time; the package manager lookup is
        // used only if the calling-or-self check throws.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int res;
            try {
                res = context.checkCallingOrSelfPermission(permission);
            } catch (RuntimeException e) {
                res = context.getPackageManager().checkPermission(permission, context.getPackageName());
            }
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            } else {
                return true;
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }


}
