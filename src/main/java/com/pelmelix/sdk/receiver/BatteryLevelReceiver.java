package com.pelmelix.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.pelmelix.sdk.interfaces.listener.DeviceBatteryListener;
import com.pelmelix.sdk.model.M2SDKModel;
import com.pelmelix.sdk.utility.MonitoringStats;
import com.pelmelix.sdk.vo.DeviceBatteryInfo;
import com.pelmelix.sdk.vo.PositionFix;
import com.pelmelix.sdk.vo.RateSample;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import app.context.BatteryChangeNotifier;
import app.context.SdkController;
import app.export.DatabaseHelper;

/**
 * This is a broadcast receiver that listens for a battery change event that is triggered by the
 * android operating system when the battery state changes.  It records charge and drain rates,
 * stores them in the database and notifies the registered battery listeners.
 */
public class BatteryLevelReceiver extends BroadcastReceiver {

    /**
     * Constructed once and reused for every database read and insert in this receiver; the insert
     * below also locks on it.
     */
    private DatabaseHelper dbHelper;

    /**
     * -1 means no baseline yet, so the first broadcast only records a starting level and time.
     */
    private int lastLevel = -1;

    public byte lastChargingState = -1;

    /**
     * A sliding window of at most 10 drain samples, oldest first.
     */
    public ArrayList<RateSample> recentSamples = new ArrayList<>(10);

    /**
     * Holds one entry for every nonzero level change measured outside a charging-state switch.
     */
    public ArrayList<LevelChange> changeHistory = new ArrayList<LevelChange>();

    private boolean chargingStateChanged = false;

    private long lastChangeTime;

    private M2SDKModel model;

    public SdkController collectionManager;

