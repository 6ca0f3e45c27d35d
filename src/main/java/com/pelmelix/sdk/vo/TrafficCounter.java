/*
 * One set of static byte counters is shared by every instance. Constructing or refreshing zeroes
 * the baselines and deltas and snapshots the device-wide totals from TrafficStats.
 */
package com.pelmelix.sdk.vo;

import android.net.TrafficStats;

public class TrafficCounter
{
  public static long txBaseline = 0L;
  public static long rxBaseline = 0L;
  public static long txDelta = 0L;
  public static long rxDelta = 0L;
  public static long totalTxBytes;
  public static long totalRxBytes;
  public static int sampleType;

  public TrafficCounter()
  {
    txBaseline = 0L;
    rxBaseline = 0L;
    txDelta = 0L;
    rxDelta = 0L;
    totalTxBytes = TrafficStats.getTotalTxBytes();
    totalRxBytes = TrafficStats.getTotalRxBytes();
  }

  /**
   * Does the same reset as the constructor; any instance's call overwrites the values every other
   * instance reads.
   */
  public void refresh() {
    txBaseline = 0L;
    rxBaseline = 0L;
    txDelta = 0L;
    rxDelta = 0L;
    totalTxBytes = TrafficStats.getTotalTxBytes();
    totalRxBytes = TrafficStats.getTotalRxBytes();
  }
}
