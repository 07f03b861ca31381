/*
 * Holds a message and optional keywords tied to a status id and a type code, built in code or from
 * a cursor row. The static finders scan a list for the first entry of a given type.
 */
package com.zalneren.callsautoresponder.data;

import android.database.Cursor;

import java.util.ArrayList;

public class SubscriptionData {

  private int id;
  private int statusId;
  private int type;
  private String message;
  private String keywords;

  /**
   * Leaves keywords null and id 0.
   */
  public SubscriptionData(int type, int statusId, String message) {
    this.type = type;
    this.statusId = statusId;
    this.message = message;
  }

  /**
   * A linear scan that returns the first match's keywords, so entries later in the list with the
   * same type are never reached. Null means either no entry of that type or a match whose keywords
   * are null. A null list throws NullPointerException.
   */
  public static String findKeywordsByType(ArrayList<SubscriptionData> list, int type) {
    for (SubscriptionData sd : list) {
      if (type == sd.getType()) {
        return sd.getKeywords();
      }
    }
    return null;
  }

  /**
   * Follows the same first-match rule as findKeywordsByType but returns the message.
   */
  public static String findMessageByType(ArrayList<SubscriptionData> list, int type) {
    for (SubscriptionData sd : list) {
      if (type == sd.getType()) {
        return sd.getMessage();
      }
    }
    return null;
  }

  public SubscriptionData(int type, int statusId, String keywords, String message) {
    this.type = type;
    this.statusId = statusId;
    this.keywords = keywords;
    this.message = message;
  }

  /**
   * Reads columns 0 to 4 in order as id, type, status id, keywords and message; the cursor must
   * already be on a row.
   */
  public SubscriptionData(Cursor cursor) {
    id = cursor.getInt(0);
    type = cursor.getInt(1);
    statusId = cursor.getInt(2);
    keywords = cursor.getString(3);
    message = cursor.getString(4);

  }

  public int getId() {
    return id;
  }

  public String getKeywords() {
    return keywords;
  }

  public String getMessage() {
    return message;
  }

  public int getStatusId() {
    return statusId;
  }

  public int getType() {
    return type;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("SubscriptionData id=").append(id).append(" type=").append(type).append(" statusId=").append(statusId).append(" keywords=").append(keywords).append(" message=").append(message);
    return sb.toString();
  }

}
