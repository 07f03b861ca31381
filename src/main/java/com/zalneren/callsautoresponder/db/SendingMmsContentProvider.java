/*
 * Read-only ContentProvider over the sending_mms_v2 table. A UriMatcher built once and shared
 * tells the whole-table URI (code 1) apart from a single-row URI ending in a numeric id (code 2).
 * query turns a row URI into an extra "_id = n" condition on top of the caller's selection and
 * sorts by _id unless told otherwise. getType maps the two codes to MIME types and rejects
 * anything else. Every write method throws SQLException.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.UiConst;

import app.logging.Logger;

public class SendingMmsContentProvider extends ContentProvider {

    /**
     * Static, so it is built by the first query or getType call in the process and then shared by
     * every instance.
     */
    private static UriMatcher uriMatcher = null;

    /**
     * Registers authority com.zalneren.P.sending.mms with an empty path as code 1 and a single
     * numeric segment as code 2.
     */
    private void initUriMatcher(){
        if(uriMatcher==null){
            String profilesName = "sending.mms";
            String contentProviderName = "com.zalneren."+UiConst.getProviderName()+"."+profilesName;

            uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

// to access whole table
            uriMatcher.addURI(contentProviderName, "", 1);

// to access a particular row
// of the table
            uriMatcher.addURI(contentProviderName, "#", 2);
        }
    }

    @Override
    public boolean onCreate() {
        AppDatabase db = AppDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(Logger.enabled) Logger.log("SendingMmsContentProvider.query()", "performing a query against the SendingMms table");

        initUriMatcher();

        String where;
        switch (uriMatcher.match(uri)) {
            // Handles code 1 and also any URI that did not match, which are both queried against
            // the whole table with the caller's selection. An empty where string adds no WHERE
            // clause.
            default:

                where = (!TextUtils.isEmpty(selection)) ? selection : "";
                break;

            // For selection "status=3" and a URI ending in 42, where becomes "status=3 AND _id =
            // 42"; with no selection it is just "_id = 42". Segment 0 is the id because the "#"
            // pattern matched exactly one segment.
            case 2:
                // Query for a leaf ID:
                where = ((!TextUtils.isEmpty(selection)) ? selection : "") +
                        ((!TextUtils.isEmpty(selection)) ? " AND " : "") +
                        "_id" + " = " + uri.getPathSegments().get(0);
                break;
        }


        String orderBy;

        if (TextUtils.isEmpty(sortOrder))
        {
            // Without a caller sort order, rows come back in ascending _id order.
            orderBy        = "_id";
        }
        else
        {
            orderBy = sortOrder;
        }

        AppDatabase db = AppDatabase.getInstance(getContext());
        SQLiteDatabase mDatabase = db.getReadableDatabase();
                    Cursor cursor = mDatabase.query(
                            "sending_mms_v2",           // The table to query
                            projection,                 // The columns to return
                            where,                  // The columns for the WHERE clause
                            selectionArgs,              // The values for the WHERE clause
                            null,                       // don't group the rows
                            null,                       // don't filter by row groups
                            orderBy
                    );

        // Lets observers of this URI be told when a change is notified for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);


        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        initUriMatcher();

        switch (uriMatcher.match(uri)) {
            // Get all sent calls
            case 1:
                return "vnd.android.cursor.dir/com.zalneren.uinbox";

            // Get a particular call
            case 2:
                return "vnd.android.cursor.item/messages";

            default:
                // Unlike query, getType does not fall back for unknown URIs; they raise
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // All writes are refused, and insert and delete below do the same.
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new SQLException("Read-only access is allowed");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new SQLException("Read-only access is allowed");
    }

}
