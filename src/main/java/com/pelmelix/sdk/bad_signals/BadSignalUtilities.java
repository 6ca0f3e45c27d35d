/*
 * Counts poor mobile-signal readings per network generation and returns them as five-slot arrays
 * ordered 2G, 3G, 4G, 5G, no network. getBadSignals sums per-row counters stored in
 * bad_signals_tbl over a chosen date range. getBadSignalsByType instead classifies live readings:
 * each network type string is mapped to a generation, the matching BadSignalDefinition supplies
 * the threshold, and readings below it are tallied.
 */
package com.pelmelix.sdk.bad_signals;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.pelmelix.sdk.vo.MobileNetworkSignalInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.export.DatabaseHelper;

public class BadSignalUtilities {
    private static BadSignalUtilities instance;

    private BadSignalUtilities() {

    }

    public static BadSignalUtilities getInstance() {
        if (instance == null) {
            instance = new BadSignalUtilities();
        }

        return instance;
    }

    /**
     * Compares names case-insensitively and returns -1 for any name not listed. getByType has no
     * entry for -1, so such readings are judged by the FOUR_G threshold.
     */
    private int getNetworkTypeForBadSignals(MobileNetworkSignalInfo signalInfo) {
        String networkTypeString = signalInfo.getNetworkTypeString();

        int networkType = -1;
        if (networkTypeString.equalsIgnoreCase("hspa")
                || networkTypeString.equalsIgnoreCase("hspap")
                || networkTypeString.equalsIgnoreCase("ehrpd")
                || networkTypeString.equalsIgnoreCase("evdo_a")
                || networkTypeString.equalsIgnoreCase("evdo_b")
                || networkTypeString.equalsIgnoreCase("evdo_o")
                || networkTypeString.equalsIgnoreCase("hsupa")
                || networkTypeString.equalsIgnoreCase("hsdpa")
                || networkTypeString.equalsIgnoreCase("umts")
                || networkTypeString.equalsIgnoreCase("td_scdma")) {
            networkType = 3;

        } else if (networkTypeString.equalsIgnoreCase("cdma")
                || networkTypeString.equalsIgnoreCase("edge")
                || networkTypeString.equalsIgnoreCase("iden")
                || networkTypeString.equalsIgnoreCase("gprs")
                || networkTypeString.equalsIgnoreCase("1xrtt")
                || networkTypeString.equalsIgnoreCase("gsm")) {
            networkType = 2;

        } else if (networkTypeString.equalsIgnoreCase("nr")) {
            networkType = 5;

        } else if (networkTypeString.equalsIgnoreCase("lte")) {
            networkType = 4;

            // The null check comes first because is5GConnected is a boxed Boolean and unboxing
            // null would throw. LTE becomes 5 only when the flag is present and true.
            if (signalInfo.is5GConnected != null) {
                if (signalInfo.is5GConnected) {
                    networkType = 5;
                }
            }
        }
        return networkType;
    }

    /**
     * Query the database for the count of each type of signal.
     *
     * @param daysAgo period to count: 0 today, 1 the last week, 2 the last month, above 2 every date up to today.
     * @return array of counts for [2G,3G,4G,5G,no network] respectively
     */
    public int[] getBadSignals(int daysAgo) {
        DatabaseHelper sdkDatabaseHandler = DatabaseHelper.getInstance();
        // The nested block at the inner synchronized locks the same object; Java monitors are
        // reentrant, so the thread that already holds it does not block.
        synchronized (sdkDatabaseHandler) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            String end_date = dateFormat.format(new Date());
            Calendar today = Calendar.getInstance();
            String start_date = "";
            // For daysAgo 1 the start moves back 6 days, so with today included the range covers
            // seven calendar days. For 2 it moves back 30 days.
            if (daysAgo == 0) {
                start_date = dateFormat.format(today.getTime());
            } else if (daysAgo == 1) {
                today.add(Calendar.DATE, -6);
                start_date = dateFormat.format(today.getTime());
            } else if (daysAgo == 2) {
                today.add(Calendar.DATE, -30);
                start_date = dateFormat.format(today.getTime());
            }

            // Dates are yyyyMMdd strings, so string comparison orders them the same as calendar
            // order.
            String filter = " WHERE date >= '" + start_date + "' and date <= '" + end_date + "'";

            // Above 2 the lower bound is dropped and every stored row up to today is summed.
            if (daysAgo > 2) {
                filter = " WHERE date <= '" + end_date + "'";
            }

            int[] networkTypeCounts = {0, 0, 0, 0, 0};
            synchronized (sdkDatabaseHandler) {
                Cursor cursor = null;
                try {
                    String selectQuery = "SELECT * FROM bad_signals_tbl" + filter;
                    cursor = sdkDatabaseHandler.getDatabase().rawQuery(selectQuery, null);
                    // An empty result skips the loop and returns all zeros.
                    if (cursor.moveToFirst()) {
                        do {
                            int twoG = cursor.getInt(cursor.getColumnIndex("twoCount"));
                            networkTypeCounts[0] += twoG;
                            int threeG = cursor.getInt(cursor.getColumnIndex("threeCount"));
                            networkTypeCounts[1] += threeG;
                            int fourG = cursor.getInt(cursor.getColumnIndex("fourCount"));
                            networkTypeCounts[2] += fourG;
                            int fiveG = cursor.getInt(cursor.getColumnIndex("fiveCount"));
                            networkTypeCounts[3] += fiveG;
                            int noNetwork = cursor.getInt(cursor.getColumnIndex("noNetwork"));
                            networkTypeCounts[4] += noNetwork;

                        } while (cursor.moveToNext());
                    }
                } catch (SQLiteException e) {
                    sdkDatabaseHandler.logger.e("SDKDatabaseHandler", "SQLiteException", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return networkTypeCounts;
        }
    }

    /**
     * Read off the counts for bad signals from a list of latest signal information
     * @param latestMobileNetworkSignals
     * @param noNetworkSignalCount count stored at the last index
     * @return array of counts for [2G,3G,4G,5G,no network] respectively
     */
    public int[] getBadSignalsByType(List<MobileNetworkSignalInfo> latestMobileNetworkSignals, int noNetworkSignalCount) {
        int[] networkTypeCounts = {0, 0, 0, 0, 0};

        for (MobileNetworkSignalInfo signalInfo : latestMobileNetworkSignals) {
            BadSignalDefinition b = BadSignalDefinition.getByType(getNetworkTypeForBadSignals(signalInfo));
            // Only readings strictly below the threshold count. An LTE reading of -115 dBm is
            // below -112 and is counted, while exactly -112 is not.
            if (signalInfo.dbm < b.threshold) {
                // Subtracting 2 maps generations 2 to 5 onto slots 0 to 3. Slot 4 is never reached
                // here because networkType is at most 5.
                networkTypeCounts[b.networkType - 2] += 1;
            }
        }
        //set the count for minutes with no signal
        networkTypeCounts[4] = noNetworkSignalCount;
        return networkTypeCounts;
    }
}
