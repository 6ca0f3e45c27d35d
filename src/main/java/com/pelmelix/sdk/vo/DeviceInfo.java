/*
 * Keeps the device's guid and type in private preferences so they survive restarts. load reads the
 * stored pair into the fields. update refreshes the pair from the SDK database's device row and
 * writes it back. The getters only return what the last load or update left in the fields.
 */
package com.pelmelix.sdk.vo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import app.export.DatabaseHelper;

import device.DeviceInfoRow;

/**
 * The device's SDK identity, kept in the "com.pelmelix.m2appinsight.sdk.vo.deviceinfo"
 * preferences: its guid (the SDK database's m2_uuid) and its type.
 */
public class DeviceInfo {
    private static final String PREFERENCES = "com.pelmelix.m2appinsight.sdk.vo.deviceinfo";
    private String deviceGuid;
    private String deviceType;

    public void load(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        deviceGuid = preferences.getString("deviceGuid", null);
        // The guid has no fallback and is null until an update has stored one, while the type
        // falls back to manufacturer plus model, e.g. "Acme X1".
        deviceType = preferences.getString("deviceType", Build.MANUFACTURER + " " + Build.MODEL);
    }

    /** Takes the guid and type from the SDK database's device row and stores them. */
    public void update(Context context) {
        DeviceInfoRow device = DatabaseHelper.getInstance(context).getDeviceInfo();
        // With no device row, the fields are written back as they stand, so an update after load
        // keeps the earlier values.
        if (device != null) {
            deviceGuid = device.m2Uuid;
            deviceType = device.deviceType;
        }
        // apply writes in the background; the fields are already current, so getters see the new
        // values at once.
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("deviceGuid", deviceGuid).putString("deviceType", deviceType).apply();
    }

    public String getDeviceGuid() {
        return deviceGuid;
    }

    public String getDeviceType() {
        return deviceType;
    }
}
