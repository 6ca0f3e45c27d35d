/*
 * Plain mutable fields mirroring one row; nothing here validates values, and a new object starts
 * with zeros, false and null.
 */
package device;

/**
 * The device row of the SDK database's deviceinfo_tbl.
 */
public class DeviceInfoRow {
    public long id;
    public long monthlyAllowance;
    public long estimatedDataUsage;
    public long billingStartDate;
    public int payPeriodDuration;
    public long maxMemory;
    public int numCores;
    public boolean collectData;
    public boolean notificationBar;
    public String deviceType;
    public String m2Uuid;
}
