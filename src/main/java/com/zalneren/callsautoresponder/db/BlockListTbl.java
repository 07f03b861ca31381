/*
 * Keeps the SQLite "block_lists" table, where each row belongs to a status through status_id and
 * holds either a single phone or a start and end range, all stored as strings. createTableSql
 * gives the schema; the other methods insert, delete by a list of ids and query by status through
 * the database given to the constructor. insertAll sends each BlockData to insertPhone or
 * insertRange according to its type. Errors are turned into -1, null or 0 and logged only when
 * Logger.enabled is set.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.BlockData;

import java.util.ArrayList;

public class BlockListTbl {

    private static final String TAG = "BlockListTbl";
    private SQLiteDatabase database;

    private static final String[] idColumns = { "id" };
    /**
     * getBlockList reads by position against this order: 0 is id, 2 phone, 3 start_range and 4
     * end_range, so reordering it changes which field gets which value.
     */
    public static final String[] columns = {
            "id",
            "status_id",
            "phone",
            "start_range",
            "end_range",
    };

    /**
     * Since insertPhone writes only phone and insertRange only the two range columns, a phone row
     * has null ranges and a range row a null phone.
     */
    public static final String createTableSql =
            "create table "
                    + "block_lists"
                    + "("
                    + "id"
                    + " integer primary key autoincrement, "
                    + "status_id"
                    + " integer, "
                    + "phone"
                    + " VARCHAR(50),"
                    + "start_range"
                    + " VARCHAR(50), "
                    + "end_range"
                    + " VARCHAR(50));";

    private static final String statusWhere = "status_id" + "=?";
    public static final String idWhere = "id" + "=?";

    public BlockListTbl(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Entries with any other type are skipped without a log, and the -1 from a rejected phone or
     * range is ignored, so the rest are still inserted.
     */
    public void insertAll(int status, ArrayList<BlockData> datas){
        for (BlockData data: datas){
            // type 1 is a single phone, type 2 a number range
            if (data.getType() == 1){
                insertPhone(status, data.getPhone());
            }else if (data.getType() == 2){
                insertRange(status, data.getStartRange(), data.getEndRange());
            }
        }
    }

    public void deleteByIds(ArrayList<Long> ids){
        // The ids are written straight into the SQL text of the IN clause, which is why delete is
        // called with null arguments.
        String where = "id" + " IN ("+ AppDatabase.joinIds(ids) +")";
        int count = database.delete("block_lists", where, null);
        if (Logger.enabled) Logger.d(TAG, "deleteDataFromBlockList from "+"block_lists"+" count=" + count + " rows.");
    }

    /**
     * Gives an empty list when the status has no rows and null only when the query throws or
     * yields no cursor.
     */
    public ArrayList<Long> getBlockListIds(int status){
        Cursor cursor = null;
        try {
            String[] whereArgs = {String.valueOf(status)};
            if (Logger.enabled) Logger.d(TAG, "getBlockListIds for status " + status);
            cursor = database.query("block_lists", idColumns, statusWhere, whereArgs, null, null, null);
            if (cursor == null) {
                return null;
            }
            ArrayList<Long> data = new ArrayList<Long>();
            int id;
            while (cursor.moveToNext()) {
                id = cursor.getInt(0);
                if (Logger.enabled) Logger.d(TAG, "next id="+id);
                data.add(Long.valueOf(id));
            }
            return data;
        } catch (Exception e) {
            if (Logger.enabled) Logger.e(TAG, "Error get Statuses", e);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Each BlockData receives id, phone and both ranges; whichever columns the row never set come
     * back as null.
     */
    public ArrayList<BlockData> getBlockList(int status){
        Cursor cursor = null;
        try {
            String[] whereArgs = {String.valueOf(status)};
            if (Logger.enabled) Logger.d(TAG, "getBlockList for status " + status);
            cursor = database.query("block_lists", columns, statusWhere, whereArgs, null, null, null);
            if (cursor == null) {
                return null;
            }
            ArrayList<BlockData> datas = new ArrayList<BlockData>();
            while (cursor.moveToNext()) {
                BlockData data = new BlockData();
                data.setId(cursor.getInt(0));
                data.setPhone(cursor.getString(2));
                data.setStartRange(cursor.getString(3));
                data.setEndRange(cursor.getString(4));

                if (Logger.enabled) Logger.d(TAG, "next Block data: " + data.toString());
                datas.add(data);
            }
            return datas;
        } catch (Exception e) {
            if (Logger.enabled) Logger.e(TAG, "Error get Statuses", e);
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }


    /**
     * Counts by fetching just the id column and taking the cursor's row count, and returns 0 both
     * for an empty status and after an error, so callers cannot tell them apart.
     */
    public int getCount(int status) {
        if (Logger.enabled) Logger.d(TAG, "getCount Status " + status);
        Cursor cursor = null;
        try {
            String[] whereArgs = {String.valueOf(status)};
            cursor = database.query("block_lists", idColumns, statusWhere, whereArgs, null, null, null);
            if (cursor == null) {
                return 0;
            }
            // Returning from inside the try still runs the finally block, so the cursor is closed
            // after the count is read.
            return cursor.getCount();
        } catch (Exception e) {
            if (Logger.enabled) Logger.e(TAG, "Error getCount ", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return 0;
    }

    public long insertPhone(int status, String phone){
        // A null or empty phone is rejected with -1 before any insert is tried.
        if(TextUtils.isEmpty(phone)) return -1;

        long id = -1;
        try {
            ContentValues content = new ContentValues();
            content.put("status_id", status);
            content.put("phone", phone);
            id = database.insert("block_lists", null, content);
            if (Logger.enabled) Logger.d(TAG, "insertDataToBlockList insert id " + id + " for status " + status + " phoneNumber " + phone);
        } catch (Exception e) {
            if (Logger.enabled) Logger.e(TAG, "InsertDataToBlockList exception : " + e.toString());
            return -1;
        }
        return id;
    }
    public long insertRange(int status, String startRange, String endRange){
        // Both ends are required; for example start "100" with end "" returns -1 and writes
        // nothing.
        if(TextUtils.isEmpty(startRange) || TextUtils.isEmpty(endRange)) return -1;

        long id = -1;
        try {
            ContentValues content = new ContentValues();
            content.put("status_id", status);
            content.put("start_range", startRange);
            content.put("end_range", endRange);
            id = database.insert("block_lists", null, content);
            if (Logger.enabled) Logger.d(TAG, "insertDataToBlockList insert id " + id + " for status " + status + " startRange " + startRange+" endRange " + endRange);
        } catch (Exception e) {
            if (Logger.enabled) Logger.e(TAG, "InsertDataToBlockList exception : " + e.toString());
            return -1;
        }
        return id;
    }

    /**
     * These four forward unchanged to insertPhone, insertRange, getBlockListIds and getCount.
     */
    public long addNumber(int status, String phone) { return insertPhone(status, phone); }
    public long addRange(int status, String startRange, String endRange) { return insertRange(status, startRange, endRange); }
    public ArrayList<Long> getIdsByStatus(int status) { return getBlockListIds(status); }
    public int getBlockedCount(int status) { return getCount(status); }
}
