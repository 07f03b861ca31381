/*
 * Read-only ContentProvider over the "subscribers" table of the shared AppDatabase. It passes the
 * caller's projection, selection, arguments and sort order straight to a query on the readable
 * database, with no table check first. It builds its authority from UiConst.getProviderName for
 * getSubscribersUri and getType, and always throws SQLException on insert, update and delete.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.zalneren.callsautoresponder.data.UiConst;

import app.logging.Logger;

public class SubscribersContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Gets the database singleton when the provider is created; the instance itself is not
        // kept, and creation always reports success.
        AppDatabase db = AppDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(Logger.enabled) Logger.log("SubscribersContentProvider", "start query uri="+uri.toString());

        AppDatabase db = AppDatabase.getInstance(getContext());

        SQLiteDatabase mDatabase = db.getReadableDatabase();
                    // The URI is only logged and used for notification; it never narrows the
                    // query, so a row-style URI still reads the whole table with the caller's
                    // selection.
                    Cursor cursor = mDatabase.query(
                            "subscribers",              // The table to query
                            projection,                 // The columns to return
                            selection,                  // The columns for the WHERE clause
                            selectionArgs,              // The values for the WHERE clause
                            null,                       // don't group the rows
                            null,                       // don't filter by row groups
                            sortOrder
                    );

        // Lets observers of this URI be told when a change is notified for it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    public static Uri getSubscribersUri(){
        String profilesName = "subscribers";
        String contentProviderName = "com.zalneren."+ UiConst.getProviderName()+"."+profilesName;

        String URL = "content://" + contentProviderName + "";
        return Uri.parse(URL);
    }

    @Override
    public String getType(Uri uri) {
        String profilesName = "subscribers";
        String contentProviderName = "com.zalneren."+UiConst.getProviderName()+"."+profilesName;
        String uriType = "vnd.android.cursor.dir/"+contentProviderName+"";
        // One directory MIME type is returned whatever the URI.
        return uriType;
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
