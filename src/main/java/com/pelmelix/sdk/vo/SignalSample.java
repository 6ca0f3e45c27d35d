/*
 * Running signal statistics; -1 in maxSignal and firstTime means no sample has arrived yet.
 */
package com.pelmelix.sdk.vo;

public class SignalSample
{
  public float maxSignal = -1.0F;
  public float averageSignal = 0.0F;
  public long firstTime = -1L;
  public long totalTime = 0L;
  public int count = 0;

  /**
   * Restores the initializer values so the object can be reused.
   */
  public void reset() {
    this.maxSignal = -1.0F;
    this.averageSignal = 0.0F;
    this.firstTime = -1L;
    this.totalTime = 0L;
    this.count = 0;
  }
}
