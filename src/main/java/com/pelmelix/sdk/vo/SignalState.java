/*
 * Mutable snapshot of radio, motion and traffic readings with value equality, so identical
 * readings compare equal.
 */
package com.pelmelix.sdk.vo;

import java.util.Objects;

public class SignalState
{
  /**
   * rssi and lastUpdate are left out of equals and hashCode, so states that differ only in these
   * two fields are equal.
   */
  public float rssi = 0.0F;
  public long lastUpdate = 0L;

  public float signalDb = 0.0F;
  public int cellCount = 0;
  public float quality = 0.0F;
  public int level = 0;
  public float deltaX = 0.0F;
  public float deltaY = 0.0F;
  public float deltaZ = 0.0F;
  public long rxBytes = 0L;
  public long txBytes = 0L;
  public long rxPackets = 0L;
  public long txPackets = 0L;
  /**
   * -1 marks times and cell identifiers that have not been seen.
   */
  public long firstSeen = -1L;
  public long lastSeen = -1L;
  public long cellId = -1L;
  public long areaCode = -1L;
  public long pciCode = -1L;
  public long duration = 0L;
  public long timestamp = 0L;

  /**
   * Sets each field except rssi and lastUpdate to the same value as its initializer, so a new
   * state matches the defaults either way.
   */
  public SignalState() {
    this.signalDb = 0.0F;
    this.cellCount = 0;
    this.quality = 0.0F;
    this.level = 0;
    this.deltaX = 0.0F;
    this.deltaY = 0.0F;
    this.deltaZ = 0.0F;
    this.rxBytes = 0L;
    this.txBytes = 0L;
    this.rxPackets = 0L;
    this.txPackets = 0L;
    this.firstSeen = -1L;
    this.lastSeen = -1L;
    this.cellId = -1L;
    this.areaCode = -1L;
    this.pciCode = -1L;
    this.duration = 0L;
    this.timestamp = 0L;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (!(obj instanceof SignalState)) return false;

    SignalState state = (SignalState)obj;

    // Floats are compared with ==, so a state holding NaN is unequal to a copy of itself, though
    // the obj == this shortcut still makes it equal to itself. Example: two states differing only
    // in rssi, 5.0 versus 7.0, are equal.
    return (this.signalDb == state.signalDb) && 
    (this.cellCount == state.cellCount) && 
    (this.quality == state.quality) && 
    (this.level == state.level) && 
   (this.deltaX == state.deltaX) && 
   (this.deltaY == state.deltaY) && 
   (this.deltaZ == state.deltaZ) && 
   (this.rxBytes == state.rxBytes) && 
   (this.txBytes == state.txBytes) && 
   (this.rxPackets == state.rxPackets) && 
   (this.txPackets == state.txPackets) && 
   (this.firstSeen == state.firstSeen) && 
   (this.lastSeen == state.lastSeen) && 
   (this.cellId == state.cellId) && 
   (this.areaCode == state.areaCode) && 
   (this.pciCode == state.pciCode) && 
   (this.duration == state.duration) && 
   (this.timestamp == state.timestamp);
  }

  @Override
  public int hashCode() {
    // Only the fields equals compares exactly: its == on floats makes 0.0 and -0.0 equal.
    return Objects.hash(cellCount, level, rxBytes, txBytes, rxPackets, txPackets, firstSeen, lastSeen, cellId, areaCode,
        pciCode, duration, timestamp);
  }
  
}
