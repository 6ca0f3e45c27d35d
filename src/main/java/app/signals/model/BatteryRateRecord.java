/*
 * Plain holder for one stored battery period. Levels are in percent and times in milliseconds.
 */
package app.signals.model;

/** One period of a *_battery_rate_table: battery drained and charged, with the time it took. */
public class BatteryRateRecord {
    public long dateStart;
    public long dateEnd;
    public int drainLevel;
    public long drainTime;
    public int chargeLevel;
    public long chargeTime;
}
