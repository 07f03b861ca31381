/*
 * Reads one cursor row about a message to send to a phone number into fields, using fixed column
 * indices, so it depends on the query's column order. Building it logs the decoded row when
 * logging is on. Getters expose the values, and isSent treats status 2 as sent.
 */
package com.zalneren.callsautoresponder.data;

import android.database.Cursor;

import app.logging.Logger;

public class SendingMmsMessage {

  private int id;
  private String contactLookup;
  private String phoneNumber;
  private int messageId;
  private int retryIndex;
  private long time;
  private int status;
  private int profileId = -1;
  private int contactId = 0;
  private int statusType;
  private boolean isTest;
  private int sentType;
  private int runId;

  /**
   * The cursor must already be positioned on a row. Columns are read out of order, for example
   * profileId from column 1 and time from column 7, and indices 10, 12 and 13 are not read.
   */
  public SendingMmsMessage(Cursor cursor) {
    id = cursor.getInt(0);
    contactLookup = cursor.getString(2);
    phoneNumber = cursor.getString(3);
    messageId = cursor.getInt(5);
    retryIndex = cursor.getInt(6);
    // column 8 is read but its value is not used
    cursor.getInt(8);
    time = cursor.getLong(7);
    status = cursor.getInt(9);
    profileId = cursor.getInt(1);
    contactId = cursor.getInt(0); // the queue holds one row per contact
    statusType = cursor.getInt(14);
    sentType = cursor.getInt(4);
    runId = cursor.getInt(11);
    // Only the value 1 counts as a test; 0 or any other number gives false.
    isTest = cursor.getInt(15) == 1;
    if (Logger.enabled) {
      Logger.debug("SendingMmsMessage", new StringBuilder("SendingMmsMessage").append(" id:").append(id).append(" status ").append(status).append(" contactLookup ").append(contactLookup).append(
          " phone_number:").append(phoneNumber).append(" message id:").append(messageId).append(" retry index:").append(retryIndex).append(" time ").append(time).append(" status_type=").append(statusType).append(" sent_type=").append(sentType).append(" is_test=").append(isTest).
                                                                                                                                    toString());
    }
  }

  public int getId() {
    return id;
  }

  public boolean isTest() {
    return isTest;
  }

  public int getMessageId() {
    return messageId;
  }

  public String getPhoneNumber() {
    return phoneNumber;
  }

  public int getProfileId() {
    return profileId;
  }

  public int getContactId() {
    return contactId;
  }

  public int getSentType() {
    return sentType;
  }

  public int getStatusType() {
    return statusType;
  }

  /**
   * Only status 2 counts as sent; getSendStatus returns the raw value for every other case.
   */
  public boolean isSent() {
    return status == 2;
  }

  public int getSendStatus() {
    return status;
  }

  public int getRunId() {
    return runId;
  }

}
