/*
 * Records one period when a profile is active. It keeps on and off times in epoch milliseconds, as
 * toString reads them through Date, along with the profile id and whether the period repeats.
 * Values are fixed at construction and read back through getters.
 */
package com.zalneren.callsautoresponder.data;

import java.util.Date;

public class ActiveProfileTimesData {

  private int id;
  private long timeOn;
  private long timeOff;
  private int profileId;
  private boolean repeated;

  /**
   * Leaves id at its default of 0; only the second constructor sets it.
   */
  public ActiveProfileTimesData(long timeOn, long timeOff, int profileId, boolean repeated) {
    this.timeOn = timeOn;
    this.timeOff = timeOff;
    this.profileId = profileId;
    this.repeated = repeated;
  }

  public ActiveProfileTimesData(int id, long timeOn, long timeOff, int profileId, boolean repeated) {
    this.id = id;
    this.timeOn = timeOn;
    this.timeOff = timeOff;
    this.profileId = profileId;
    this.repeated = repeated;
  }

  public int getProfileId() {
    return profileId;
  }

  public long getTimeOff() {
    return timeOff;
  }

  public long getTimeOn() {
    return timeOn;
  }

  public boolean isRepeated() {
    return repeated;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Prints each time twice, as the raw millisecond value and as a Date string in the device's
    // default time zone, so timeOn=0 appears as 0 followed by the epoch date.
    sb.append("ActiveProfileTimesData [ id=").append(id).append(", timeOn=").append(timeOn).append(" = ").append(new Date(timeOn).toString()).append(", timeOff=").append(timeOff).append(" = ").append(new Date(timeOff).toString()).append(", profileId=").append(
        profileId).append(", repeated=").append(repeated);
    return sb.toString();
  }
}
