/*
 * Exposes files under the MMS directory through a ContentProvider: openFile hands out a file
 * descriptor, and delete removes a file. The URI path is joined onto the directory, and
 * isInsideDirectory compares canonical paths so that any path resolving outside it is refused.
 * query, getType, insert and update do nothing and return null or 0.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.android.mms.util.MmsUtils;

import app.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MmsContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int result = 0;
        // This method takes the directory as a path string from getDirPath, while openFile uses
        // the File from getMmsDirectory.
        String dirPath = MmsUtils.getDirPath();

        File file = new File(dirPath, uri.getPath());

        // A null directory path makes the check compare against the canonical form of the empty
        // path, which is the process working directory.
        if (!isInsideDirectory(dirPath != null ? new File(dirPath) : null, file)) {
            return result;
        }

        if (file.exists()) {
            // Returns 1 only when an existing file inside the directory was deleted; a missing
            // file, a failed delete or a path outside the directory gives 0.
            if (file.delete()) result = 1;
            Logger.log("MmsContentProvider", "#### delete File uri=" + uri.toString() + " result=" + (result != 0));
        }

        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Logger.log("MmsContentProvider", "#### openFile=" + uri.toString() + " mode=" + mode + " path=" + uri.getPath());

        File dir = MmsUtils.getMmsDirectory();
        File file = new File(dir, uri.getPath());
        if (!isInsideDirectory(dir, file)) {
            throw new FileNotFoundException(uri.getPath());
        }
        // Exactly "r" opens read-only. Any other mode, including "rw" or null, opens write-only
        // and truncates or creates the file.
        int fileMode = TextUtils.equals(mode, "r") ? ParcelFileDescriptor.MODE_READ_ONLY
                : (ParcelFileDescriptor.MODE_WRITE_ONLY |
                        ParcelFileDescriptor.MODE_TRUNCATE |
                        ParcelFileDescriptor.MODE_CREATE);

        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The separator appended to
     * base keeps a sibling such as "/data/mms2/x" from matching base "/data/mms". An IOException
     * while resolving counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = (dir != null ? dir : new File("")).getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }
}
