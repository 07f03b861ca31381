/*
 * Keeps per-status subscription texts, one row per type and status, each holding a keywords string
 * and a message. initDefaultStatuses seeds seven rows with status -1 inside one transaction, and
 * getSubscriptions reads all rows of one status. saveSubscriptionData, saveSubscriptions and
 * updateSubscription only update existing rows. They match a row by its type and status pair
 * rather than by _id, so they never create a row for a pair that has none.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;
import com.zalneren.callsautoresponder.data.SubscriptionData;

import java.util.ArrayList;

public class GeneralSubscriptionTable {

    private static final String TAG = "GeneralSubscriptionTbl";

    public static final String TABLE = "general_subscription";

    public static final String TYPE = "type";
    public static final String STATUS_ID = "status_id";
    public static final String KEYWORDS = "keywords";
    public static final String MESSAGE = "message";

    private SQLiteDatabase db;

    public static final String createTableSql = "create table " + TABLE + "(" +
            BaseColumns._ID + " integer primary key, " +
            TYPE + " integer, " +
            STATUS_ID + " integer, " +
            KEYWORDS + " varchar(200), " +
            MESSAGE + " text not null);";

    /**
     * Projection that getSubscriptions passes to the query; each resulting row is turned into a
     * SubscriptionData by its cursor constructor.
     */
    public static final String[] columns = new String[] {BaseColumns._ID, TYPE, STATUS_ID, KEYWORDS, MESSAGE};

    public static final String statusSelection = STATUS_ID + "=?";
    /**
     * Type plus status picks the single row that the save methods update, while statusSelection
     * alone selects every type of one status.
     */
    public static final String typeStatusSelection = TYPE + "=? AND " + STATUS_ID + "=?";

    public GeneralSubscriptionTable(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Builds insert values for every column except _ID, which SQLite assigns as the integer
     * primary key. Null keywords and messages become empty strings, which also satisfies the
     * not-null message column.
     */
    private static ContentValues getContentValues(SubscriptionData data, SQLiteDatabase db) {
        if (Logger.enabled) Logger.debug(TAG, "getContentValues for " + data.toString());
        ContentValues values = new ContentValues();
        values.put(TYPE , data.getType());
        values.put(STATUS_ID, data.getStatusId());
        values.put(KEYWORDS, data.getKeywords() != null ? data.getKeywords() : "");
        values.put(MESSAGE, data.getMessage() != null ? data.getMessage() : "");

        return values;
    }

    // Default subscription entries of types 1..7, not bound to any status (-1)
    private static SubscriptionData[] getDefaultSubscriptions(Context context) {
        ArrayList<SubscriptionData> statuses = new ArrayList<SubscriptionData>();
        statuses.add(new SubscriptionData(1, -1, context.getString(R.string.opt_out_default_msg)));
        statuses.add(new SubscriptionData(2, -1, context.getString(R.string.opt_out_replay_keyword_default), context.getString(R.string.opt_out_replay_default_msg)));
        statuses.add(new SubscriptionData(3, -1, context.getString(R.string.opt_in_keyword_default), context.getString(R.string.opt_in_default_msg)));
        statuses.add(new SubscriptionData(4, -1, context.getString(R.string.legal_msg_default)));
        statuses.add(new SubscriptionData(5, -1, ""));
        statuses.add(new SubscriptionData(6, -1, context.getString(R.string.help_reply_keyword_default), context.getString(R.string.help_reply_default_msg)));
        statuses.add(new SubscriptionData(7, -1, "", context.getString(R.string.privacy_default_msg)));

        return statuses.toArray(new SubscriptionData[statuses.size()]);
    }

    /**
     * Static and given the database directly, so it runs without an instance. All seven inserts
     * share one transaction. An exception in the loop is logged and swallowed,
     * setTransactionSuccessful is then skipped, and endTransaction rolls back whatever was already
     * inserted.
     */
    public static void initDefaultStatuses(Context context, SQLiteDatabase db){

        SubscriptionData[] arrStatuses = getDefaultSubscriptions(context);

        try{
            db.beginTransaction();

            for(int i = 0; i < arrStatuses.length; i++) {
                db.insert(TABLE, null, getContentValues(arrStatuses[i], db));
            }

            db.setTransactionSuccessful();
        } catch(Exception ex) {
            if (Logger.enabled) Logger.error(TAG, "Init Default Statuses exception : " + ex.toString(), ex);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Returns every row of the given status as a list, which is empty when none match. Null comes
     * back only if the query throws or yields no cursor. For example, right after seeding,
     * statusId -1 gives the seven default rows.
     */
    public ArrayList<SubscriptionData> getSubscriptions(int statusId) {
        if (Logger.enabled) Logger.debug(TAG, "getSubscriptions statusId=" + statusId);

        AppDatabase.printTable(db, TABLE);

        Cursor c = null;
        try {
            c = db.query(TABLE, columns, statusSelection, new String[] {String.valueOf(statusId)}, null, null, null);

            if (c != null) {
                ArrayList<SubscriptionData> results = new ArrayList<SubscriptionData>();

                while (c.moveToNext()) {
                    SubscriptionData idata = new SubscriptionData(c);
                    results.add(idata);
                }

                return results;
            }
        } catch (Exception ex) {
            if (Logger.enabled) Logger.error(TAG, "getSubscriptions exception=" + ex.getMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Writes only keywords and message, storing nulls as empty strings; type and status serve
     * purely as match keys. The affected row count is only logged, so a pair with no row leaves
     * the table unchanged and raises no error.
     */
    public void saveSubscriptionData(SubscriptionData data) {
        if (Logger.enabled) Logger.debug(TAG, "saveSubscriptionData for " + data.toString());

        ContentValues values = new ContentValues();
        values.put(KEYWORDS, data.getKeywords() != null ? data.getKeywords() : "");
        values.put(MESSAGE, data.getMessage() != null ? data.getMessage() : "");

        int rows = db.update(TABLE, values, typeStatusSelection, new String[] {String.valueOf(data.getType()), String.valueOf(data.getStatusId())});

        if (Logger.enabled) Logger.debug(TAG, "saveSubscriptionData for id=" + data.getId() + " rows=" + rows);
    }



    /**
     * Runs each update inside one transaction. saveSubscriptionData does not catch, so an
     * exception stops the loop and is logged here. Because setTransactionSuccessful is never
     * reached, endTransaction then rolls back the earlier updates. A null list fails the same way.
     */
    public void saveSubscriptions(ArrayList<SubscriptionData> subscriptions) {
        if (Logger.enabled) Logger.debug(TAG, "saveSubscriptions");

        try{
            db.beginTransaction();

            for(SubscriptionData data : subscriptions) {
                saveSubscriptionData(data);
            }

            db.setTransactionSuccessful();

        } catch(Exception ex) {
            if (Logger.enabled) Logger.error(TAG, "saveSubscriptions exception=" + ex.getMessage(), ex);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Same update-only behavior as saveSubscriptionData, with identical matching by type and
     * status.
     */
    public void updateSubscription(SubscriptionData data) { saveSubscriptionData(data); }
}
