/*
 * Maps billing feature names to comma separated lists of app constants. initDefaultBillingData
 * seeds a fixed set of name and list rows in one transaction. getAppConstsByFeature and
 * getAppFeatures split the list for a name, getBillingDataByFeature reads the whole row, and
 * getFeatureByKey finds a name from an exact list string. Each lookup reads only the first row its
 * query returns, and returns null when nothing matches or the query throws.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.IaBillingData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IaBillingTable {

    private static final String TAG = "IaBillingTbl";

    public static final String TABLE = "iabilling";

    public static final String NAME = "name";
    public static final String APP_CONSTS = "app_consts";

    private SQLiteDatabase db;

    /**
     * Order matters here: getBillingDataByFeature reads id, name and app_consts by positions 0, 1
     * and 2.
     */
    private static final String[] columns = new String[] {"id", NAME, APP_CONSTS};

    private static final String[] appConstsColumns = new String[]{APP_CONSTS};

    /**
     * The context is not kept; only the database is stored for the lookup methods.
     */
    public IaBillingTable(Context context, SQLiteDatabase db) {
            this.db = db;
    }

    /**
     * Omits the name when it is null or empty, but omits the constants only when null. So an empty
     * constants string is still written, while an empty name leaves that column unset.
     */
    private static ContentValues getContentValues(IaBillingData data) {
        ContentValues values = new ContentValues();

        if (!TextUtils.isEmpty(data.getName())) {
            values.put(NAME, data.getName());
        }
        if (data.getAppConsts()!=null) {
            values.put(APP_CONSTS, data.getAppConsts());
        }

        return values;
    }

    // Maps each billing feature name to the comma separated app constants it unlocks
    private static ArrayList<IaBillingData> getDefaultBillingData(Context context) {
        ArrayList<IaBillingData> billingDataArrList = new ArrayList<>();
        
        billingDataArrList.add(new IaBillingData("mms", "has_mms"));
        billingDataArrList.add(new IaBillingData("alarm", "can_set_alarm"));
        billingDataArrList.add(new IaBillingData("default.status", "has_default_status"));
        billingDataArrList.add(new IaBillingData("tts", "read_sms"));
        billingDataArrList.add(new IaBillingData("add.group", "can_add_group"));

        billingDataArrList.add(new IaBillingData("remove.ads", "remove_ads"));

        billingDataArrList.add(new IaBillingData("has.sender", "is_sender"));
        billingDataArrList.add(new IaBillingData("has.responder", "is_responder"));
        billingDataArrList.add(new IaBillingData("has.whatsapp", "is_whatsapp_responder"));
        billingDataArrList.add(new IaBillingData("has.whatsapp.business", "is_whatsapp_business_responder"));
        billingDataArrList.add(new IaBillingData("has.facebook", "is_facebook_responder"));
        billingDataArrList.add(new IaBillingData("has.google.voice", "is_google_voice"));
        billingDataArrList.add(new IaBillingData("has.hangouts", "is_hangouts"));
        billingDataArrList.add(new IaBillingData("has.instagram", "is_instagram"));
        billingDataArrList.add(new IaBillingData("has.telegram", "is_telegram"));
        billingDataArrList.add(new IaBillingData("has.linkedin", "is_linkedin"));
        billingDataArrList.add(new IaBillingData("has.viber", "is_viber"));
        billingDataArrList.add(new IaBillingData("has.skype", "is_skype"));

        billingDataArrList.add(new IaBillingData("sent.invite", "sent_invite"));

        billingDataArrList.add(new IaBillingData("unlock.whatsapp", "is_whatsapp_responder"));
        // Holds several constants in one value. getAppConstsByFeature splits it on commas, so this
        // row yields 16 entries, kept exactly as written including any repeats.
        billingDataArrList.add(new IaBillingData("unlock.all.responder", "remove_ads,read_sms,has_default_status,is_facebook_responder,is_whatsapp_responder,is_whatsapp_business_responder,is_google_voice,is_hangouts,is_instagram,is_telegram,is_linkedin,is_viber,is_skype,can_set_alarm,read_sms,unlock_all_social"));
        billingDataArrList.add(new IaBillingData("unlock.all.social", "is_facebook_responder,is_whatsapp_responder,is_whatsapp_business_responder,is_google_voice,is_hangouts,is_instagram,is_telegram,is_linkedin,is_viber,is_skype"));
        // A second row under the same name as the one above; name lookups read only the first row
        // the query returns.
        billingDataArrList.add(new IaBillingData("unlock.all.social", "unlock_all_social"));

        return billingDataArrList;
    }

    /**
     * Inserts every default row in one transaction and logs each insert id. An exception is logged
     * and swallowed, and endTransaction then rolls back the whole batch because
     * setTransactionSuccessful was not reached.
     */
    public static void initDefaultBillingData(Context context, SQLiteDatabase db){

        ArrayList<IaBillingData> arrBillingData = getDefaultBillingData(context);

        try{
            db.beginTransaction();

            for (IaBillingData billingData : arrBillingData) {
                long _id = db.insert(TABLE, null, getContentValues(billingData));
                if (Logger.enabled) Logger.debug(TAG, "insert billing data id=" + _id + " " + billingData.toString());
            }

            db.setTransactionSuccessful();
        } catch(Exception ex) {
            if (Logger.enabled) Logger.error(TAG, "Init Default Statuses exception : " + ex.toString(), ex);
        } finally {
            db.endTransaction();
        }

    }

    /**
     * Splits the first matching row's constants on commas with no trimming, so "mms" gives
     * {has_mms} and "remove.ads" gives {remove_ads}. Null covers no matching row, an empty or null
     * value, and a query exception, so callers cannot tell these cases apart.
     */
    public String[] getAppConstsByFeature(String key) {
        Logger.debug(TAG, "getAppConstsByIaBilling featureName=" + key);

        Cursor c = null;
        try {
            c = db.query(TABLE, appConstsColumns, NAME + "=?", new String[] {key}, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    String valueStr = c.getString(0);
                    if (!TextUtils.isEmpty(valueStr)){
                        return valueStr.split(",");
                    } else {
                        return null;
                    }
                }
            }
        } catch (Exception ex) {
            if (Logger.enabled) Logger.error(TAG, "getAppConstsByIaBilling Exception=" + ex.getMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Builds an IaBillingData from the first row with this name, reading columns by position in
     * the columns order. Returns null when no row matches or the query fails.
     */
    public IaBillingData getBillingDataByFeature(String featureName) {
        Logger.debug(TAG, "getIaBillingDataByFeature featureName=" + featureName);

        Cursor c = null;
        try {
            c = db.query(TABLE, columns, NAME + "=?", new String[] {featureName}, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    int id = c.getInt(0);
                    String key = c.getString(1);
                    String appConst = c.getString(2);

                    IaBillingData data = new IaBillingData(id, key, appConst);

                    return data;
                }
            }
        } catch (Exception ex) {
            if (Logger.enabled) Logger.error(TAG, "getIaBillingDataByFeature Exception=" + ex.getMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /**
     * Reverse lookup that compares the whole app_consts value for equality, not membership in the
     * list. For example, "remove_ads" returns "remove.ads", while the unlock.all.responder row
     * does not match even though its list contains remove_ads. Likewise "unlock_all_social"
     * returns "unlock.all.social".
     */
    public String getFeatureByKey(String key) {
        Logger.debug(TAG, "getIaBillingFeatureByKey key=" + key);

        Cursor c = null;
        try {
            c = db.query(TABLE, new String[]{NAME}, APP_CONSTS + "=?", new String[] {key}, null, null, null);

            if (c != null) {
                if (c.moveToFirst()) {
                    String iaBilling = c.getString(0);
                    return iaBilling;
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, "getIaBillingFeatureByKey Exception=" + ex.getMessage(), ex);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return null;
    }

    /** The app features (pref names) unlocked by a billing feature; empty when there are none. */
    public List<String> getAppFeatures(String feature) {
        String[] consts = getAppConstsByFeature(feature);
        return consts == null ? new ArrayList<String>() : Arrays.asList(consts);
    }
}
