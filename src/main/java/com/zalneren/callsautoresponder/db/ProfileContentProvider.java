/*
 * Read-only ContentProvider over the "profilers" table of the shared AppDatabase. query calls
 * AppDatabase.ensureTable for that table and then passes the caller's projection, selection,
 * arguments and sort order straight to SQLite. getProfilesUri and getType derive the authority
 * from UiConst.getProviderName. insert, update and delete always throw SQLException.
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

public class ProfileContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        // Gets the database singleton when the provider is created; the instance itself is not
        // kept, and creation always reports success.
        AppDatabase db = AppDatabase.getInstance(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if(Logger.enabled) Logger.log("ProfileContentProvider", "start query uri="+uri.toString());

        AppDatabase db = AppDatabase.getInstance(getContext());

        SQLiteDatabase database = db.getReadableDatabase();
        // Runs before the query, on the same readable database, for the table this provider reads.
        AppDatabase.ensureTable(database, "profilers");

        db = AppDatabase.getInstance(getContext());

        SQLiteDatabase mDatabase = db.getReadableDatabase();
                    // Selection and sortOrder come from the caller unchanged and become part of
                    // the SQL the query runs.
                    Cursor cursor = mDatabase.query(
                            "profilers",                // The table to query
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

    public static Uri getProfilesUri(){
        String profilesName = "profilers";
        String contentProviderName = "com.zalneren."+ UiConst.getProviderName()+"."+profilesName;

        String URL = "content://" + contentProviderName + "";
        return Uri.parse(URL);
    }

    @Override
    public String getType(Uri uri) {
        String profilesName = "profilers";
        String contentProviderName = "com.zalneren."+UiConst.getProviderName()+"."+profilesName;
        // The same directory MIME type is returned for every URI, since this provider does not
        // tell rows and tables apart.
        String uriType = "vnd.android.cursor.dir/"+contentProviderName+"";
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
