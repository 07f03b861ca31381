/*
 * Stores one next on/off time pair per profile in the SQLite table activeProfilesNextTimes, over a
 * database handed in by the package. saveProfileTime first checks whether a row exists for the
 * profile id and then inserts or updates, so rows are keyed in practice by current_profile_id and
 * not by _id. Reads go through the fixed projection, whose column order readProfileTime relies on
 * by index. The lookup, delete and read methods log and swallow exceptions and return false,
 * nothing or a possibly empty list; saveProfileTime has no try block of its own.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.ActiveProfileTimesData;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.List;

public class ActiveProfilesNextTimesTable {

    /**
     * Provided by the caller through the package-private constructor; this class neither opens nor
     * closes it.
     */
    private SQLiteDatabase database;

    /**
     * Column order is fixed: readProfileTime reads indexes 0 to 4 in exactly this order, so adding
     * or moving a column here means changing those indexes.
     */
    private static final String[] projection = {
            "_id",
            "time_on",
            "time_off",
            "current_profile_id",
            "repeated"
    };


    ActiveProfilesNextTimesTable(SQLiteDatabase database) {
        this.database = database;
    }


    /**
     * True when at least one row has the given profile id. A query failure is logged and reported
     * as false, which makes saveProfileTime insert a new row.
     */
    private boolean existsForProfile(int currentProfileId) {
        try {
            String selection =
                    "current_profile_id" + "=?";
            String[] selectionArgs = {String.valueOf(currentProfileId)};

            try (Cursor cursor = database.query(
                    "activeProfilesNextTimes",  // The table to query
                    projection,                 // The columns to return
                    selection,                  // The columns for the WHERE clause
                    selectionArgs,              // The values for the WHERE clause
                    null,                       // don't group the rows
                    null,                       // don't filter by row groups
                    null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    Logger.log("ActiveProfilesNextTimesTbl", "existDataForProfile profileId=" + currentProfileId + " is true");
                    return true;
                }
            }
        } catch(Exception exception){
            Logger.logError("ActiveProfilesNextTimesTbl", "Error existDataForProfile " + exception.getMessage(), exception);
        }

        Logger.log("ActiveProfilesNextTimesTbl", "existDataForProfile profileId="+currentProfileId+" is false");

        return false;
    }


    /**
     * Upsert by profile id: with no existing row the values are inserted and SQLite assigns _id;
     * otherwise every row with that id is overwritten and keeps its _id, because the values never
     * contain _id. For example, saving profile 7 twice leaves a single row for 7 holding the
     * second times.
     */
    public void saveProfileTime(ActiveProfileTimesData data) {

        ContentValues values = toContentValues(data);

        if(!existsForProfile(data.getProfileId())) {
            long rowId = database.insert("activeProfilesNextTimes", null, values);

            Logger.log("ActiveProfilesNextTimesTbl", "add rowId=" + rowId + " ActiveProfileTime " + data.toString());
        } else {
            int rowsUpdated = database.update(
                    "activeProfilesNextTimes",
                    values,
                    "current_profile_id" + "=?",
                    new String[] {String.valueOf(data.getProfileId())});

            Logger.log("ActiveProfilesNextTimesTbl", "update ActiveProfileTime numberOfRowsAffected=" + rowsUpdated+" "+data.toString());
        }
    }

    private ActiveProfileTimesData readProfileTime(Cursor cursor) {
        int recordId = cursor.getInt(0);
        long onTime = cursor.getLong(1);
        long offTime = cursor.getLong(2);
        int profileId = cursor.getInt(3);
        // Only a stored 1 counts as repeated; any other integer is read as false.
        boolean isRepeated = (cursor.getInt(4)==1);

        return new ActiveProfileTimesData(recordId, onTime, offTime, profileId, isRepeated);

    }

    private static ContentValues toContentValues(ActiveProfileTimesData profileTimesData) {

        ContentValues values = new ContentValues();
        values.put("time_on", profileTimesData.getTimeOn()); //on time
        values.put("time_off", profileTimesData.getTimeOff()); // off time
        values.put("current_profile_id", profileTimesData.getProfileId());
        // The boolean is bound to SQLite as 1 or 0, which readProfileTime turns back into true or
        // false.
        values.put("repeated", profileTimesData.isRepeated());
        return values;
    }

    /**
     * Removes every row for the profile; zero matching rows is not an error, and the count is only
     * logged.
     */
    public void deleteForProfile(int currenctProfileId) {
        try {
            int rowsRemoved =
                    database.delete("activeProfilesNextTimes", "current_profile_id" + "=?", new String[]{String.valueOf(currenctProfileId)});
            
            Logger.log("ActiveProfilesNextTimesTbl", "delete ActiveProfileTimes profileId=" + currenctProfileId + " rows=" + rowsRemoved);
        } catch(Exception exception){
            Logger.logError("ActiveProfilesNextTimesTbl", "Delete ActiveProfileTimes profileId=" + currenctProfileId + " exception : " + exception.toString(), exception);
        }
    }

    public void deleteAll() {
        try {
            // A null where clause deletes every row in the table.
            int rowsRemoved =
                    database.delete("activeProfilesNextTimes", null, null);

            Logger.log("ActiveProfilesNextTimesTbl", "deleteAll rows=" + rowsRemoved);
        } catch(Exception exception){
            Logger.logError("ActiveProfilesNextTimesTbl", "deleteAll exception : " + exception.toString(), exception);
        }
    }

    /**
     * Returns every stored row, latest time_on first. On error the rows read so far are kept and
     * the rest are dropped, so the result may be partial or empty, but it is never null.
     */
    public List<ActiveProfileTimesData> getPotentialWorkingNowProfiles() {
        Logger.log("ActiveProfilesNextTimesTbl", "getPotentialWorkingNowProfiles");
        List<ActiveProfileTimesData> potentialWorkingNowProfiles = new ArrayList<>();

        try {
            try (Cursor cursor = database.query(
                    "activeProfilesNextTimes",  // The table to query
                    projection,                 // The columns to return
                    null,                  // The columns for the WHERE clause
                    null,              // The values for the WHERE clause
                    null,                       // don't group the rows
                    null,                       // don't filter by row groups
                    "time_on"+" desc"
            )) {
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        ActiveProfileTimesData data = readProfileTime(cursor);
                        Logger.log("ActiveProfilesNextTimesTbl", "getPotentialWorkingNowProfiles=" + data.toString());
                        potentialWorkingNowProfiles.add(data);
                    }
                }
            }
        } catch(Exception exception){
            if(Logger.enabled) Logger.logError("ActiveProfilesNextTimesTbl", "Error getPotentialWorkingNowProfiles "+exception.getMessage(), exception);
        }

        return potentialWorkingNowProfiles;
    }

}
