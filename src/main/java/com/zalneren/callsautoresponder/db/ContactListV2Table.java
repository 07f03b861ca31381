/*
 * Stores the contacts chosen for each status and list type, and keeps each row's resolved contact
 * id in step with its lookup key. Rows are inserted with a lookup, a display name and an optional
 * message, whose id comes from the messages table of AppDatabase. contact_id is not written on
 * insert. refreshContactIds fills it in afterwards: it resolves every lookup of a status and type
 * through ContactHelper and updates the rows in one transaction. Duplicate checks compare these
 * stored contact ids, so the add methods refresh after inserting. Readers return ids, counts or
 * ContactData built from PROJECTION_ALL columns.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.service.TextCallback;

import app.logging.Logger;

import java.util.ArrayList;

public class ContactListV2Table {
  /**
   * lookup defaults to the empty string and display_name is NOT NULL, so an insert with a null
   * display name makes SQLiteDatabase.insert return -1.
   */
  public static final String CREATE_TABLE_SQL = "create table "
      + "contact_lists_2" + "(" + "_id"
      + " integer primary key autoincrement, " + "status_id" + " integer, "
      + "type" + " integer, " + "lookup" + "  text default '',"
      + "contact_id" + " long, "
      + "display_name" + " VARCHAR(500) NOT NULL, "
      + "message_id" + " integer );";

  public static final String[] PROJECTION_ID = new String[]{"_id"};
  public static final String[] PROJECTION_ID_LOOKUP = new String[]{"_id", "lookup"};
  /**
   * readContactData reads columns by index 0 to 4 in exactly this order, so reordering or
   * inserting columns here breaks it.
   */
  public static final String[] PROJECTION_ALL = new String[]{"_id",
      "lookup",
      "contact_id",
      "display_name",
      "message_id"};
  private static final String[] PROJECTION_STATUS_ID = {"status_id"};
  public static final String WHERE_STATUS_AND_TYPE = "status_id" + "=? AND "
      + "type" + "=?";
  public static final String WHERE_STATUS_TYPE_CONTACT = "status_id" + "=? AND " +
      "type" + "=? AND " + "contact_id" + "=?";
  private static final String WHERE_ID = "_id" + "=?";
  private static final String WHERE_TYPE = "type" + "=?";

  private static final String WHERE_MESSAGE_ID = "message_id" + "=?";


  /**
   * Sorting on Upper(display_name) ignores letter case: "bob" sorts before "Carl", while a plain
   * sort would put "Carl" first.
   */
  public static final String ORDER_BY_NAME = "Upper(" + "display_name" + ") asc";

  private Context context;
  private SQLiteDatabase database;
  private ContactHelper contactHelper;
  /**
   * Created lazily from AppDatabase.getInstance by getContacts and the add methods.
   * readContactData and insertContact use it directly, so one of those must have set it before
   * they run.
   */
  private AppDatabase messageDb;

  public ContactListV2Table(Context context, SQLiteDatabase database) {
    this.context = context;
    this.database = database;
    contactHelper = ContactHelper.getInstance(context);
  }

  /**
   * Reads each row of the given status and type with its lookup and resolves the lookup to a
   * current contact id through ContactHelper. It returns pairs of {row _id, contact id as text}.
   * It returns null when the query gives no cursor or throws, which updateContactIds treats as
   * nothing to do.
   */
  private ArrayList<String[]> queryLookupContactIds(Context context, int statusId, int type) {

    ArrayList<String[]> listIdContactId = new ArrayList<String[]>();
    ContactHelper contactHelper = ContactHelper.getInstance(this.context);
    String[] whereArgs = new String[]{String.valueOf(statusId), String.valueOf(type)};


    Cursor cursor = null;
    try {
      cursor =
          database.query("contact_lists_2", PROJECTION_ID_LOOKUP,
              WHERE_STATUS_AND_TYPE, whereArgs, null, null, ORDER_BY_NAME);
      if (cursor == null) {
        if (Logger.enabled) {
          Logger.d("ContactListV2Tbl", "refreshContactIdsByLookups not need. No data.");
        }
        return null;
      }

      while (cursor.moveToNext()) {

        String id = cursor.getString(0);
        String lookupKey = cursor.getString(1);
        long contactId = contactHelper.getContactIdByLookup(lookupKey);
        if (Logger.enabled) {
          Logger.d("ContactListV2Tbl", "next data id=" + id + " lookup=" + lookupKey
              + " contactId=" + contactId);
        }

        String[] idContactId = new String[]{id, String.valueOf(contactId)};
        listIdContactId.add(idContactId);
      }

    } catch (Exception e) {
      Logger.e("ContactListV2Tbl", "RefreshContactIdsByLookups exception : "
          + e.getMessage());
      return null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return listIdContactId;
  }

  /**
   * Static, so it works on any open database without an instance. It returns status_id of the
   * first row whose message_id matches, or -1 when none matches or the query throws. No order is
   * given, so with several matches the row returned follows SQLite's scan order.
   */
  public static int getStatusIdByMessageId(SQLiteDatabase database, int messageId){

    Cursor cursor = null;
    try {

      cursor =
          database.query("contact_lists_2", PROJECTION_STATUS_ID,
              WHERE_MESSAGE_ID, new String[]{String.valueOf(messageId)}, null, null, null);
      if (cursor != null && cursor.moveToNext()){
        int statusId = cursor.getInt(0);
        if (Logger.enabled) {
          Logger.d("ContactListV2Tbl", "getStatusIdByMessageId found status " + statusId +" by msg id : " + messageId);
        }
        return statusId;
      }
    } catch (Exception ex) {
      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "Error ge tStatuses" , ex);
      }

    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "getStatusIdByMessageId NOT found status by msg id : " + messageId);
    }
    return -1;
  }

  /**
   * Writes each pair's contact id into the row with that _id inside one transaction.
   * setTransactionSuccessful is reached only if every update runs without throwing, so an
   * exception rolls back all of them at endTransaction.
   */
  private void updateContactIds(ArrayList<String[]> listIdContactId) {

    if (listIdContactId == null || listIdContactId.size() == 0) {
      if (Logger.enabled) {
        Logger.d("ContactListV2Tbl", "updateContactIds for null or empty list. return.");
      }
      return;
    }
    try {
      database.beginTransaction();
      for (String[] idContactId : listIdContactId) {

        ContentValues cv = new ContentValues();
        cv.put("contact_id", idContactId[1]);

        int rows = database.update("contact_lists_2", cv, WHERE_ID,
            new String[]{idContactId[0]});
        if (Logger.enabled) {
          Logger.d("ContactListV2Tbl",
              "updateContactIds rows=" + rows + " id=" + idContactId[0] + " contact_id="
                  + idContactId[1]);
        }
      }

      database.setTransactionSuccessful();
    } catch (Exception e) {
      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "updateContactIds exception : " + e.getMessage());
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Builds a literal IN list from the ids, e.g. [3, 7] becomes "_id IN (3,7)". The loop leaves a
   * trailing comma, which the replace turns into the closing parenthesis. A null or empty list
   * deletes nothing.
   */
  public void deleteContacts(ArrayList<Long> ids) {

    if (ids != null && ids.size() != 0) {
      StringBuilder ints = new StringBuilder();
      ints.append("_id").append(" IN (");
      for (Long id : ids) {
        ints.append(id.longValue()).append(",");
      }
      ints.replace(ints.length() - 1, ints.length(), ")");

      int rows =
          database.delete("contact_lists_2", ints.toString(),
              null);
      if (Logger.enabled) {
        Logger.d("ContactListV2Tbl", "deleted from contact_lists_2 " + rows + " rows.");
      }
    }
  }

  /**
   * Builds a ContactData from the cursor's current row, which must follow PROJECTION_ALL column
   * order. When message_id is positive, the text is fetched through messageDb and attached only if
   * non-empty. Rows inserted without text store -1 and skip the fetch.
   */
  public ContactData readContactData(ContactHelper contactHelper, Cursor cursor) {

    int id = cursor.getInt(0);
    String lookup = cursor.getString(1);
    long contactId = cursor.getLong(2);
    String displayName = cursor.getString(3);
    int messageId = cursor.getInt(4);

    ContactData contactData = new ContactData(id, lookup, displayName);
    contactData.setContactId(contactId);
    contactData.setMessageId(messageId);

    if (messageId > 0) {
      Message msg = messageDb.getMessagesTable().getMessageById(messageId);
      if (!TextUtils.isEmpty(msg.getText())) {
        contactData.setMessageText(msg.getText());
      }
    }
    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "next contact " + id + " lookup " + lookup
          + " displayName " + displayName + " contactId=" + contactId
          + " msg " + contactData.toShortString());
    }
    return contactData;
  }


  /**
   * Returns the _id of every row for the status and list type, in case-insensitive name order. The
   * result is never null: a missing cursor gives an empty list.
   */
  public ArrayList<Long> getContactIds(int statusId, int listType) {

    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "getContactIdsList status_id=" + statusId + " list_type="
          + listType);
    }
    String[] selectionArgs = new String[]{String.valueOf(statusId), String.valueOf(listType)};
    ArrayList<Long> listIds = new ArrayList<Long>();

    Cursor cursor = null;
    try {
      cursor =
          database.query("contact_lists_2", PROJECTION_ID,
              WHERE_STATUS_AND_TYPE, selectionArgs, null, null, ORDER_BY_NAME);
      if (cursor != null) {

        while (cursor.moveToNext()) {
          long id = cursor.getLong(0);
          listIds.add(id);
        }
      }
    } catch (Exception e) {
      // on error the ids read so far are returned
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "getContactIdsList return list size=" + listIds.size());
    }
    return listIds;
  }

  /**
   * Returns ContactData for every row of the status and type in name order. It returns null when
   * the query gives no cursor or any row fails to load, so callers must tell null apart from an
   * empty list. messageDb is set before the loop because readContactData reads messages through
   * it.
   */
  public ArrayList<ContactData> getContacts(int statusId, int type) {

    ArrayList<ContactData> listData;
    Cursor cursor = null;
    String[] selectionArgs = new String[]{String.valueOf(statusId), String.valueOf(type)};

    ContactHelper contactHelper = ContactHelper.getInstance(context);
    try {
      listData = new ArrayList<ContactData>();
      cursor =
          database.query("contact_lists_2", PROJECTION_ALL,
              WHERE_STATUS_AND_TYPE,
              selectionArgs, null, null, ORDER_BY_NAME);
      if (cursor == null) {
        return null;
      }
      if (messageDb == null) {
        messageDb = AppDatabase.getInstance(context);
      }
      while (cursor.moveToNext()) {
        ContactData contactData = readContactData(contactHelper, cursor);
        listData.add(contactData);

      }
    } catch (Exception e) {

      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "Error get Statuses", e);
      }

      listData = null;
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return listData;
  }

  /**
   * Counts matching rows with Cursor.getCount. Errors and a missing cursor both yield 0, which
   * cannot be told apart from an empty list.
   */
  public int countContacts(int statusId, int type) {

    Cursor cursor = null;
    String[] selectionArgs = new String[]{String.valueOf(statusId), String.valueOf(type)};

    try {
      cursor =
          database.query("contact_lists_2", PROJECTION_ALL,
              WHERE_STATUS_AND_TYPE, selectionArgs, null, null, ORDER_BY_NAME);
      if (cursor != null) {
        Logger.d("ContactListV2Tbl", "getContactsByStatus " + statusId + " type " + type
            + " return " + cursor.getCount());

        return cursor.getCount();
      }

    } catch (Exception e) {

      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "Error getContactsCount", e);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "getContactsByStatus " + statusId + " type " + type
          + " return 0");
    }
    return 0;
  }

  /**
   * Returns true when at least one row has this type under any status. It returns false when there
   * are no rows, no cursor or an error.
   */
  public boolean hasContactsByType(int type) {
    Cursor cursor = null;
    String[] selectionArgs = new String[]{String.valueOf(type)};

    try {
      cursor =
          database.query("contact_lists_2", PROJECTION_ALL, WHERE_TYPE,
              selectionArgs, null, null, null);
      if (cursor == null) {
        return false;
      }

      if (cursor.moveToNext()) {
        return true;
      }
    } catch (Exception e) {
      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "Error hasContactsByType", e);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return false;
  }

  /**
   * When text is non-empty, the message is inserted first so its id can go into message_id;
   * otherwise message_id is -1. That path needs messageDb already set. contact_id is left unset
   * for a later refreshContactIds. Returns the new row id, or -1 if the insert fails or anything
   * throws.
   */
  public long insertContact(int statusId, int listType, String lookup, String displayName,
                            String text) {

    try {
      long messageId = -1;
      if (!TextUtils.isEmpty(text)) {
        messageId = messageDb.getMessagesTable().insertMessage(1, text, statusId);
      }
      ContentValues cv = new ContentValues();
      cv.put("status_id", statusId);
      cv.put("type", listType);
      cv.put("lookup", lookup);
      cv.put("display_name", displayName);
      cv.put("message_id", messageId);

      long id = database.insert("contact_lists_2", null, cv);
      if (Logger.enabled) {
        Logger.d("ContactListV2Tbl", "insertContactsToList insert id " + id
            + " for status " + statusId + " list type " + listType
            + " contact lookup " + lookup + " displayName " + displayName);
      }
      return id;
    } catch (Exception e) {
      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "Init Default Statuses exception : "
            + e.toString());
      }
    }

    return -1;
  }

  public void insertContacts(int statusId, int listType,
                             String[] contactLookups, TextCallback startAddCallback) {

    insertContactsWithMessage(statusId, listType, contactLookups, null, startAddCallback);
  }

  /**
   * Inserts each lookup not already present for the status and type, taking the display name from
   * ContactHelper. Each insert runs on its own, outside a transaction. Progress is
   * count*50/maxCount per processed lookup: the 3rd of 4 gives 37, and the last gives 50.
   */
  public void insertContactsWithMessage(int statusId, int listType,
                                        String[] contactsLookups, String messageText, TextCallback startAddCallback) {

    if (contactsLookups == null || contactsLookups.length == 0) {
      if (Logger.enabled) {
        Logger.d("ContactListV2Tbl", "insertContactsToList has null or empty list. return.");
      }
      return;
    }
    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "insertContactsToList status_id=" + statusId + " list_type="
          + listType + " contactsLookups.size=" + contactsLookups.length);
    }
    int maxCount = contactsLookups.length;
    int count = 0;
    if (messageDb == null) {
      messageDb = AppDatabase.getInstance(context);
    }
    for (String contactLookup : contactsLookups) {


      if (!isContactExist(contactLookup, statusId, listType, false)) {
        String displayName = contactHelper.getContactInfo(contactLookup);
        long id = insertContact(statusId, listType, contactLookup, displayName, messageText);

        if (Logger.enabled) {
          Logger.d("ContactListV2Tbl", "insert to list next contact id=" + id +
              " lookup=" + contactLookup);
        }
      } else {

        if (Logger.enabled) {
          Logger.d("ContactListV2Tbl", "DON'T insert to list next contact lookup="
              + contactLookup + " : already exist");
        }
      }
      if (startAddCallback != null) {
        count++;
        startAddCallback.onResult(count * 50 / maxCount);
      }
    }

    // Fills contact_id for the rows just inserted, which isContactExist relies on in later
    // duplicate checks.
    refreshContactIds(context, statusId, listType);
  }

  public void addContactList(Context context, int statusId, int listType,
                             ArrayList<String[]> contacts, TextCallback startAddCallback) {

    addContactListWithMessage(context, statusId, listType, contacts, null, startAddCallback);
  }

  /**
   * Works in two passes. The first drops entries whose contact[2] is empty or that already exist.
   * The second inserts the rest in one transaction, using contact[0] as lookup and contact[1] as
   * display name. Each pass reports progress from 0 to 50, scaled to its own total. onText(1,
   * null) is sent only after the inserts are marked successful.
   */
  public void addContactListWithMessage(Context context, int statusId, int listType,
                                        ArrayList<String[]> contactDataList, String messageText,
                                        TextCallback startAddCallback) {

    if (contactDataList == null || contactDataList.isEmpty()) {
      if (Logger.enabled) {
        Logger.d("ContactListV2Tbl", "insertContactToList has null or empty list. return.");
      }
      return;
    }
    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "insertContactToList status_id=" + statusId + " list_type="
          + listType + " contactDataList.size=" + contactDataList.size());
    }

    // Refreshes stored contact ids first, so isContactExist compares against current ids for
    // existing rows.
    refreshContactIds(context, statusId, listType);

    ArrayList<String[]> contactsToInsert = new ArrayList<String[]>();
    int maxCount = contactDataList.size();
    int count = 0;
    // An exception here ends filtering early but keeps the entries collected so far, and the
    // insert pass still runs on them.
    try {
      for (String[] contact : contactDataList) {

        if (TextUtils.isEmpty(contact[2])) {
          continue;
        }

        if (!isContactExist(contact[0], statusId, listType, false)) {
          contactsToInsert.add(contact);
          if (startAddCallback != null) {
            count++;
            int progress = (count * 50) / maxCount;
            startAddCallback.onResult(progress);
          }
        }
      }
    } catch (Exception e) {
      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "remove existing and empty contacts from list "
            + "exception : " + e.toString());
      }
    }
    // Progress restarts for the insert pass. If nothing is left, the loop never runs, so a
    // maxCount of 0 is never divided by.
    maxCount = contactsToInsert.size();
    count = 0;
    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "contactsToInsert.size()=" + contactsToInsert.size());
    }
    if (messageDb == null) {
      messageDb = AppDatabase.getInstance(context);
    }
    try {
      // All inserts commit together. insertContact catches its own exceptions and returns -1, so a
      // row that fails does not stop the loop.
      database.beginTransaction();
      for (String[] contact : contactsToInsert) {
        insertContact(statusId, listType, contact[0], contact[1], messageText);
        if (startAddCallback != null) {
          count++;
          int progress = (count * 50) / maxCount;
          startAddCallback.onResult(progress);
        }
      }
      database.setTransactionSuccessful();

      if (startAddCallback != null) {
        startAddCallback.onText(1, null);
      }
    } catch (Exception e) {
      if (Logger.enabled) {
        Logger.e("ContactListV2Tbl", "insertContactToList exception : " + e.toString());
      }
    } finally {
      database.endTransaction();
    }
    // Fills contact_id for the rows inserted above.
    refreshContactIds(context, statusId, listType);
  }

  /**
   * Resolves the lookup to its current contact id and looks for a row with the same status, type
   * and contact_id. A row therefore matches by contact id, not by lookup text, so it depends on
   * stored ids being current; refresh true re-resolves them first. A null or empty lookup, or a
   * query error, gives false.
   */
  public boolean isContactExist(String lookup, int statusId, int type, boolean refresh) {

    if (TextUtils.isEmpty(lookup)) {
      return false;
    }
    if (refresh) {
      refreshContactIds(context, statusId, type);
    }
    Cursor cursor = null;
    long contactId = contactHelper.getContactIdByLookup(lookup);
    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "contactId=" + contactId);
    }
    String[] selectionArgs = new String[]{String.valueOf(statusId), String.valueOf(type),
        String.valueOf(contactId)};
    try {
      cursor = database.query("contact_lists_2", PROJECTION_ID,
          WHERE_STATUS_TYPE_CONTACT, selectionArgs, null, null, null);
      if (cursor != null && cursor.moveToFirst()) {
        Logger.d("ContactListV2Tbl", "isContactExist return TRUE for lookup " + lookup
            + " contactId=" + contactId + " status " + statusId + " list type " + type);
        return true;
      }
    } catch (Exception e) {
      Logger.e("ContactListV2Tbl", "Error isContactExist", e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    Logger.d("ContactListV2Tbl", "isContactExist return FALSE for lookup " + lookup
        + " contactId=" + contactId + " status " + statusId + " list type " + type);
    return false;
  }

  /**
   * Resolves all lookups for the status and type, then writes the ids back. A null or empty result
   * leaves the table unchanged.
   */
  public void refreshContactIds(Context context, int statusId, int listType) {

    if (Logger.enabled) {
      Logger.d("ContactListV2Tbl", "refreshContactIdsByLookups");
    }
    ArrayList<String[]> listIdContactId = queryLookupContactIds(context, statusId, listType);
    updateContactIds(listIdContactId);
  }

  /**
   * These aliases pass their arguments straight to the methods above.
   */
  public int getContactsCount(int statusId, int type) { return countContacts(statusId, type); }
  public int getCount(int statusId, int type) { return countContacts(statusId, type); }
  public ArrayList<Long> getAllIds(int statusId, int listType) { return getContactIds(statusId, listType); }
  public void deleteByIds(ArrayList<Long> ids) { deleteContacts(ids); }

  public void loadContacts(Context context, int statusId, int listType, ArrayList<String[]> contacts, TextCallback callback) {
    addContactList(context, statusId, listType, contacts, callback);
  }

  public void assignMessage(Context context, int statusId, int listType, ArrayList<String[]> contacts, String messageText,
                            TextCallback callback) {
    addContactListWithMessage(context, statusId, listType, contacts, messageText, callback);
  }

  /**
   * Takes lookups only; display names come from ContactHelper rather than from the caller.
   */
  public void assignMessage(int statusId, int listType, String[] contactLookups, String messageText, TextCallback callback) {
    insertContactsWithMessage(statusId, listType, contactLookups, messageText, callback);
  }
}
