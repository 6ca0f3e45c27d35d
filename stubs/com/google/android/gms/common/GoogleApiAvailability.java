// Stand-in for Play services' GoogleApiAvailability (the Play services host program, not rebuilt):
// the host counts as present unless a test sets connectionResult.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();
    public static int connectionResult = ConnectionResult.SUCCESS;

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return connectionResult;
    }

    /**
     * This always returns a plain OK dialog, whereas the library offers a resolution or returns
     * null when none exists.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
