/*
 * Fields start as false or null until filled; each column list and each insert flag belongs to one
 * table, named alike in both groups.
 */
package diagnostics;

import java.util.ArrayList;

/**
 * What TelemetryDatabase.checkDatabase found: integrity, missing tables and columns, and whether
 * a row could be written to each table.
 */
public class DatabaseCheckResult {
    public boolean integrityOk;
    public ArrayList<String> missingTables;
    public ArrayList<String> missingBatteryColumns, missingDeviceInfoColumns, missingDeviceStatsColumns,
            missingLocationColumns, missingMobileSignalColumns, missingWifiColumns, missingNoSignalColumns;
    public boolean batteryInsertOk, deviceInfoInsertOk, deviceStatsInsertOk, locationInsertOk,
            mobileSignalInsertOk, wifiInsertOk, noSignalInsertOk;
}
