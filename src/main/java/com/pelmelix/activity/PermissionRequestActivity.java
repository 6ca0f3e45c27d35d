/*
 * Shows the permission wizard in a holder layout and turns each system permission answer into a
 * stored denial count before the wizard moves on. The fragment is created in onCreate and kept in
 * a field, so onRequestPermissionsResult can call advanceStep on the same instance.
 */
package com.pelmelix.activity;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import com.pelmelix.sdk.M2Sdk;
import com.pelmelix.signaltracker.R;

import callbacks.PermissionCallback;
import permission.ui.PermissionFragment;
import ui.BaseActivity;

/**
 * Hosts the permission wizard over the current screen. Its boolean extras name the permissions to
 * ask for. After each system answer a denial is counted where the wizard reads it, and the wizard
 * goes on to its next step.
 */
public class PermissionRequestActivity extends BaseActivity implements PermissionCallback {
    public PermissionFragment fragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_holder_no_action_bar);
        fragment = new PermissionFragment();
        // The activity's extras become the fragment's arguments unchanged. When the intent carries
        // none, an empty Bundle is used, so the fragment never reads null arguments.
        fragment.setArguments(getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle());
        getSupportFragmentManager().beginTransaction().add(R.id.fragment_holder, fragment).commit();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String denialCountKey = null;
        // Each known request code selects the preference key whose counter grows on denial. Any
        // other code returns before the SDK is told and before the wizard advances.
        if (requestCode == 12341) {
            denialCountKey = "PHONE_STATE_REQUEST_DENIAL_COUNT";
        } else if (requestCode == 45721) {
            denialCountKey = "EXTERNAL_STORAGE_REQUEST_DENIAL_COUNT";
        } else if (requestCode == 87634) {
            denialCountKey = "LOCATION_REQUEST_DENIAL_COUNT";
        } else if (requestCode == 97531) {
            denialCountKey = "BACKGROUND_LOCATION_COUNT";
        }
        if (denialCountKey == null) {
            return;
        }
        // An empty result array, which the system delivers when a request is interrupted, counts
        // as a denial. Only the first entry is checked, so a request for several permissions is
        // judged by its first one.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putInt(denialCountKey, prefs.getInt(denialCountKey, 0) + 1).apply();
        }
        // The SDK is told on grant and denial alike, and then the wizard moves on.
        M2Sdk.permissionsUpdated(this);
        fragment.advanceStep();
    }

    @Override
    public void onResult(Bundle result) {
        // The wizard opened the app's settings and goes on by itself.
    }
}
