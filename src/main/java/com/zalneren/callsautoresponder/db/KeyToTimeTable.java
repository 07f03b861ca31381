/*
 * Records the time stored for each profile and key, and answers whether a key was responded to
 * within a time window. insertData replaces the row for a profile and key pair. getTimeByKey looks
 * only at the key across all profiles and takes the newest time, and containsKey and
 * isRespondedWithin build on it. The delete methods clear rows by profile, by profile and key, or
 * all at once, logging errors rather than rethrowing them.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.logging.Logger;

import java.text.SimpleDateFormat;

public class KeyToTimeTable {

    private static final String TAG = "KeyToTimeTbl";

    public static final String TABLE = "sentToNumbers";

    public static final String PROFILE_ID = "profile_id";
    public static final String KEY = "key";
    public static final String TIME = "time";

    private SQLiteDatabase db;

    public static final String keyWhereClause = KEY + "=?";
    private static final String profileIdWhereClause = PROFILE_ID + "=?";
    private static final String profileIdAndKeyWhereClause = PROFILE_ID + "=? AND " + KEY + "=?";
    private static final String timeWhereClause = TIME + "<?";
    private static final String[] timeColumns = new String[]{TIME};

    /**
     * Shared formatter used only for building log output in insertData and isRespondedWithin.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");


    public KeyToTimeTable(SQLiteDatabase db) {
            this.db = db;
    }

    /**
     * Plain insert that keeps any earlier rows for the same pair; a null key is stored as an empty
     * string. Returns the new row id, or -1 when the insert fails.
     */
    public static long insertRecord(SQLiteDatabase db, int profileId, String key, long time) {
        Logger.debug(TAG, "-- insertData key=" + key + " time=" + new SimpleDateFormat("HH:mm:ss.SSS").format(time) + " long time=" + time);

        ContentValues values = new ContentValues();
        values.put(PROFILE_ID, profileId);
        values.put(KEY, key != null ? key : "");
        values.put(TIME, time);

        long id = db.insert(TABLE, null, values);

        Logger.debug(TAG, "insert data by id " + id);

        return id;
    }

    /**
     * True only for a positive time. A missing key, a query error (both reported as -1) or a
     * stored time of 0 all give false.
     */
    public boolean containsKey(String key) {
        Logger.debug(TAG, "containsKey key=" + key);

        long time = getTimeByKey(key);

        return (time > 0);
    }

    public void deleteAll() {
        try {
            db.delete(TABLE, null, null);
            if (Logger.enabled) Logger.debug(TAG, "delete all");
        } catch(Exception ex) {
            if (Logger.enabled) Logger.warn(TAG, "Delete Phone Data exception : " + ex.toString());
        }
    }

    public void deleteByProfileId(int profileId) {
        Logger.debug(TAG, "deleteByProfileId profileId=" + profileId);

        try {
            int rowsCount = db.delete(TABLE, profileIdWhereClause, new String[]{String.valueOf(profileId)});
            if (Logger.enabled) Logger.debug(TAG, "delete rows count=" + rowsCount);
        } catch(Exception ex) {
            if (Logger.enabled) Logger.warn(TAG, "Delete Phone Data exception : " + ex.toString());
        }
    }

    public void deleteByProfileIdAndKey(int profileId, String key) {
        if (Logger.enabled) Logger.debug(TAG, "deleteByProfileIdAndKey profileId=" + profileId + " key=" + key);

        try {
            db.delete(TABLE, profileIdAndKeyWhereClause, new String[]{String.valueOf(profileId), key});
        } catch(Exception ex) {
            if (Logger.enabled) Logger.warn(TAG, "deleteByKey exception : " + ex.toString());
        }
    }

    // Returns the latest stored time for the key, or -1 when none is found
    public long getTimeByKey(String key) {
        if (Logger.enabled) Logger.debug(TAG, "##############  PRINT TABLE    key="+key);
        AppDatabase.printTable(db, "sentToNumbers");

        if (Logger.enabled) Logger.debug(TAG, "getTimeByKey key=" + key);

        Cursor c = null;
        try {
            // Sorting by time descending makes the first row the newest across all profiles; for
            // example, rows with 1000 and 5000 give 5000.
            c = db.query(TABLE, timeColumns, keyWhereClause, new String[] {key}, null, null, TIME + " desc");

            if (c != null) {
                if (c.moveToNext()) {
                    long time = c.getLong(0);

                    Logger.debug(TAG, "###### getTimeByKey key=" + key + " time=" + time);

                    return time;
                }
            }

            Logger.debug(TAG, "###### getTimeByKey key=" + key + " NOT FOUND");
        } catch (Exception ex) {
            if (Logger.enabled) Logger.error(TAG, "Error getTimeByKey key=" + key, ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return -1;
    }

    /**
     * Deleting the profile and key pair first keeps at most one row for that pair once it is
     * written through here. Returns the row id from insertRecord.
     */
    public long insertData(int profileId, String key, long timestamp) {
        Logger.debug(TAG,"insertData profileId="+profileId+" key=" + key + " time=" + dateFormat.format(timestamp));

        deleteByProfileIdAndKey(profileId, key);

        return insertRecord(db, profileId, key, timestamp);
    }

    /**
     * Worked case: nowTime 10000, stored 7000 and millisecDiff 5000 give a diff of 3000 and true.
     * With a stored 4000 the diff is 6000, which is not below the window, so the result is false.
     * A stored time later than nowTime makes diff negative and so counts as within the window.
     */
    public boolean isRespondedWithin(String key, long nowTime, long millisecDiff) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");

        long respondedTime = getTimeByKey(key);

        Logger.debug(TAG, "respondedInMinTimeDiff key=" + key + " now=" + sdf.format(nowTime) + " millisecDiff="+millisecDiff +" respondedTime=" + respondedTime);

        if (respondedTime < 0) {
            Logger.debug(TAG, "respondedInMinTimeDiff respond false");
            return false;
        }

        // A stored time of exactly 0 is treated the same as no response.
        if (respondedTime > 0) {
            if (Logger.enabled) Logger.debug(TAG, "last responded time=" + dateFormat.format(respondedTime)+" = " + respondedTime);

            long diff = nowTime - respondedTime;
            Logger.debug(TAG, "diff=" + diff);
            boolean respond = (diff < millisecDiff);
            Logger.debug(TAG, "respondedInMinTimeDiff respond=" + respond);

            return respond;
        } else {
            Logger.debug(TAG, "respondedInMinTimeDiff respond false");
            return false;
        }
    }

}
