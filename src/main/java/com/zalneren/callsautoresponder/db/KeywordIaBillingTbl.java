/*
 * Stores in-app billing products in the SQLite table "keywordiabilling" and reads them back as
 * KeywordBillingData objects. initDefaultBillingData seeds the table once, in one transaction,
 * with five fixed rows that have no store sku plus the sku list from buildProductList. Later, an
 * instance wrapping the same database answers queries by id, by sku, by active flag or by having a
 * sku, and flips the active flag. toContentValues and readBillingData are the two ends of the row
 * mapping: one writes every column but _id, and the other reads a cursor laid out in COLUMNS
 * order.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.KeywordBillingData;

import java.util.ArrayList;
import java.util.List;

/**
 * Instance methods share the one database handle given to the constructor, while the static
 * seeding method takes its own handle; every query here targets the single table
 * "keywordiabilling".
 */
public class KeywordIaBillingTbl {

    /**
     * The position of each name is the cursor index that readBillingData reads, so _id is 0 and
     * sku_type is 10; reordering or inserting a name here shifts every index there.
     */
    public static final String[] COLUMNS = new String[]{
            "_id",
            "google_sku",
            "period",
            "count",
            "price",
            "active",
            "title",
            "price_description",
            "show_order",
            "period_description",
            "sku_type"};

    /**
     * Ascending order puts rows with show_order -1 ahead of rows numbered from 1 upward.
     */
    public static final String ORDER_BY_SHOW_ORDER = new StringBuilder()
            .append("show_order")
            .append(" ASC")
            .toString();

    public static final String WHERE_ID = new StringBuilder()
            .append("_id")
            .append("=?")
            .toString();

    public static final String WHERE_SKU = new StringBuilder()
            .append("google_sku")
            .append("=?")
            .toString();

    /**
     * A NULL google_sku also fails this test, because a comparison with NULL is never true in SQL,
     * so only rows holding non-empty text match.
     */
    public static final String WHERE_HAS_SKU = new StringBuilder()
            .append("google_sku")
            .append(" != ''")
            .toString();

    /**
     * readBillingData treats only the integer 1 as active, which matches the value this filter
     * selects.
     */
    public static final String WHERE_ACTIVE = new StringBuilder()
            .append("active")
            .append("=1")
            .toString();

    /**
     * Used by every instance method; the static initDefaultBillingData does not touch it.
     */
    private SQLiteDatabase db;

    public KeywordIaBillingTbl(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Like the other fixed rows, this one has an empty sku, is inactive and has show_order -1, so
     * the sku list and the has-sku query skip it; it differs from createInviteBonus10 only in its
     * count of 50.
     */
    private static KeywordBillingData createInviteBonus50() {
        return new KeywordBillingData(-1, "", 1, 50, "",
                false, "", "",
                -1, "", "");
    }

    private static KeywordBillingData createInviteBonus10() {
        return new KeywordBillingData(-1, "", 1, 10, "",
                false, "", "",
                -1, "", "");
    }

    /**
     * createBuildInTrial and createBuildInWeekTrial build rows that differ only in
     * period_description, which is empty here and holds the literal text "buildin_period_desc" in
     * the week variant.
     */
    private static KeywordBillingData createBuildInTrial() {
        return new KeywordBillingData(-1, "", 1, 2, "",
                false, "", "",
                -1, "", "");
    }

    private static KeywordBillingData createBuildInWeekTrial() {
        return new KeywordBillingData(-1, "", 1, 2, "",
                false, "", "",
                -1,
                "buildin_period_desc", "");
    }

    /**
     * Unlike the other fixed rows, this one carries a sku and the type "inapp", so getSkuList
     * reports it in the in-app list even though it is not active.
     */
    private static KeywordBillingData createTrialMonthly() {
        return new KeywordBillingData(-1, "keywordmarketingautoresponder.get.familar", 1,
                Integer.MAX_VALUE, "19.90",
                false, "", "", -1,
                "", "inapp");
    }

    /**
     * Builds the default purchasable products with their Google sku.
     *
     * @param context {@link Context}
     * @return array of products with it's Google sku
     */
    private static KeywordBillingData[] buildProductList(Context context) {
        // The list holds 27 products, of which only the lifetime one is typed "inapp" and the
        // other 26 are "subs"; every price is stored as the literal text given, including the part
        // in brackets.
        List<KeywordBillingData> billingDataList = new ArrayList<KeywordBillingData>();

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.1keyword", 1, 1, "2.99",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.2keyword", 1, 2, "5.99",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.3keyword", 1, 3, "8.49",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.4keyword", 1, 4, "10.99",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.5keyword", 1, 5, "12.99",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.10keyword", 1, 10, "22.99",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.50keyword", 1, 50, "99.99",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.100keyword", 1, 100, "149.99",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.unlimited", 1, Integer.MAX_VALUE, "199",
                false, "", "", -1, "", "subs"));

