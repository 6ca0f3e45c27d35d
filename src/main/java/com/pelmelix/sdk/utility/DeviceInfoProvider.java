package com.pelmelix.sdk.utility;

import android.app.ActivityManager;
import android.content.Context;

import com.pelmelix.sdk.vo.DeviceInfo;

public class DeviceInfoProvider {

    public DeviceInfoProvider(final ActivityManager activityManager) {

    }

     /**
      *
      * Collect the Device Info information
      * @param context Instance of the application's context
      * @return A new DeviceInfo updated from the given context
      */
    public DeviceInfo collectDeviceInfo(final Context context) {
        // Each call builds a fresh DeviceInfo, so nothing is cached between calls.
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.update(context);
        return deviceInfo;
    }
}
