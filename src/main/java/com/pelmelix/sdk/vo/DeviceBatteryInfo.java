/*
 * Holds one snapshot of battery figures. initialize sets all nine at once and the getters only
 * read them back. There are no setters, so a new reading means calling initialize again with every
 * value.
 */
package com.pelmelix.sdk.vo;

/**
 * The device's battery state and its charge and drain rates (percent per minute).
 */
public class DeviceBatteryInfo {
    private double averageChargeRate;
    private double averageDrainRate;
    private double currentDrainRate;
    private int batteryPercentage;
    private double averageBatteryLevelChange;
    private int batteryStatus;
    private int pluggedState;
    private int temperature;
    private int voltage;

    /**
     * All arguments are positional and several share a type, so swapping two of the same type
     * still compiles and silently stores them in the wrong fields, for example averageDrainRate
     * and currentDrainRate.
     */
    public void initialize(double averageChargeRate, double averageDrainRate, double currentDrainRate,
                           int batteryPercentage, double averageBatteryLevelChange, int batteryStatus,
                           int pluggedState, int temperature, int voltage) {
        this.averageChargeRate = averageChargeRate;
        this.averageDrainRate = averageDrainRate;
        this.currentDrainRate = currentDrainRate;
        this.batteryPercentage = batteryPercentage;
        this.averageBatteryLevelChange = averageBatteryLevelChange;
        this.batteryStatus = batteryStatus;
        this.pluggedState = pluggedState;
        this.temperature = temperature;
        this.voltage = voltage;
    }

    public double getAverageChargeRate() { return averageChargeRate; }
    public double getAverageDrainRate() { return averageDrainRate; }
    public double getCurrentDrainRate() { return currentDrainRate; }
    public int getBatteryPercentage() { return batteryPercentage; }
    public double getAverageBatteryLevelChange() { return averageBatteryLevelChange; }
    public int getBatteryStatus() { return batteryStatus; }
    public int getPluggedState() { return pluggedState; }
    public int getTemperature() { return temperature; }
    public int getVoltage() { return voltage; }
}
