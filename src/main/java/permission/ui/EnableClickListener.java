/*
 * Handles the enable button for whichever step PermissionFragment is showing. It logs the click
 * with the step number, builds a one-item permission list for that step and passes it to
 * requestPermission. A false result means the app settings screen was opened instead of a dialog.
 * In that case the listener sends the callback a Bundle naming the permission under MESSAGE_HANDLE
 * and, except at the storage step, moves to the next step. When a dialog is requested, the step is
 * left unchanged.
 */
package permission.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import compat.PermissionChecker;

public class EnableClickListener implements View.OnClickListener {

    public final PermissionFragment fragment;

    public EnableClickListener(PermissionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        Bundle bundle = new Bundle();
        bundle.putInt("permission_step", fragment.permissionStep);
        // The bundle carries the step number, so clicks can be told apart by step in the tracker.
        fragment.permissionTracker.logEvent("permission_allow", bundle);


        List<String> permissionsNeeded = new ArrayList<>();
        // The phone step asks without checking first; requestPermission returns true without
        // asking when the permission is already held, so nothing further happens then.
        if (fragment.permissionStep == PermissionFragment.STEP_PHONE_STATE) {
            permissionsNeeded.add(Manifest.permission.READ_PHONE_STATE);

            if (!fragment.requestPermission(fragment.getActivity(), permissionsNeeded, 12341)) {
                Bundle returnBundle = new Bundle();
                returnBundle.putString("MESSAGE_HANDLE", Manifest.permission.READ_PHONE_STATE);
                // callback is null when the host activity does not implement PermissionCallback
                // (see onAttach), hence the check.
                if (fragment.callback != null)
                    fragment.callback.onResult(returnBundle);
                fragment.advanceStep();
            }
        } else if (fragment.permissionStep == 4) {
            // Storage and location check the grant first, so a click on an already granted
            // permission does nothing at all.
            if (PermissionChecker.check(fragment.context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

                if (!fragment.requestPermission(fragment.getActivity(), permissionsNeeded, 45721)) {
                    Bundle returnBundle = new Bundle();
                    returnBundle.putString("MESSAGE_HANDLE", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (fragment.callback != null)
                        fragment.callback.onResult(returnBundle);
                }
            }
        } else if (fragment.permissionStep == PermissionFragment.STEP_LOCATION) {
            if (PermissionChecker.check(fragment.context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
                if (!fragment.requestPermission(fragment.getActivity(), permissionsNeeded, 87634)) {
                    Bundle returnBundle = new Bundle();
                    returnBundle.putString("MESSAGE_HANDLE", Manifest.permission.ACCESS_FINE_LOCATION);
                    if (fragment.callback != null)
                        fragment.callback.onResult(returnBundle);
                    fragment.advanceStep();
                }
            }
        } else if (fragment.permissionStep == 3) {
            // Background location is only requested from API 29 up; below that a click on step 3
            // has no effect.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                permissionsNeeded.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                if (!fragment.requestPermission(fragment.getActivity(), permissionsNeeded, 97531)){
                    Bundle returnBundle = new Bundle();
                    returnBundle.putString("MESSAGE_HANDLE", Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                    if (fragment.callback != null){
                        fragment.callback.onResult(returnBundle);
                    }
                    fragment.advanceStep();
                }
            }
        }
    }
}