    public BatteryLevelReceiver() {
        model = M2SDKModel.getInstance();
        try {
            collectionManager = SdkController.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 2592000000 ms is 30 × 24 × 3600 × 1000, which is the 30-day window used here and in
        // onReceive.
        dbHelper = DatabaseHelper.getInstance();

        // get the average charge and discharge rates for the last 30 days
        model.avgChargeRate = dbHelper.getAverageRate(2592000000L, "charge");
        model.avgDrainRate = dbHelper.getAverageRate(2592000000L, "drain");
    }

    /**
     * This method checks if a critical drain rate has occured by checking to see
     * if the harmonic mean of the last 10 drain samples is at or below a third of the average
     * drain rate.  If it is, the samples are cleared and the battery alert time is set to one
     * hour from now.
     *
     * @param position the drain rate reading
     */
    private void checkDrainRate(PositionFix position) {
        // Drop the oldest entry before adding, so the window never holds more than 10 samples.
        if (recentSamples.size() >= 10)
            recentSamples.remove(0);

        // Only drain rates reach this method and they are negative, so the absolute value is above
        // zero and 1 / rate below is finite.
        RateSample sample = new RateSample(position.time, Math.abs(position.longitude));
        recentSamples.add(sample);
        if (recentSamples.size() >= 10) {
            double sumInverse = 0d;
            double count = 0d;

            for (RateSample rate : recentSamples) {
                // Keeps a running mean of reciprocals. For rates 2 and 4: 0.5, then (0.25 + 0.5 ×
                // 1) / 2 = 0.375.
                sumInverse = ((1 / rate.rate) + (sumInverse * count)) / ++count;
            }

            double harmonicMean = 1 / sumInverse;
            double avgRate = model.avgDrainRate / 3;

            if (harmonicMean <= avgRate) {
                // Clearing means the check waits for 10 new samples before it can fire again.
                recentSamples.clear();
                // 3600000 ms is one hour after now.
                long alertTime = System.currentTimeMillis() + 3600000L;
                Objects.requireNonNull(collectionManager);
                SharedPreferences.Editor editor = SdkController.appContext.getSharedPreferences("EulaSettings", Context.MODE_PRIVATE).edit();
                editor.putLong("BatteryAlertTime", alertTime);
                editor.apply();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Read once so every interval in this call is measured against the same instant.
        long currentTime = System.currentTimeMillis();

        SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");

        int change = 0;
        // bit 1: level changed, bit 2: plugged state changed, bit 4: status changed
        int changeFlags = 0;
        boolean changed;

        M2SDKModel sdkModel = M2SDKModel.getInstance();

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Android reports temperature in tenths of a degree Celsius and voltage in millivolts.
        // -3000 marks a missing extra.
        int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -3000);
        int voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -3000);

        int batteryPercentage = -1;
        if (level >= 0 && scale > 0) {
            // Integer division, for example level 45 of scale 50 gives 90. The value stays -1 when
            // either extra is missing or the scale is 0.
            batteryPercentage = (level * 100) / scale;
        }

        // battery stats
        if (batteryPercentage > -1) {
            // The plugged extra is stored in count, so this block keeps running only while the
            // device reports unplugged (0).
            if (sdkModel.deviceBatteryStats.count == 0) {
                sdkModel.deviceBatteryStats.count = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                if (sdkModel.deviceBatteryStats.maxSignal > -1)
                    sdkModel.deviceBatteryStats.averageSignal += (sdkModel.deviceBatteryStats.maxSignal - batteryPercentage);
                sdkModel.deviceBatteryStats.maxSignal = batteryPercentage;

                if (sdkModel.deviceBatteryStats.firstTime > -1) {
                    // elapsedRealtime keeps these intervals independent of wall-clock changes. A
                    // firstTime of -1 means no interval has started.
                    sdkModel.deviceBatteryStats.totalTime += (SystemClock.elapsedRealtime() - sdkModel.deviceBatteryStats.firstTime);
                }
                sdkModel.deviceBatteryStats.firstTime = SystemClock.elapsedRealtime();
            }
        }

        model.curBatteryPercentage = batteryPercentage;
        // check for change
        changed = false;
        // Never set on the first broadcast, because lastLevel is still -1 then.
        if (batteryPercentage != lastLevel && lastLevel != -1) {
            changeFlags |= 1;
            changed = true;
        }

        // Must be captured before currentChargingState is overwritten below, or no charging switch
        // could ever be detected.
        lastChargingState = model.currentChargingState;

        int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

        // determine charging state: 0 when charging over USB or AC, 1 otherwise
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB || plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            model.currentChargingState = 0;
        } else
            model.currentChargingState = 1;

        // handle a change in the plugged state
        if (plugged != model.deviceBatteryInfo.getPluggedState())
            changeFlags |= 2;

        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        if (status != model.deviceBatteryInfo.getBatteryStatus())
            changeFlags |= 4;

        // handle a change in charging
        if (lastChargingState != model.currentChargingState) {
            // Stays true until a later level change resets the baseline in the last branch below.
            // Until then no rates are recorded.
            chargingStateChanged = true;
        }
        double minutes = 0;
        double rate = 0;

        refreshChargeRate(batteryPercentage);

        // if the battery state of charge has changed, then we lets start calculating a change in
        // charge rate or a discharge rate
        if (lastLevel == -1) {
            lastLevel = batteryPercentage;
            lastChangeTime = currentTime;
        } else if (!chargingStateChanged) {

            // a drop from 100 to 99 restarts the measurement
            if (batteryPercentage == 99 && lastLevel == 100) {
                // The drop off 100 records no rate. Since change becomes 0, timing restarts from
                // this broadcast at 99.
                lastLevel = batteryPercentage;
                lastChangeTime = currentTime;
            }

            // Calculate the amount of change in battery state of charge.
            change = batteryPercentage - lastLevel;

            // Battery state of charge is different, so calculate the rate of charge or discharge.
            if (change != 0) {

                long time = currentTime - lastChangeTime;

                // Calculate the charge/discharge rate in % per minute
                minutes = time / 1000f / 60f;
                // Example: +2 points over 240000 ms is 4 minutes, giving 0.5 % per minute.
                // Draining gives a negative rate.
                rate = change / minutes;

                // Calculate the average time per reading in milliseconds.
                long timePerChange = time / change;

                // The fix carries one row for battery_tbl. Latitude holds the charge rate and
                // longitude the drain rate, with one of them always 0. Satellites is 0 for
                // charging and 1 for draining, altitude holds minutes, accuracy the percentage,
                // fixType the temperature and fixStatus the voltage.
                PositionFix fix = new PositionFix();
                if (rate > 0) {
                    fix.latitude = rate;
                    model.curChargeRate = rate;
                    fix.longitude = 0;
                    fix.satellites = 0;
                } else if (rate < 0) {
                    fix.latitude = 0;
                    fix.longitude = rate;
                    model.curDrainRate = rate;
                    fix.satellites = 1;
                    checkDrainRate(fix);
                }
                fix.altitude = minutes;
                fix.accuracy = model.curBatteryPercentage;
                fix.fixType = temperature;
                fix.fixStatus = voltage;

                // store the battery rate
                synchronized (dbHelper) {
                    synchronized (dbHelper) {
                        try {
                            SQLiteDatabase database = dbHelper.openDatabase();
                            // Values follow the column order. date_time is taken at insert time,
                            // not from currentTime.
                            String sql = "INSERT INTO battery_tbl(charge_reading, drain_reading, time_in_seconds, charging_or_draining, battery_percentage, date_time, temperature, voltage )VALUES( "
                                    + fix.latitude + "," + fix.longitude + "," + fix.altitude + "," + fix.satellites + ","
                                    + fix.accuracy + "," + System.currentTimeMillis() + "," + fix.fixType + ","
                                    + fix.fixStatus + ")";
                            dbHelper.logger.d("SDKDatabaseHandler", "Insert Battery Rate",
                                    new String[]{"Charge Rate: " + fix.latitude + ", Discharge Rate: " + fix.longitude});
                            database.execSQL(sql);
                        } catch (SQLiteException e) {
                            dbHelper.logger.e("SDKDatabaseHandler", "SQLiteException", e);
                            dbHelper.logger.e("SDKDatabaseHandler", "Insert Battery Rate Error", e.getMessage());
                        } catch (Exception e) {
                            e.printStackTrace();
                            dbHelper.logger.e("SDKDatabaseHandler", "Insert Battery Rate Error", e.getMessage());
                        }
                    }
                }

                // Counted whether or not the insert succeeded.
                MonitoringStats.getInstance(context).incrementStat(MonitoringStats.MonitoringStatKey.SYSTEM_BATTERY_INFO_COLLECTED);

                // record this change
                changeHistory.add(new LevelChange(change, time));

                int changes = 0;

                // count the most recent changes in the same direction, based on the history
                for (int i = changeHistory.size() - 1; i >= 0; i--) {
                    LevelChange pastChange = changeHistory.get(i);

                    // Entries of the opposite direction are skipped rather than ending the scan.
                    if ((fix.satellites == 1 && pastChange.levelDelta < 0) || (fix.satellites == 0 && pastChange.levelDelta > 0)) {
                        changes++;
                    }
                    //stop after 5 samples
                    if (changes >= 5)
                        break;
                }

                // Battery state of charge has changed, set the new marks.
                lastChangeTime = currentTime;
                // Marks move only on a nonzero change, so the next rate spans from this change to
                // the next one.
                lastLevel = batteryPercentage;
            }

        } else if (batteryPercentage != lastLevel) {
            // Reset the rate calculation since the charging state changed.
            lastLevel = batteryPercentage;
            lastChangeTime = currentTime;

            // The flag is cleared only once the level actually differs, so a switch with no level
            // change keeps suppressing rates.
            chargingStateChanged = false;
        }

        double currentAvgChargeRate = model.deviceBatteryInfo.getAverageChargeRate();
        double currentAvgDischargeRate = model.deviceBatteryInfo.getAverageDrainRate();
        double currentAvgRate = model.deviceBatteryInfo.getAverageBatteryLevelChange();

        // refresh the averages when the level changed
        if (changed) {
            // The 30-day averages are re-queried only when the level changed, not on plug or
            // status changes alone.
            currentAvgChargeRate = model.avgChargeRate = dbHelper.getAverageRate(2592000000L, "charge");
            currentAvgDischargeRate = model.avgDrainRate = dbHelper.getAverageRate(2592000000L, "drain");

            // No minutes pass when the change only set a new baseline; 0 / 0 would give NaN.
            if (minutes > 0) {
                model.avgBatteryDelta = currentAvgRate = (change / minutes);
            }
        }

        // only update the battery change if we have a change to post
        if (changeFlags > 0) {
            // Without a level change the stored drain rate is carried over. With one, the new
            // signed rate is used, which is positive when charging.
            double currentRate = (changeFlags & 1) == 0 ? model.deviceBatteryInfo.getCurrentDrainRate() : rate;

            model.deviceBatteryInfo.initialize(currentAvgChargeRate, currentAvgDischargeRate, currentRate, batteryPercentage, currentAvgRate,
                    status, plugged, temperature, voltage);

            // notify the battery listeners on the main thread
            DeviceBatteryInfo batteryInfo = model.deviceBatteryInfo;
            // Iterating a CopyOnWriteArrayList tolerates listeners being added or removed during
            // the loop.
            CopyOnWriteArrayList<DeviceBatteryListener> listeners = collectionManager.batteryListeners;
            if (listeners != null && listeners.size() > 0) {
                for (DeviceBatteryListener listener : collectionManager.batteryListeners) {
                    BatteryChangeNotifier notifier = new BatteryChangeNotifier(changeFlags, listener, batteryInfo);
                    // Each listener gets its own runnable on the main thread, so listeners run
                    // after onReceive returns, not inside it.
                    new Handler(Looper.getMainLooper()).post(notifier);
                }
            }
        }

    }

    private void refreshChargeRate(int batteryPercentage) {
        double curChargeRate = model.curChargeRate;
    }


    /**
     * One measured level change: the signed delta in percentage points and the milliseconds since
     * the previous change.
     */
    public class LevelChange {

        public int levelDelta;
        public long timeMillis;

        public LevelChange(int levelDelta, long timeMillis) {
            this.levelDelta = levelDelta;
            this.timeMillis = timeMillis;
        }
    }

}
