/*
 * Drives the battery path end to end: a battery listener is registered, the monitoring service is
 * prepared, and three unplugged, discharging broadcasts at 60, 59 and 58 percent are sent one at a
 * time. Each reading must show up in the SDK's battery info before the next one is sent. The test
 * then checks that exactly one drain row was stored and that listeners heard the last level. It
 * also checks that the derived drain rate and average change are negative.
 */
package com.pelmelix.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.BatteryManager;

import app.export.DatabaseHelper;

import com.pelmelix.sdk.interfaces.listener.DeviceBatteryListener;
import com.pelmelix.sdk.vo.DeviceBatteryInfo;

import java.util.ArrayList;
import java.util.List;

import monitor.service.MonitorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryCollectionTest {

    /**
     * Builds a battery-changed broadcast with a scale of 100, so the level is the percentage.
     * Status, temperature 250 and voltage 3900 are fixed, and the stored row is checked against
     * these values.
     */
    private static Intent battery(int level, int plugged) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 250).putExtra(BatteryManager.EXTRA_VOLTAGE, 3900);
    }

    @Test
    public void batteryDrainIsStoredAndHeardByBatteryListeners() throws Exception {
        Application app = SdkTestSupport.freshSdk();
        List<Integer> heardLevels = new ArrayList<>();
        M2Sdk.registerListener(new DeviceBatteryListener() {
            @Override public void onBatteryLevelChanged(DeviceBatteryInfo info) { heardLevels.add(info.getBatteryPercentage()); }
            @Override public void onPluggedStateChanged(DeviceBatteryInfo info) { }
            @Override public void onBatteryStatusChanged(DeviceBatteryInfo info) { }
        });
        // The collection service registers the battery receiver, as only runtime registration gets it.
        MonitorService.prepare(app);

        // The first change after a charging-state switch (here: the first reading) sets the baseline.
        for (int level = 60; level >= 58; level--) {
            app.sendBroadcast(battery(level, 0));
            final int sent = level;
            // Waits until the SDK reports the level just sent, so each reading is handled before
            // the next broadcast goes out.
            assertTrue(SdkTestSupport.await(() -> M2SdkInterface.getDeviceBatteryInfo().getBatteryPercentage() == sent));
            // The change that only sets a new baseline spans no minutes: it posts no 0 / 0 average.
            assertFalse(Double.isNaN(M2SdkInterface.getDeviceBatteryInfo().getAverageBatteryLevelChange()));
            Thread.sleep(50);
        }
        assertTrue(SdkTestSupport.await(() -> heardLevels.contains(58)));

        try (Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "SELECT drain_reading, charge_reading, charging_or_draining, battery_percentage, temperature, voltage FROM battery_tbl", null)) {
            // Three readings leave a single row, and it carries the last level, 58.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            // A drain is stored as a negative drain reading with a zero charge reading, and
            // charging_or_draining is 1 for this unplugged sequence.
            assertTrue(cursor.getDouble(0) < 0);
            assertEquals(0, cursor.getDouble(1), 0);
            assertEquals(1, cursor.getInt(2));
            assertEquals(58, cursor.getInt(3));
            assertEquals(250, cursor.getInt(4));
            assertEquals(3900, cursor.getInt(5));
        }
        // Both derived values come out negative because the level only fell.
        assertTrue(M2SdkInterface.getDeviceBatteryInfo().getCurrentDrainRate() < 0);
        assertTrue(M2SdkInterface.getDeviceBatteryInfo().getAverageBatteryLevelChange() < 0);
    }
}
