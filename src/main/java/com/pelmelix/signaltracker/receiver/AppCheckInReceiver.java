/*
 * Reschedules the app check-in each time this broadcast arrives, by calling scheduleAppCheckIn on
 * the application's static instance; the intent's contents are ignored.
 */
package com.pelmelix.signaltracker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pelmelix.signaltracker.application.SignalTrackerApplication;

public class AppCheckInReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        //Schedule the next app check-in
        SignalTrackerApplication.sInstance.scheduleAppCheckIn();
    }
}
