/*
 * Stores, lists and removes rows of the SQLite "attachments" table, where each row belongs to a
 * message through message_id and holds a type, a file name and a url. Instance methods all use the
 * database passed to the constructor, while the static insertAttachment accepts any database
 * handle, so a caller can insert without building an instance. Failures come back as return values
 * (-1, false or null) and are logged instead of being thrown.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.Attachment;

import java.util.ArrayList;

public class AttachmentsTbl {

    public static final String TAG = "AttachmentsTbl";

    private static final String idWhere = "id" + "=?";
    private static final String messageIdWhere = "message_id" + "=?";

    /**
     * The order of these columns fixes the cursor indexes read in getByMessageId: 0 is id, 2 type,
     * 3 file_name and 4 url, while message_id at 1 is fetched but not read.
     */
    private static final String[] projectionColumns = {"id",
                                                      "message_id",
                                                      "type",
                                                      "file_name",
                                                      "url"};

    private SQLiteDatabase database;

    public AttachmentsTbl(SQLiteDatabase database) {
        this.database = database;
    }

    public long addAttachment(int messageId, int type, String fileName, String url){
        return insertAttachment(database, messageId, type, fileName, url);
    }


    /**
     * Each attachment is inserted on its own with no transaction, and the -1 a rejected row
     * returns is ignored, so rows before and after it are still written; an empty list writes
     * nothing.
     */
    public void addAttachments(int messageId, ArrayList<Attachment> attachments){
        for (Attachment attachment: attachments){
            insertAttachment(database, messageId, attachment.getType(), attachment.getFileName(), attachment.getUrl());
        }
    }


    public static long insertAttachment(SQLiteDatabase database, long messageId, int type, String fileName, String url) {

        // A negative message id or a null or empty url returns -1 before the database is touched,
        // which is the same value SQLiteDatabase.insert gives on failure, so callers check for one
        // value only.
        if (messageId < 0 || TextUtils.isEmpty(url)) return -1;

        long id = -1;
        try {
            ContentValues content = new ContentValues();
            content.put("message_id", messageId);
            content.put("type", type);
            content.put("file_name", fileName);
            content.put("url", url);

            id = database.insert("attachments", null, content);
            if (Logger.enabled) Logger.d(TAG, "add attachment "+id+" url "+url+" to message "+messageId+" type "+ type +" file name "+fileName+" url=" + url);
        } catch (Exception e) {
            if (Logger.enabled) Logger.e(TAG, "Add Attachment exception : " + e.toString());
            return -1;
        }
        return id;
    }



    /**
     * Returns true even when no row matched, because the delete count is discarded; false only
     * means a negative id or an exception.
     */
    public boolean deleteByMessageId(int messageId){
        if (Logger.enabled) Logger.d(TAG, "deleteAllAttachmentsByMessageId "+ messageId);
        if (messageId < 0) return false;

        try {
            database.delete("attachments", messageIdWhere, new String[]{String.valueOf(messageId)});
        } catch (Exception e) {
            if (Logger.enabled) Logger.e(TAG, "Delete Attachment for message "+messageId+" exception : " + e.toString());
            return false;
        }
        return true;
    }

    public ArrayList<Attachment> getByMessageId(int messageId){
        // A negative id gives null, whereas a valid message with no attachments gives an empty
        // list.
        if (messageId < 0) return null;

        Cursor cursor = null;
        try {
            // Sorting by id ascending returns attachments in the order they were inserted.
            cursor = database.query("attachments", projectionColumns, messageIdWhere, new String[]{String.valueOf(messageId)}, null, null, "id" + " asc");

            if (cursor == null) {
                Logger.i(TAG, "return null");
                return null;
            }

            ArrayList<Attachment> attachments = new ArrayList<Attachment>();
            while (cursor.moveToNext()) {
                int attId = cursor.getInt(0);
                String url = cursor.getString(4);
                int type = cursor.getInt(2);
                String fiel_name = cursor.getString(3);

                // The constructor takes id, url, file name, type, an order that differs from the
                // column order above.
                Attachment attachment = new Attachment(attId, url, fiel_name, type);
                attachments.add(attachment);
            }
            Logger.i(TAG, "getAttachmentsByMessageId return attachments size="+attachments.size());
            return attachments;
        } catch (Exception e) {
            Logger.e(TAG, "Error getAttachmentsByMessageId "+messageId, e);
            return null;
        } finally {
            // The finally block closes the cursor on every exit, including the returns inside the
            // try.
            if (cursor != null)
                cursor.close();
        }
    }



    /**
     * These two just forward to getByMessageId and deleteByMessageId.
     */
    public ArrayList<Attachment> getAttachments(int messageId) { return getByMessageId(messageId); }
    public boolean deleteAttachments(int messageId) { return deleteByMessageId(messageId); }
}
