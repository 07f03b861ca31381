/*
 * Keeps the set of keyword billing plans the user holds as rows of billing ids in the
 * keywordsubscriptions table. Each row points at a plan row in keywordiabilling by its _id. Writes
 * go through addSubscription, which skips ids already present, and deleteSubscription;
 * refreshExisting applies a whole purchase list through those two inside one transaction. Reads
 * join the two tables: getCurrentSubscriptions builds plan objects, and getKeywordCount sums the
 * plans' keyword counts. Instances use the SQLiteDatabase handed to the constructor, while the
 * static helpers take a handle as a parameter and need no instance.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.KeywordBillingData;

import java.util.ArrayList;

import app.logging.Logger;

public class KeywordSubscriptionsTbl {
    /**
     * Projection for the existence checks; only whether a row comes back matters, not the values
     * read.
     */
    public static final String[] ID_COLUMNS = {
            "_id", "billing_id"};
    // Sum of keyword counts over all subscribed billing plans
    private static final String SUM_COUNT_SQL = "SELECT SUM(" + "keywordiabilling" + "." + "count"
            + ") FROM " + "keywordsubscriptions" + " INNER JOIN " + "keywordiabilling" + " ON " + "keywordsubscriptions" + "." + "billing_id" + "=" + "keywordiabilling" + "." + "_id";
    /**
     * Passed as the table argument of query, so every subscription row comes back even when no
     * plan row matches, with the plan columns then NULL.
     */
    private static final String JOIN_SQL = "keywordsubscriptions" + " LEFT JOIN " + "keywordiabilling" + " ON " + "keywordsubscriptions" + "." + "billing_id" + " = " + "keywordiabilling" + "." + "_id";
    /**
     * The billing id is bound through selection arguments rather than spliced into the SQL text.
     */
    private static final String WHERE_BILLING_ID = "billing_id" + "=?";
    /**
     * The handle is never opened or closed by this class; callers own its lifetime.
     */
    private SQLiteDatabase database;

    public KeywordSubscriptionsTbl(SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * Inserts the plan with billing id 5 directly, with no existence check unlike addSubscription,
     * and reports whether the insert succeeded.
     */
    public static boolean addBuiltInSubscription(SQLiteDatabase database) {
        Logger.debug("KeywordSubscriptionsTbl", "addBuildInKeywordSubscription V2");
        return insertSubscription(database, 5);
    }

    private static boolean insertSubscription(SQLiteDatabase database, int billingId) {
        ContentValues values = new ContentValues();
        values.put("billing_id", Integer.valueOf(billingId));
        // SQLiteDatabase.insert returns the new row ID, or -1 on failure, which is why any value
        // above -1 counts as success.
        long rows = database.insert("keywordsubscriptions", null, values);
        Logger.debug("KeywordSubscriptionsTbl", "addBuildInKeywordSubscription billingId=" + billingId + " row ID=" + rows);
        return rows > -1;
    }

    private boolean isKeywordSubscriptionExist(int billingId) {
        Cursor c = null;
        boolean toReturn = false;

        try {
            // Any row with this billing id makes the result true; a query failure is logged and
            // reported as false.
            c = database.query("keywordsubscriptions", ID_COLUMNS, WHERE_BILLING_ID, new String[]{
                    String.valueOf(billingId)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                toReturn = true;
            }

        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.error("KeywordSubscriptionsTbl", "isKeywordSubscriptionExist Exception " + ex.getMessage(), ex);
        } finally {
            if (c != null)
                c.close();
        }

        if (Logger.enabled) {
            Logger.debug("KeywordSubscriptionsTbl", "isKeywordSubscriptionExist billingId=" + billingId + " isExist=" + toReturn);
        }

        return toReturn;
    }

    //---------------------------PUBLIC-------------------------------------
    public void addSubscription(int billingId) {
        // Checking first means a repeat purchase of the same plan leaves a single row; the
        // insert's row ID is only logged and nothing is returned to the caller.
        if (!isKeywordSubscriptionExist(billingId)) {
            ContentValues values = new ContentValues();
            values.put("billing_id", Integer.valueOf(billingId));

            long rowID = database.insert("keywordsubscriptions", null, values);

            if (Logger.enabled) {
                Logger.debug("KeywordSubscriptionsTbl", "addRow billingId=" + billingId + " id=" + rowID);
            }
        }
    }

    public void deleteSubscription(int billingId) {
        // Removes every row carrying this billing id, not just one; deleting an absent id removes
        // zero rows and is not an error.
        int removedCount = database.delete("keywordsubscriptions", WHERE_BILLING_ID,
                new String[]{String.valueOf(billingId)});

        if (Logger.enabled) {
            Logger.debug("KeywordSubscriptionsTbl", "deleteSubscription billingId=" + billingId + " count=" + removedCount);
        }
    }

    /**
     * Returns null, not an empty list, both when no subscription exists and when the query throws,
     * so callers must check for null.
     */
    public ArrayList<KeywordBillingData> getCurrentSubscriptions() {

        Cursor c = null;
        try {
            final String COLUMN_BILLING_ID = "keywordsubscriptions"
                    + "." + "billing_id";
            final String COLUMN_GOOGLE_SKU = "keywordiabilling"
                    + "." + "google_sku";
            final String COLUMN_COUNT = "keywordiabilling"
                    + "." + "count";
            final String COLUMN_PERIOD = "keywordiabilling"
                    + "." + "period";
            final String COLUMN_PERIOD_DESCRIPTION = "keywordiabilling"
                    + "." + "period_description";

            String[] QUERY_COLUMNS = {COLUMN_BILLING_ID, COLUMN_GOOGLE_SKU, COLUMN_COUNT, COLUMN_PERIOD, COLUMN_PERIOD_DESCRIPTION};
            // The leading true makes the query DISTINCT, so identical joined rows collapse; rows
            // come in descending billing id, e.g. ids 2 and 5 are returned as 5 then 2.
            c = database.query(true, JOIN_SQL, QUERY_COLUMNS, null, null, null, null, COLUMN_BILLING_ID + " desc", null, null);

            if (c != null && c.moveToFirst()) {
                ArrayList<KeywordBillingData> keywordsIablingList = new ArrayList<KeywordBillingData>();
                do {
                    final int BILLING_ID_IDX = 0;
                    final int GOOGLE_SKY_IDX = 1;
                    final int COUNT_IDX = 2;
                    final int PERIOD_IDX = 3;
                    final int PERIOD_DESCRIPTION_IDX = 4;

                    // These indices follow the order of QUERY_COLUMNS; reordering that array
                    // without changing them would read the wrong columns.
                    int _id = c.getInt(BILLING_ID_IDX);
                    String google_sky = c.getString(GOOGLE_SKY_IDX);
                    int count = c.getInt(COUNT_IDX);
                    int period = c.getInt(PERIOD_IDX);
                    String periodDescription = c.getString(PERIOD_DESCRIPTION_IDX);

                    // Because of the LEFT JOIN, a subscription whose plan row is missing still
                    // yields an object, built from the NULL plan columns of the cursor.
                    KeywordBillingData data = new KeywordBillingData(_id, google_sky, count, period, periodDescription);

                    Logger.debug("KeywordSubscriptionsTbl", "getCurrentSubscriptions next subscription " + data.toString());

                    keywordsIablingList.add(data);

                } while (c.moveToNext());
                if (Logger.enabled)
                    Logger.debug("KeywordSubscriptionsTbl", "getCurrentSubscriptions list size=" + keywordsIablingList.size());

                return keywordsIablingList;
            }

        } catch (Exception ex) {
            if (Logger.enabled) {
                Logger.error("KeywordSubscriptionsTbl", "getCurrentSubscriptions Exception " + ex.getMessage(), ex);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Sums over an INNER JOIN, so subscriptions without a matching plan row add nothing; a query
     * failure yields 0.
     */
    public int getKeywordCount() {
        int toReturn = 0;

        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SUM_COUNT_SQL, null);

            if (cursor != null && cursor.moveToFirst()) {
                long countLong = (long) cursor.getLong(0);
                if (Logger.enabled) {
                    Logger.debug("KeywordSubscriptionsTbl", "getKeywordCount count=" + countLong);
                }
                // Clamps to the int range: a sum of 3000000000 becomes 2147483647 instead of
                // wrapping to a negative number.
                toReturn = (int) ( (countLong > Integer.MAX_VALUE) ? Integer.MAX_VALUE : countLong);
            }
        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.error("KeywordSubscriptionsTbl", "getKeywordCount Exception " + ex.getMessage(), ex);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return toReturn;
    }

    /**
     * Same lookup as isKeywordSubscriptionExist, but it logs both outcomes; errors are logged and
     * answered with false.
     */
    public boolean isSubscriptionExist(int billingId) {
        Cursor c = null;
        try {
            c = database.query("keywordsubscriptions", ID_COLUMNS,
                    WHERE_BILLING_ID, new String[]{String.valueOf(billingId)}, null, null, null);

            if (c != null && c.moveToFirst()) {
                if (Logger.enabled) {
                    Logger.debug("KeywordSubscriptionsTbl", "isSubscriptionExist TRUE for billing_id=" + billingId);
                }
                return true;
            }
        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.error("KeywordSubscriptionsTbl", "getKeywordCount Exception " + ex.getMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (Logger.enabled) {
            Logger.debug("KeywordSubscriptionsTbl", "isSubscriptionExist FALSE for billing_id=" + billingId);
        }
        return false;
    }

    /**
     * Syncs the table with purchase state: purchased entries are ensured present and the billing
     * ids of all others are removed, e.g. [plan 3 purchased, plan 4 not] leaves a row for 3 and
     * none for 4.
     */
    public void refreshExisting(ArrayList<KeywordBillingData> purshasedDataList) {
        // A null or empty list is a no-op, so this call never clears all subscriptions.
        if (purshasedDataList == null || purshasedDataList.size() == 0) {
            if (Logger.enabled) {
                Logger.debug("KeywordSubscriptionsTbl", "refreshExisting purshasedDataList is Empty. Return.");
            }
            return;
        }

        if (Logger.enabled) {
            Logger.debug("KeywordSubscriptionsTbl", "refreshExisting size=" + purshasedDataList.size());
        }

        // addSubscription and deleteSubscription run on the same database, so they join this
        // transaction; if any throws, setTransactionSuccessful is skipped and endTransaction rolls
        // back the whole batch.
        try {
            database.beginTransaction();
            for (KeywordBillingData data : purshasedDataList) {
                if (data.isPurchased()) {
                    addSubscription(data.getBillingId());
                } else {
                    deleteSubscription(data.getBillingId());
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Logger.enabled) {
                Logger.error("KeywordSubscriptionsTbl", "refreshExisting Exception=" + ex.getMessage(), ex);
            }
        } finally {
            database.endTransaction();
        }

    }

    /**
     * Alternate names that delegate straight to the methods above with the same behavior.
     */
    public void addPurchase(int billingId) { addSubscription(billingId); }
    public void markOwned(int billingId) { addSubscription(billingId); }
    public boolean hasSubscription(int billingId) { return isSubscriptionExist(billingId); }
    public void updatePurchases(ArrayList<KeywordBillingData> purchased) { refreshExisting(purchased); }
    public int getPaidKeywordsCount() { return getKeywordCount(); }
}