        // These two v2 rows have show_order 2 and 3 but stay inactive, so getAllActiveBillingData
        // leaves them out despite their order numbers.
        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.1keyword.v2", 1, 1, "5.99",
                false, "", "", 2, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.2keyword.v2", 1, 2, "8.99",
                false, "", "", 3, "", "subs"));

        // 3 months
        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.3month.1keyword", 3, 1, "8.49 ($2.80)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.3month.2keywords", 3, 2, "15.99 ($2.70)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.3month.3keyword", 3, 3, "22.99 ($2.60)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.3month.4keyword", 3, 4, "29.99 ($2.50)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.3month.5keyword", 3, 5, "34.99 ($2.40)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.3month.10keyword", 3, 10, "64.99 ($2.20)",
                false, "", "", -1, "", "subs"));


        // 12 months
        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.12month.1keyword", 12, 1, "32.99 ($2.70)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.12month.2keyword", 12, 2, "59.99 ($2.60)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.12month.3keyword", 12, 3, "89.99 ($2.50)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.12month.4keyword", 12, 4, "109.99 ($2.40)",
                false, "", "", -1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.12month.5keyword", 12, 5, "129.99 ($2.20)",
                false, "", "", -1, "", "subs"));

        // The title and description values are stored verbatim as text in the row; nothing here
        // resolves them.
        String one_year_title = "sub_unlimited_intro_title";
        String one_year_desc1 = "keyword_special_offer_1";

        // This and the four rows after it are the only products created with active true; on a
        // freshly seeded table they are exactly what getAllActiveBillingData returns, in
        // show_order 1, 4, 5, 6, 7.
        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.12month.unlimited.intro.v2", 12,
                Integer.MAX_VALUE, "89.90",
                true, one_year_title, one_year_desc1, 1, "", "subs"));

        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.1month.unlimited.v2", 1,
                Integer.MAX_VALUE, "12.90",
                true, "", "", 4, "", "subs"));

        String three_month_price_desc = "three_month_price_desc";
        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.3month.unlimited.v2", 3,
                Integer.MAX_VALUE, "32.90",
                true, "", three_month_price_desc, 5, "", "subs"));

        String year_price_desc = "year_price_desc";
        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder.12month.unlimited.v2", 12,
                Integer.MAX_VALUE, "129.90",
                true, "", year_price_desc, 6, "", "subs"));

        String life_time_price_desc = "life_time_price_desc";
        // INAPP
        billingDataList.add(new KeywordBillingData(-1,
                "keywordmarketingautoresponder_lifetime", Integer.MAX_VALUE, Integer.MAX_VALUE, "289.99",
                true, "", life_time_price_desc, 7, "", "inapp"));

        // toArray fills the presized array in list order, which is also the insert order used by
        // initDefaultBillingData.
        KeywordBillingData[] array = new KeywordBillingData[billingDataList.size()];
        return billingDataList.toArray(array);
    }

    /**
     * _id is not written, so the -1 id that new objects carry never reaches the table and insert
     * leaves the key to the table itself; every other column is written, including empty strings.
     */
    public static ContentValues toContentValues(KeywordBillingData billingData) {
        ContentValues values = new ContentValues();
        values.put("google_sku", billingData.getGoogleSku());
        values.put("period", billingData.getPeriod());
        values.put("count", billingData.getCount());
        values.put("price", billingData.getPrice());
        // The boolean is put as a Boolean value, and readBillingData later reads this column as an
        // int and compares it to 1.
        values.put("active", billingData.isActive());
        values.put("title", billingData.getTitle());
        values.put("price_description", billingData.getPriceDesc());
        values.put("show_order", billingData.getShowOrder());
        values.put("period_description", billingData.getPeriodDesc());
        values.put("sku_type", billingData.getSkuType());

        return values;
    }

    /**
     * The cursor must already be positioned on a row and must have been queried with COLUMNS,
     * since values are read by fixed index; a cursor with fewer or differently ordered columns
     * gives wrong fields or throws.
     */
    private KeywordBillingData readBillingData(Cursor cursor) {
        int billingId = cursor.getInt(0);
        String googleSku = cursor.getString(1);
        int period = cursor.getInt(2);
        int count = cursor.getInt(3);
        String price = cursor.getString(4);
        // Any value other than 1, including 0 or NULL read as 0, yields inactive.
        boolean active = cursor.getInt(5) == 1;
        String title = cursor.getString(6);
        String priceDesc = cursor.getString(7);
        int showOrder = cursor.getInt(8);
        String periodDesc = cursor.getString(9);
        String skuType = cursor.getString(10);

        return new KeywordBillingData(billingId, googleSku, period,
                count, price, active,
                title, priceDesc, showOrder, periodDesc, skuType);
    }

    /**
     * Seeding inserts 5 fixed rows and then the 27 products, 32 rows in all, so on an empty table
     * they get consecutive ids in that order; nothing checks for existing rows, so a second call
     * adds the whole set again.
     */
    public static void initDefaultBillingData(Context context, SQLiteDatabase db) {
        KeywordBillingData[] skus = buildProductList(context);

        // If any insert throws, the catch only logs, setTransactionSuccessful is skipped, and
        // endTransaction rolls back every row inserted so far.
        try {
            db.beginTransaction();

            // insert build in trial one month data purchase
            KeywordBillingData buildInTrial = createBuildInTrial();
            // SQLiteDatabase.insert returns -1 instead of throwing on a failed insert, so such a
            // row is only visible as id=-1 in the log and does not abort the transaction.
            long buildInId = db.insert("keywordiabilling",
                    null, toContentValues(buildInTrial));
            if (Logger.enabled)
                Logger.d("KeywordIaBillingTbl",
                        "#### Insert build in one month free trial data billing id="
                                + buildInId + " " + buildInTrial.toString());

            // insert trial monthly data purchase
            KeywordBillingData trialMonthly = createTrialMonthly();
            long trialMonId = db.insert("keywordiabilling",
                    null, toContentValues(trialMonthly));
            if (Logger.enabled)
                Logger.d("KeywordIaBillingTbl",
                        "insert trial monthly billing data billing id=" + trialMonId);

            // insert Invite bonus data purchase
            KeywordBillingData inviteBonus50 = createInviteBonus50();
            long bonusId50 = db.insert("keywordiabilling",
                    null, toContentValues(inviteBonus50));
            if (Logger.enabled)
                Logger.d("KeywordIaBillingTbl",
                        "insert invite bonus billing data billing id=" + bonusId50);

            // insert Invite bonus data purchase
            KeywordBillingData inviteBonus10 = createInviteBonus10();
            long bonusId10 = db.insert("keywordiabilling",
                    null, toContentValues(inviteBonus10));
            if (Logger.enabled)
                Logger.d("KeywordIaBillingTbl",
                        "insert invite bonus billing data billing id=" + bonusId10);

            // insert build in trial one week data purchase
            KeywordBillingData buildInWeekTrial = createBuildInWeekTrial();
            long buildInWeekTrialId = db.insert("keywordiabilling",
                    null, toContentValues(buildInWeekTrial));
            if (Logger.enabled)
                Logger.d("KeywordIaBillingTbl",
                        "#### Insert build in one week free trial data V2 billing id="
                                + buildInWeekTrialId
                                + " " + buildInWeekTrial.toString());

            for (int i = 0; i < skus.length; i++) {
                long billingId = db.insert("keywordiabilling",
                        null, toContentValues(skus[i]));
                if (Logger.enabled)
                    Logger.d("KeywordIaBillingTbl", "insert keyword billing id=" + billingId
                            + " " + skus[i].toString());
            }

            // Reached only when no insert threw; marking success here is what lets endTransaction
            // commit instead of rolling back.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.e("KeywordIaBillingTbl", "Init Default Statuses exception : " + ex.toString(), ex);
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction ends, whether it committed or rolled back.
        AppDatabase.notifyTableChanged(db, "keywordiabilling");
    }

    /**
     * Get SKU list for Play Store
     *
     * @param inapList list which will be filled with in-app product skus
     * @param subsList list which will be filled with subscription skus
     */
    public void getSkuList(List<String> inapList, List<String> subsList) {
        if (Logger.enabled)
            Logger.d("KeywordIaBillingTbl", "getSkuList");

        Cursor cursor = null;
        try {
            cursor = db.query("keywordiabilling",
                    new String[]{"sku_type",
                            "google_sku"},
                    null, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String skuType = cursor.getString(0);
                    String googleSku = cursor.getString(1);
                    // Rows with an empty or NULL sku, such as the trials, bonuses and promo-code
                    // rows, are skipped before the type check.
                    if (TextUtils.isEmpty(googleSku)) {
                        continue;
                    }

                    // Only the exact types "inapp" and "subs" are sorted into lists; any other
                    // value is dropped. On a freshly seeded table this gives 2 in-app skus and 26
                    // subscription skus, active or not.
                    if ("inapp".equals(skuType)) {
                        inapList.add(googleSku);
                    } else if ("subs".equals(skuType)) {
                        subsList.add(googleSku);
                    }
                }

                if (Logger.enabled) {
                    Logger.d("KeywordIaBillingTbl", "getSkuList"
                            + " return inaps " + inapList.toString()
                            + " subs " + subsList.toString());
                }
            }
        } catch (Exception ex) {
            // On an exception the lists keep whatever was added before the failure.
            Logger.e("KeywordIaBillingTbl", "Error getMenu", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns an empty list, never null, when no row is active or the query fails.
     */
    public ArrayList<KeywordBillingData> getAllActiveBillingData() {
        Logger.d("KeywordIaBillingTbl", "getAllActiveKeywordBillingData");
        ArrayList<KeywordBillingData> list = new ArrayList<>();

        Cursor cursor = null;
        try {
            cursor = db.query("keywordiabilling",
                    COLUMNS, WHERE_ACTIVE,
                    new String[]{},
                    null, null,
                    ORDER_BY_SHOW_ORDER);

            // The null check sits in the loop condition, so a null cursor simply yields an empty
            // list.
            while (cursor != null && cursor.moveToNext()) {
                KeywordBillingData billingData = readBillingData(cursor);
                list.add(billingData);
            }
        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.e("KeywordIaBillingTbl", "Error getStatuses", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }

    /**
     * Returns null both when no row has this id and when the query throws.
     */
    public KeywordBillingData getBillingDataById(int id) {
        if (Logger.enabled)
            Logger.d("KeywordIaBillingTbl", "getKeywordBillingDataById id=" + id);

        Cursor cursor = null;
        try {
            cursor = db.query("keywordiabilling",
                    COLUMNS, WHERE_ID, new String[]{String.valueOf(id)},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readBillingData(cursor);
            }
        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.e("KeywordIaBillingTbl", "Error getStatuses", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * If several rows share the sku, the first row the unsorted query returns is used; returns
     * null when none match or on an exception.
     */
    public KeywordBillingData getBillingDataBySku(String sku) {
        if (Logger.enabled)
            Logger.d("KeywordIaBillingTbl", "getKeywordBillingDataBySku sku=" + sku);

        Cursor cursor = null;
        try {
            cursor = db.query("keywordiabilling",
                    COLUMNS, WHERE_SKU, new String[]{sku},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return readBillingData(cursor);
            }
        } catch (Exception ex) {
            if (Logger.enabled)
                Logger.e("KeywordIaBillingTbl", "Error getStatuses", ex);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns list of {@link KeywordBillingData} whose google sku is not empty (!= '')
     *
     * @return list of {@link KeywordBillingData}, or null when there are none
     */
    public ArrayList<KeywordBillingData> getBillingDataWithSku() {
        Cursor cursor = null;
        ArrayList<KeywordBillingData> billingDataList = null;
        try {
            cursor = db.query("keywordiabilling",
                    COLUMNS, WHERE_HAS_SKU,
                    null, null, null, null);
            // getCount runs the query in full, and the list is only created when there is at least
            // one row, which is what leaves the result null otherwise.
            if (cursor != null && cursor.getCount() > 0) {
                billingDataList = new ArrayList<>(cursor.getCount());

                if (Logger.enabled) {
                    Logger.d("KeywordIaBillingTbl",
                            "getKeywordBillingDataList count=" + cursor.getCount());
                }

                // A fresh cursor sits before the first row, so moveToNext visits every row
                // starting with the first.
                while (cursor.moveToNext()) {
                    KeywordBillingData billingData = readBillingData(cursor);
                    billingDataList.add(billingData);
                }
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return billingDataList;
    }

    /**
     * Inserts an inactive row with an empty sku and show_order -1, so it can be found later only
     * through its returned id, not by sku. The result is the new row id, or -1 when insert fails.
     */
    public long insertPromocodeBilling(int keywordsCount, int activeMonth) {
        KeywordBillingData billingData = new KeywordBillingData(
                -1, "", activeMonth,
                keywordsCount,
                "", false, "", "", -1,
                "", "");
        long billingId = db.insert("keywordiabilling",
                null, toContentValues(billingData));

        if (Logger.enabled) {
            Logger.d("KeywordIaBillingTbl", "insertKeywordPromocodeBilling"
                    + " id=" + billingId
                    + " keywordsCount=" + keywordsCount
                    + " period=" + activeMonth);
        }

        return billingId;
    }

    /**
     * String.valueOf turns a null sku into the text "null", so a null argument matches only a row
     * whose sku is literally that text.
     */
    public boolean isBillingActive(String sku) {
        String[] args = new String[]{String.valueOf(sku)};
        String[] columns = new String[]{"active"};

        Cursor cursor = null;
        try {
            cursor = db.query("keywordiabilling",
                    columns, WHERE_SKU, args, null, null, null);
            // Only the first matching row decides the answer; a missing row, a query error and a
            // stored 0 all end in the false returned below.
            if (cursor != null && cursor.moveToFirst()) {
                boolean active = cursor.getInt(0) == 1;

                if (Logger.enabled) {
                    Logger.d("KeywordIaBillingTbl", "isBillingActive"
                            + " sku=" + sku
                            + " isActive=" + active);
                }

                return active;
            }
        } catch (Exception ex) {
            if (Logger.enabled) {
                Logger.e("KeywordIaBillingTbl", "isBillingActive"
                        + " Exception " + ex.getMessage(), ex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        if (Logger.enabled) {
            Logger.d("KeywordIaBillingTbl", "isBillingActive"
                    + " FALSE for sku=" + sku);
        }

        return false;
    }

    /**
     * Updates at most one row, since _id is the lookup key; an unknown id updates nothing and only
     * the logged row count shows it.
     */
    public void setBillingActiveById(int billingId, boolean isActive) {
        String[] whereArgs = new String[]{String.valueOf(billingId)};
        ContentValues values = new ContentValues();
        values.put("active", isActive);

        int count = db.update("keywordiabilling",
                values, WHERE_ID, whereArgs);

        if (Logger.enabled) {
            Logger.d("KeywordIaBillingTbl", "setBillingActive"
                    + " billing_id=" + billingId
                    + " isActive=" + isActive
                    + " updated rows=" + count);
        }
    }

    /**
     * Every row carrying this sku gets the new flag, so duplicates seeded by repeated
     * initialisation change together; the logged count shows how many rows matched.
     */
    public void setBillingActiveBySku(String sku, boolean isActive) {
        String[] whereArgs = new String[]{sku};
        ContentValues values = new ContentValues();
        values.put("active", isActive);

        int count = db.update("keywordiabilling",
                values, WHERE_SKU, whereArgs);

        if (Logger.enabled) {
            Logger.d("KeywordIaBillingTbl", "setBillingActive"
                    + " sku=" + sku
                    + " isActive=" + isActive
                    + " updated rows=" + count);
        }
    }

    /**
     * Each of these one-line methods forwards unchanged to the method it calls, with the same
     * arguments, return value and null behaviour.
     */
    public void setActiveBySku(String sku, boolean isActive) { setBillingActiveBySku(sku, isActive); }
    public void setActiveById(int billingId, boolean isActive) { setBillingActiveById(billingId, isActive); }
    public void fillSkuLists(List<String> inapList, List<String> subsList) { getSkuList(inapList, subsList); }
    public KeywordBillingData getBillingData(String sku) { return getBillingDataBySku(sku); }
    public long insertBilling(int keywordsCount, int activeMonth) { return insertPromocodeBilling(keywordsCount, activeMonth); }
    public ArrayList<KeywordBillingData> getKeywordBillingData() { return getBillingDataWithSku(); }
}
