/*
 * Keeps the current profile id in a single row of currentWorkingProfile whose _id is always 1.
 * Setting replaces the table's contents with that one row. Reading returns current_profile_id from
 * the first row, or -1 if the table is empty or the query throws.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.Logger;

public class CurrentWorkingProfileTable {

  private SQLiteDatabase database;
  private static final String[] PROJECTION = {"_id",
      "current_profile_id"};

  CurrentWorkingProfileTable(SQLiteDatabase database) {
    this.database = database;
  }

  private static ContentValues buildProfileValues(int id) {
    ContentValues cv = new ContentValues();
    cv.put("_id", 1);
    cv.put("current_profile_id", id);
    return cv;
  }

  int getCurrentProfileId() {
    try (Cursor cursor = database.query("currentWorkingProfile",
        PROJECTION, null, null, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        int profileId = cursor.getInt(1);
        Logger.d("CurrentWorkingProfileTbl", "getCurrentWorkingProfileId=" + profileId);
        return profileId;
      }
    } catch (Exception e) {
      Logger.e("CurrentWorkingProfileTbl", "Error getCurrentWorkingProfileId "+e.getMessage(), e);
    }
    return -1;
  }

  /**
   * Deleting all rows first keeps exactly one row, because inserting another row with _id 1 would
   * conflict with the existing one.
   */
  void setCurrentProfileId(int id) {
    ContentValues cv = buildProfileValues(id);
    database.delete("currentWorkingProfile", null, null);
    ContentValues cv1 = buildProfileValues(id);
    database.insert("currentWorkingProfile", null, cv1);

    Logger.d("CurrentWorkingProfileTbl", "setCurrentWorkingProfileId=" + id);
  }
}
