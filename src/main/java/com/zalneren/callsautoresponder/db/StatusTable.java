/*
 * Reads and writes rows of the SQLite "statuses" table and converts them to and from Status
 * objects. Instance methods use the database handed to the constructor, and static methods take a
 * database argument, so they can run without a StatusTable instance. Every full-row query projects
 * COLUMNS_ALL and passes each row through readStatus, which reads columns by position. Most
 * methods catch and log exceptions and return a fallback: -1, null, false or an empty list.
 * setMessageId, insertDefaultStatus, insertStatusWithFlags, clearAll, isStatusActive and update
 * let exceptions reach the caller. isStatusActive and update also consult profile data to decide
 * whether a status type is in use or a sending profile has finished.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;

import java.util.ArrayList;

public class StatusTable {

    private static final String TAG = "StatusesTbl";

    /**
     * The handle that every instance method uses; it is set once in the constructor and never
     * replaced, and the static methods use their own database argument instead.
     */
    private SQLiteDatabase database;

    public static final String SELECTION_BY_ID = "id=?";

    /**
     * Compares names case-insensitively, so existsStatusName and deleteStatusByName treat "Busy"
     * and "busy" as the same name, whereas SELECTION_BY_NAME compares exactly.
     */
    private static final String SELECTION_BY_NAME_NOCASE = "name"
            + "=? COLLATE NOCASE";

    public static final String SELECTION_ACTIVE = "is_active=1";

    public static final String SELECTION_BY_TYPE = "type=?";

    /**
     * getStatusesByType binds a type and "1" here, so statuses whose visible column holds 0 are
     * left out.
     */
    public static final String SELECTION_BY_TYPE_VISIBLE = "type=? AND "
            + "visible=?";

    private static final String SELECTION_BY_MESSAGE_ID = "message_id=?";

    public static final String SELECTION_BY_NAME = "name=?";

    public static final String SELECTION_NOT_NAME = "name<>?";

    private static final String[] COLUMNS_ID = {
        "id"
    };

    private static final String[] COLUMNS_NAME = {
        "name"
    };

    public static final String[] COLUMNS_ID_TYPE = {
        "id",
        "type"
    };

    /**
     * The order of this array is a positional contract with readStatus, which reads by index: "id"
     * is 0, "keywords" 4, "is_keyword_part_of_sentence" 11 and "respond_to_skype" 23. Inserting or
     * reordering a name shifts every index after it. A new column is best appended and read at
     * index 24.
     */
    private static final String[] COLUMNS_ALL = {
        "id",
        "type",
        "name",
        "message_id",
        "keywords",
        "subscription_id",
        "send_opt_in",
        "add_legal_text",
        "add_privacy_policy",
        "add_signature",
        "add_opt_out",
        "is_keyword_part_of_sentence",
        "visible",
        "respond_to_sms",
        "respond_to_whatsapp",
        "respond_to_whatsapp_business",
        "respond_to_facebook",
        "respond_to_google_voice",
        "respond_to_hangouts",
        "respond_to_instagram",
        "respond_to_telegram",
        "respond_to_linkedin",
        "respond_to_viber",
        "respond_to_skype"
    };

    public StatusTable(Context context, SQLiteDatabase database) {
        // The context argument is not kept; only the database is stored.
        this.database = database;
    }

    public void assignMessage(long statusId, long messageId) {
        if (Logger.ENABLED) Logger.debug(TAG, "assignMessage id " + statusId + " message_id " + messageId);
        try {
            // Any exception from setMessageId is logged and swallowed, so the caller cannot tell
            // whether the row changed. A statusId that matches no row changes nothing and raises
            // no error.
            setMessageId(database, statusId, messageId);
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "assignMessage exception=" + e.getMessage(), e);
        }
    }

    public long addStatus(Status status) {
        try {
            // Writes name, type, default flag, message, keywords, visibility and every responder
            // flag. Columns not put here, such as subscription_id, send_opt_in or add_signature,
            // get whatever the table supplies on insert.
            ContentValues values = new ContentValues();
            values.put("name", status.getName());
            values.put("type", status.getType());
            values.put("is_default", status.isDefault());
            values.put("message_id", status.getMessageId());
            // Keywords are stored only when non-empty, and always in lower case, so "Meeting" is
            // saved as "meeting". A null or empty value leaves the column out of the insert
            // entirely.
            if (!TextUtils.isEmpty(status.getKeywords()))
                values.put("keywords", status.getKeywords().toLowerCase());
            values.put("is_keyword_part_of_sentence", status.isKeywordPartOfSentence());
            values.put("visible", status.isVisible());
            values.put("respond_to_sms", status.isRespondToSms());
            values.put("respond_to_whatsapp", status.isRespondToWhatsapp());
            values.put("respond_to_whatsapp_business", status.isRespondToWhatsappBusiness());
            values.put("respond_to_facebook", status.isRespondToFacebook());
            values.put("respond_to_google_voice", status.isRespondToGoogleVoice());
            values.put("respond_to_hangouts", status.isRespondToHangouts());
            values.put("respond_to_instagram", status.isRespondToInstagram());
            values.put("respond_to_telegram", status.isRespondToTelegram());
            values.put("respond_to_linkedin", status.isRespondToLinkedIn());
            values.put("respond_to_viber", status.isRespondToViber());
            values.put("respond_to_skype", status.isRespondToSkype());

            // The return value is the new row id, or -1 when SQLite rejects the row; an exception
            // thrown on the way is caught below and also yields -1.
            long statusId = database.insert("statuses", null, values);

            Logger.debug(TAG, "create new status " + statusId + " type " + status.getType()
                    + " name " + status.getName());
            return statusId;
        } catch (Exception e) {
            Logger.logException(TAG, "Create New Status exception : " + e.toString(), e);
        }

        return -1;
    }

    /**
     * Create record about status
     *
     * @param statusName    status name like "available", "busy", etc.
     * @param statusType    status type
     */
    public long createStatus(String statusName, int statusType) {
        // -1 is kept as the result when the insert throws; insert itself also returns -1 when the
        // row is rejected without an exception.
        long statusId = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("name", statusName);
            values.put("type", statusType);
            // Statuses created here are never default and always visible. They get no message,
            // keywords or responder flags from this method.
            values.put("is_default", false);
            values.put("visible", true);
            statusId = database.insert("statuses", null, values);

            if (Logger.ENABLED) {
                Logger.debug(TAG, "create status " + statusId + " type " + statusType + " name "
                        + statusName);
            }

        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.error(TAG, "Create New Status exception : " + e.toString());
        }

        return statusId;
    }

    /**
     * Remove status from DB
     *
     * @param statusId  status Id to remove
     */
    public boolean deleteStatus(int statusId) {
        if (Logger.ENABLED) Logger.debug(TAG, "deleteStatus id=" + statusId);

        try {
            // The row count only goes to the log. The method returns true even when count is 0,
            // meaning no row had that id, and returns false only when delete throws.
            int count = database.delete("statuses",
                    SELECTION_BY_ID,
                    new String[] {
                        String.valueOf(statusId)
                    });
            Logger.info(TAG, "deleteStatus by id=" + statusId + " count=" + count);
            return true;
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.error(TAG, "Delete Status exception : " + e.toString());
        }

        return false;
    }

    public boolean deleteStatusByName(String statusName) {
        boolean result = false;
        Logger.debug(TAG, "deleteStatusByName name=" + statusName);

        try {
            // Removes every row whose name matches while ignoring case, so "busy" also removes
            // "Busy". String.valueOf turns a null name into the text "null". The result is true
            // whenever no exception occurs, however many rows were deleted.
            database.delete("statuses",
                    SELECTION_BY_NAME_NOCASE,
                    new String[] {
                        String.valueOf(statusName)
                    });
            result = true;
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.error(TAG, "Delete Status exception : " + e.toString());
        }

        return result;
    }

    public boolean existsStatusName(String value) {
        // A null or empty name reports true, so a caller that refuses existing names also refuses
        // blank ones.
        if (TextUtils.isEmpty(value))
            return true;

        boolean result = false;

        Cursor cursor = null;

        try {
            // Only the id is fetched, because all that matters is whether some row matches
            // ignoring case; a query error is logged and reported as false.
            cursor = database.query("statuses", COLUMNS_ID,
                    SELECTION_BY_NAME_NOCASE, new String[] {
                value
            }, null, null, null
            );

            if (cursor != null && cursor.moveToNext()) {
                result = true;
                Logger.debug(TAG, "StatusName=" + value + " exist");
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error check exist Status Name", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return result;
    }

    /**
     * get list of all statuses
     */
    public ArrayList<Status> getAllStatuses() {
        if (Logger.ENABLED) Logger.debug(TAG, "getAllStatuses");
        ArrayList<Status> statuses = new ArrayList<Status>();

        Cursor cursor = null;

        try {
            // Returns every row regardless of type or visibility, lowest id first. If an exception
            // occurs partway through, the rows already read stay in the list, so the result can be
            // partial rather than empty.
            cursor = database.query("statuses", COLUMNS_ALL,
                    null, null, null, null, "id asc"
            );

            if (cursor == null)
                return statuses;

            while (cursor.moveToNext()) {
                statuses.add(readStatus(cursor));
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error getAllStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return statuses;
    }

    /**
     * get first Status of given type
     */
    public Status getFirstStatus(int statusType) {
        Cursor cursor = null;
        if (Logger.ENABLED) Logger.debug(TAG, "getFirstStatus type=" + statusType);

        try {
            // Because of "id asc", the lowest id of the type wins. Hidden statuses are not
            // filtered out here, unlike getStatusesByType.
            cursor = database.query("statuses", COLUMNS_ALL,
                    SELECTION_BY_TYPE,
                    new String[] {
                String.valueOf(statusType)
            },
                    null, null, "id asc"
            );

            // An empty result gives null, which is the same value returned after a caught error,
            // so callers cannot tell the two apart.
            if (cursor == null || !cursor.moveToNext()) {
                return null;
            }

            Status status = readStatus(cursor);

            return status;
        } catch (Exception e) {
            if (Logger.ENABLED) Logger.logException(TAG, "getFirstStatus error.", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * get status by id
     */
    public Status getStatus(int statusId) {
        Cursor cursor = null;
        if (Logger.ENABLED) Logger.debug(TAG, "getStatus status_id=" + statusId);

        try {
            cursor = database.query("statuses", COLUMNS_ALL,
                    SELECTION_BY_ID,
                    new String[] {
                String.valueOf(statusId)
            },
                    null, null, "id asc"
            );

            if (cursor == null) {
                return null;
            }

            // The loop returns on the first row, so it behaves like a single if: at most one
            // Status is built, and null comes back when no row has the id.
            while (cursor.moveToNext()) {
                return readStatus(cursor);
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error ge tStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Find Status Id by Status name 
     * @param statusName    status name
     * @return Status Id if found, in other case -1
     */
    public long getStatusIdByName(String statusName) {
        Cursor cursor = null;

        try {
            // Exact comparison without NOCASE: "Busy" does not find "busy", even though
            // existsStatusName would report that name as taken. With several equal names, the
            // first row SQLite returns is used because no order is given.
            cursor = database.query("statuses", COLUMNS_ID,
                    SELECTION_BY_NAME,
                    new String[] {
                String.valueOf(statusName)
            },
                    null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {
                // The id is read as an int and widened to long; -1 at the end means not found or a
                // query error.
                long statusId = cursor.getInt(0);

                if (Logger.ENABLED)
                    Logger.debug(TAG, "Get getStatusIdByName found status " + statusId + " for name " + statusName);
                return statusId;
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error getStatusIdByName", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Logger.ENABLED)
            Logger.debug(TAG, "Get getStatusIdByName NOT found status for name " + statusName);

        return -1;
    }

    /**
     * Find Status Id by Status name 
     * @param database      db instance
     * @param statusName    status name
     * @return Status Id if found, in other case -1
     */
    public static long findStatusIdByName(SQLiteDatabase database, String statusName) {
        Cursor cursor = null;

        try {
            // Same exact-name lookup as getStatusIdByName, but against a database passed in by the
            // caller, so no StatusTable instance is needed.
            cursor = database.query("statuses", COLUMNS_ID,
                    SELECTION_BY_NAME,
                    new String[] {
                String.valueOf(statusName)
            },
                    null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {
                long statusId = cursor.getInt(0);

                if (Logger.ENABLED)
                    Logger.debug(TAG, "Get getStatusIdByName found status " + statusId + " for name " + statusName);
                return statusId;
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error getStatusIdByName", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Logger.ENABLED)
            Logger.debug(TAG, "Get getStatusIdByName NOT found status for name " + statusName);

        return -1;
    }

    /**
     * get statuses by type
     */
    public ArrayList<Status> getStatusesByType(int statusType) {
        if (Logger.ENABLED) Logger.debug(TAG, "getStatusData type=" + statusType);

        // The second argument "1" matches rows whose visible column is 1, so hidden statuses never
        // appear. Sorting by id and error handling come from queryStatuses.
        return queryStatuses(SELECTION_BY_TYPE_VISIBLE,
                new String[] {
            String.valueOf(statusType),
            String.valueOf(1)
        });
    }

    public boolean updateStatus(int statusId, String statusName, int messageId,
            String userMsgKeyword, boolean isKeywordCanBePartOfSentence,
            boolean respondOnSms, boolean respondOnWhatsapp, boolean respondOnWhatsappBusiness,
            boolean respondOnFacebook, boolean respondOnGoogleVoice, boolean respondOnHangouts,
            boolean respondOnInstagram, boolean respondOnTelegram, boolean respondOnLinkedIn,
            boolean respondOnViber, boolean respondOnSkype) {
        Logger.debug(TAG, "updateStatus status id " + statusId
                        + " name " + statusName + " message_id=" + messageId
                        + " keywords=" + userMsgKeyword
                        + " keywordCanBePart=" + isKeywordCanBePartOfSentence
                        + " respondOnSms=" + respondOnSms
                        + " respondOnWhatsapp=" + respondOnWhatsapp
                        + " respondOnWhatsappBusiness=" + respondOnWhatsappBusiness
                        + " respondOnFacebook=" + respondOnFacebook
                        + " respondOnGoogleVoice=" + respondOnGoogleVoice
                        + " respondOnHangouts=" + respondOnHangouts
                        + " respondOnInstagram=" + respondOnInstagram
                        + " respondOnTelegram=" + respondOnTelegram
                        + " respondOnLinkedIn=" + respondOnLinkedIn
                        + " respondOnViber=" + respondOnViber
                        + " respondOnSkype=" + respondOnSkype
        );

        // The result stays true when update runs without throwing, even if no row had statusId and
        // count is 0.
        boolean success = true;

        try {
            // Overwrites the name, message, keywords and all eleven responder flags of one row.
            // Type, visibility, is_default and the subscription and message-extra columns keep
            // their stored values.
            ContentValues values = new ContentValues();
            values.put("name", statusName);
            values.put("message_id", messageId);
            // Lower-cased like in addStatus, but an empty string is stored as empty rather than
            // left out. A null userMsgKeyword throws here, the catch sets the result to false, and
            // nothing is written.
            values.put("keywords", userMsgKeyword.toLowerCase());
            values.put("is_keyword_part_of_sentence", isKeywordCanBePartOfSentence);
            values.put("respond_to_sms", respondOnSms);
            values.put("respond_to_whatsapp", respondOnWhatsapp);
            values.put("respond_to_whatsapp_business", respondOnWhatsappBusiness);
            values.put("respond_to_facebook", respondOnFacebook);
            values.put("respond_to_google_voice", respondOnGoogleVoice);
            values.put("respond_to_hangouts", respondOnHangouts);
            values.put("respond_to_instagram", respondOnInstagram);
            values.put("respond_to_telegram", respondOnTelegram);
            values.put("respond_to_linkedin", respondOnLinkedIn);
            values.put("respond_to_viber", respondOnViber);
            values.put("respond_to_skype", respondOnSkype);

            int count = database.update("statuses", values,
                    SELECTION_BY_ID, new String[] {
                String.valueOf(statusId)
            });

            if (Logger.ENABLED)
                Logger.debug(TAG, "update status id " + statusId
                        + " name " + statusName
                        + " updated raws=" + count);

        } catch (Exception e) {
            success = false;
            if (Logger.ENABLED)
                Logger.error(TAG, "Update Message exception : " + e.toString());
        }

        return success;
    }

    /**
     * Update message id
     *
     * @param database  SQLiteDatabase class instance to write data into
     * @param statusId  status Id
     * @param messageId Message Id to assign
     */
    public static void setMessageId(SQLiteDatabase database, long statusId, long messageId)
    throws Exception {
        ContentValues values = new ContentValues();
        values.put("message_id", messageId);

        // Exceptions from update propagate to the caller, which is why assignMessage wraps this
        // call. An unmatched statusId changes no row and raises no error.
        database.update("statuses", values,
                SELECTION_BY_ID,
                new String[] {
            String.valueOf(statusId)
        });

        if (Logger.ENABLED)
            Logger.debug(TAG, "assignMessage assign to status id " + statusId
                    + " message_id " + messageId);
    }

    /**
     * get status by id
     *
     * @param database  db instance
     * @param statusId  status Id
     */
    public static Status getStatusById(SQLiteDatabase database, int statusId) {
        Cursor cursor = null;
        if (Logger.ENABLED) Logger.debug(TAG, "getStatusNameById statusId=" + statusId);

        try {
            // No order is requested, so the first row returned is mapped. null comes back for no
            // match, a null cursor or a caught error.
            cursor = database.query("statuses", COLUMNS_ALL,
                    SELECTION_BY_ID,
                    new String[] {
                String.valueOf(statusId)
            },
                    null, null, null
            );

            if (cursor == null) {
                return null;
            }

            if (cursor.moveToNext()) {
                return readStatus(cursor);
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error getStatusNameById", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * get status name by status id
     *
     * @param database  db instance
     * @param statusId  status Id
     * @return status name if found, in other case null
     */
    public static String getStatusNameById(SQLiteDatabase database, int statusId) {
        Cursor cursor = null;
        if (Logger.ENABLED) Logger.debug(TAG, "getStatusNameById statusId=" + statusId);

        try {
            // Only the name column is projected, so getString(0) below is that name. It can itself
            // be null if the stored name is null.
            cursor = database.query("statuses", COLUMNS_NAME,
                    SELECTION_BY_ID,
                    new String[] {
                String.valueOf(statusId)
            },
                    null, null, null
            );

            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }

            return cursor.getString(0);
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error getStatusNameById", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * build Status from the current cursor row
     */
    private static Status readStatus(Cursor cursor) {
        // Reads the cursor's current row. The caller must already have moved onto a row, and must
        // have projected COLUMNS_ALL, since every index here refers to that array.
        int statusId = cursor.getInt(0);
        int type = cursor.getInt(1);
        String name = cursor.getString(2);
        int messageId = cursor.getInt(3);
        String msgKeyword = cursor.getString(4);
        // Index 11 is read out of sequence; the keyword flag sits after add_opt_out in COLUMNS_ALL
        // but is passed to Status right after the keywords.
        int keywordPartOfSent = cursor.getInt(11);
        int autoSubscriptionPlanId = cursor.getInt(5);
        int sendOptIn = cursor.getInt(6);
        int addLegalText = cursor.getInt(7);
        int addPrivacyPolicy = cursor.getInt(8);
        int addSignature = cursor.getInt(9);
        int addOptout = cursor.getInt(10);
        int isVisible = cursor.getInt(12);

        int respondSms = cursor.getInt(13);
        int respondWhatsapp = cursor.getInt(14);
        int respondWhatsappBusiness = cursor.getInt(15);
        int respondFacebook = cursor.getInt(16);
        int respondGoogleVoice = cursor.getInt(17);
        int respondHangouts = cursor.getInt(18);
        int respondInstagram = cursor.getInt(19);
        int respondTelegram = cursor.getInt(20);
        int respondLinkedIn = cursor.getInt(21);
        int respondViber = cursor.getInt(22);
        int respondSkype = cursor.getInt(23);

        // Each flag is true only when its column holds exactly 1; 0 or any other value becomes
        // false.
        boolean isKeywordOnlyPartOfSentence = keywordPartOfSent == 1 ? true : false;
        boolean needSendOptInMsg = sendOptIn == 1;
        boolean needAddLegalTextToMsg = addLegalText == 1;
        boolean needAddPrivacyPolicyToMsg = addPrivacyPolicy == 1;
        boolean needAddSignatureToMsg = addSignature == 1;
        boolean needAddOptOutToMsg = addOptout == 1;
        boolean visible = isVisible == 1;

        boolean isRespondSms = respondSms == 1;
        boolean isRespondWhatsapp = respondWhatsapp == 1;
        boolean isRespondWhatsappBusiness = respondWhatsappBusiness == 1;
        boolean isRespondFacebook = respondFacebook == 1;
        boolean isRespondGoogleVoice = respondGoogleVoice == 1;
        boolean isRespondHangouts = respondHangouts == 1;
        boolean isRespondInstagram = respondInstagram == 1;
        boolean isRespondTelegram = respondTelegram == 1;
        boolean isRespondLinkedIn = respondLinkedIn == 1;
        boolean isRespondViber = respondViber == 1;
        boolean isRespondSkype = respondSkype == 1;

        // The argument order must match the Status constructor: id, type, name, message, keywords,
        // keyword flag, subscription id, the five message-extra flags, visibility, then the eleven
        // responder flags in column order.
        return new Status(statusId, type, name, messageId, msgKeyword,
                        isKeywordOnlyPartOfSentence,
                        autoSubscriptionPlanId,
                        needSendOptInMsg, needAddLegalTextToMsg, needAddPrivacyPolicyToMsg,
                        needAddSignatureToMsg, needAddOptOutToMsg,
                        visible, isRespondSms,
                        isRespondWhatsapp, isRespondWhatsappBusiness, isRespondFacebook,
                        isRespondGoogleVoice, isRespondHangouts, isRespondInstagram,
                        isRespondTelegram, isRespondLinkedIn, isRespondViber,
                        isRespondSkype);
    }

    /**
     * Find Status Id by the Message id associated with it
     * @param messageId    user message id
     * @return status id if found, in other case -1
     */
    public static int getStatusIdByMessageId(SQLiteDatabase database, int messageId) {
        Cursor cursor = null;
        try {
            // Several statuses can share one message id. With no order requested, the first row
            // returned decides, and -1 means no match or an error.
            cursor = database.query("statuses", COLUMNS_ID,
                    SELECTION_BY_MESSAGE_ID,
                    new String[] {
                String.valueOf(messageId)
            },
                    null, null, null
            );

            if (cursor != null && cursor.moveToFirst()) {
                int statusId = cursor.getInt(0);

                if (Logger.ENABLED)
                    Logger.debug(TAG, "Get StatusIdByMessageId found status " + statusId
                            + " for Message id " + messageId);
                return statusId;
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error getStatusIdByMessageId", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }
        if (Logger.ENABLED)
            Logger.debug(TAG, "Get StatusIdByMessageId NOT found status for Message id " + messageId);

        return -1;
    }

    /**
     * get Statuses by selection
     */
    private ArrayList<Status> queryStatuses(String selection, String[] selectionArgs) {
        // Backs getStatusesByType. The selection and its arguments go to SQLite unchanged, with
        // "id asc" ordering.
        ArrayList<Status> statuses = new ArrayList<Status>();

        if (Logger.ENABLED) Logger.debug(TAG, "getStatusData : selection=" + selection);
        Cursor cursor = null;

        try {
            cursor = database.query("statuses", COLUMNS_ALL,
                    selection,
                    selectionArgs,
                    null, null, "id asc"
            );

            if (cursor == null) {
                return statuses;
            }

            // A null cursor gives an empty list. An exception partway through keeps the rows read
            // before it, so a non-empty list does not prove that every row was read.
            while (cursor.moveToNext()) {
                statuses.add(readStatus(cursor));
            }
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.logException(TAG, "Error getStatuses", e);
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return statuses;
    }

    /**
     * Initialize default statuses
     */
    public static void initDefaultStatuses(Context context, SQLiteDatabase database) {
        if (Logger.ENABLED) Logger.debug(TAG, "initDefault");
        Resources resources = context.getResources();
        // The two arrays are parallel: name i is visible when visibility entry i equals 1.
        String[] statusNames = resources.getStringArray(R.array.statuses);
        int[] statusesVisibility = resources.getIntArray(R.array.statuses_visibility);

        // The two responder modes set the same initial SMS and WhatsApp flags on every default
        // status. The other flags are WhatsApp Business and Facebook, set false here, or left to
        // the table.
        boolean isSmsResponder = UiConst.isSmsResponder(
                CallsAutoresponderApplication.getAppContext());

        boolean respondOnWhatsapp = UiConst.isWhatsappResponderOnly(context);

        long statusId;
        boolean isVisible;

        try {
            // use transaction to bulk insert default statuses
            database.beginTransaction();

            for (int i = 0; i < statusNames.length; i ++) {
                // If the visibility array is shorter than the name array, this index throws and
                // the catch logs it. setTransactionSuccessful is then skipped, so endTransaction
                // rolls back every row already inserted.
                isVisible = (statusesVisibility[i] == 1);

                ContentValues values = new ContentValues();
                values.put("name", statusNames[i]);
                // Type 1 is the type that every default status gets, here as in
                // insertDefaultStatus and insertStatusWithFlags.
                values.put("type", 1);
                // Status i is paired with message id i + 1 by position only: the first name gets
                // message 1 and the third gets message 3.
                values.put("message_id", i + 1);
                values.put("is_default", true);
                values.put("visible", isVisible);
                values.put("respond_to_sms", isSmsResponder);
                values.put("respond_to_whatsapp", respondOnWhatsapp);
                values.put("respond_to_whatsapp_business", false);
                values.put("respond_to_facebook", false);

                statusId = database.insert("statuses", null, values);

                Logger.debug(TAG, "inserted next default status : id : " + statusId
                    + " name : " + statusNames[i] + " message id : " + (i + 1)
                    + " visible=" + isVisible);
            }
            // Reached only when every insert ran without throwing; without it, endTransaction
            // discards the inserts.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            if (Logger.ENABLED)
                Logger.error(TAG, "Init Default Statuses exception : " + e.toString());
        } finally {
            // finish transaction for the case of exception / ok.
            database.endTransaction();
        }
    }

    /**
     * Add (Insert new in DB) particular Default status.
     *
     * @param database      db instance
     * @param statusName    status name
     */
    public static long insertDefaultStatus(SQLiteDatabase database, String statusName)
    throws Exception {
        long statusId = -1;

        // Unlike initDefaultStatuses, both responder flags are read from the application context,
        // and no message_id is written. The new status therefore has no message until setMessageId
        // or updateStatus assigns one. Exceptions propagate, and a rejected insert returns -1.
        boolean isSmsResponder = UiConst.isSmsResponder(CallsAutoresponderApplication.getAppContext());
        boolean respondOnWhatsapp = UiConst.isWhatsappResponderOnly(CallsAutoresponderApplication.getAppContext());

        ContentValues values = new ContentValues();
        values.put("name", statusName);
        values.put("type", 1);
        values.put("visible", true);
        values.put("is_default", true);
        values.put("respond_to_sms", isSmsResponder);
        values.put("respond_to_whatsapp", respondOnWhatsapp);
        values.put("respond_to_whatsapp_business", false);
        values.put("respond_to_facebook", false);

        statusId = database.insert("statuses", null, values);

        if (Logger.ENABLED)
            Logger.debug(TAG, "inserted next default status : id : " + statusId
                    + " statusName : " + statusName);

        return statusId;
    }

    /**
     * Add Status to DB with custom flags
     *
     * @param database      db instance
     * @param statusName    status name
     */
    public static long insertStatusWithFlags(
            SQLiteDatabase database, String statusName, boolean isDefault, boolean isVisible) throws Exception {
        long statusId = -1;

        // Only name, type 1 and the two given flags are written; message, keywords and every
        // responder flag are left to the table.
        ContentValues values = new ContentValues();
        values.put("name", statusName);
        values.put("type", 1);
        values.put("is_default", isDefault);
        values.put("visible", isVisible);

        statusId = database.insert("statuses", null, values);

        if (Logger.ENABLED)
            Logger.debug(TAG, "inserted next default status : id : " + statusId
                    + " statusName : " + statusName);

        return statusId;
    }

    /**
     * These aliases forward to the longer-named methods above with identical behaviour and
     * results.
     */
    public long addStatus(String statusName, int statusType) { return createStatus(statusName, statusType); }
    public boolean isNameExists(String value) { return existsStatusName(value); }
    public ArrayList<Status> getStatuses(int statusType) { return getStatusesByType(statusType); }
    public Status getFirstStatusByType(int statusType) { return getFirstStatus(statusType); }
    public Status getStatusById(int statusId) { return getStatus(statusId); }

    /** Removes every status (the trial of a WhatsApp-only build has ended). */
    public void clearAll() {
        // Deletes every row with no filter and no catch, so a database error reaches the caller.
        database.delete("statuses", null, null);
    }

    /** True when a profile of this status type is active. */
    public boolean isStatusActive(int statusType) {
        // Counts rows in the "profilers" table, not "statuses". The result is true when at least
        // one profile with is_active=1 has this status type.
        return DatabaseUtils.queryNumEntries(database, "profilers", "is_active=1 AND status_type=?",
                new String[]{String.valueOf(statusType)}) > 0;
    }

    /** After a message is sent: a sender profile whose run has nothing left to send is finished. */
    public void update(Context context, int profileId) {
        // A missing profile (null) does nothing. Only profiles with status type 2 are checked. The
        // sending-messages table decides, using the profile's run days, whether the run has
        // finished, and only then is sendFinishedProfile called with the same type, 2.
        Profile profile = AppDatabase.getInstance(context).getProfile(profileId, false);
        if (profile != null && profile.getStatusType() == 2
                && AppDatabase.getInstance(context).getSendingMessagesTbl().isProfileFinished(profileId, profile.getRunDays())) {
            StatusHandlerUtils.sendFinishedProfile(false, context, profileId, 2);
        }
    }
}
