/*
 * Stores app log messages as rows of timestamp and text in the logs table, keeps the table near a
 * fixed size, and can dump it to a text file. A row count is cached in logCount: the constructor
 * reads it from the table, and addLog increments it after each insert. Once the count reaches
 * 20000, addLog trims the oldest rows and recounts. exportLogsToFile reads every row, writes one
 * line per row and posts a snackbar with the outcome.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.utils.FileUtils;

import com.zalneren.callsautoresponder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsTbl {
    public static final String[] LOG_COLUMNS = {"date", "logs"};

    private SQLiteDatabase database;
    /**
     * Cached row count that decides when to trim; countLogs sets it from the table and addLog
     * increments it between recounts.
     */
    private int logCount = 0;

    public LogsTbl(SQLiteDatabase database) {
        this.database = database;
        this.logCount = countLogs();
    }

    // Removes the 50 oldest log rows
    private void trimOldLogs() {
        // The subquery picks the 50 smallest date values; rows sharing one of those timestamps are
        // all deleted, so a trim can remove more than 50 rows.
        final String LIMIT_QUERY = "DELETE FROM " + "logs" + " WHERE " + "date" + " IN (SELECT " + "date" + " FROM " + "logs" + " ORDER BY " + "date" + " LIMIT " + 50 + ");";

        try {
            database.execSQL(LIMIT_QUERY);
        } catch (Exception ex) {
            String msg = "deleteLogs Exception=" + ex.getMessage();
        }
        // Recounting instead of subtracting 50 keeps the cache right even when the delete removed
        // a different number of rows or failed.
        logCount = countLogs();
    }

    private int countLogs() {
        int logCount = 0;
        Cursor cursor = null;
        try {
            // Counts by loading the whole table into a cursor and reading its size; on any error
            // the count is 0.
            cursor = database.rawQuery("SELECT  * FROM logs", null);

            if (cursor != null)
                logCount = cursor.getCount();

        } catch (Exception ex) {
            String toLog = "isDbSizeExidedMax Exception=" + ex.getMessage();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return logCount;
    }

    private void insertLog(String msg) {
        ContentValues values = new ContentValues();
        // The date column holds milliseconds since the epoch, which is also the order trimOldLogs
        // deletes by.
        values.put("date", System.currentTimeMillis());
        values.put("logs", msg);
        database.insert("logs", null, values);
    }

    public void clearLogs() {
        try {
            database.execSQL("DELETE FROM " + "logs");
        } catch (Exception ex) {
            String msg = "deleteAll Exception=" + ex.getMessage();
        }
    }

    public boolean exportLogsToFile() {
        OutputStreamWriter osw = null;
        Cursor cursor = null;
        try {

            // When the app's log directory cannot be resolved, the export falls back to a fixed
            // external storage path.
            File rootDir = FileUtils.getDirectory("logs", -1);

            if (rootDir == null) {
                rootDir = new File("/mnt/sdcard");
            }

            File file = new File(rootDir, "AppLogs.txt");

            // An earlier export is deleted first, so the file holds only the current table
            // contents.
            if (file.exists())
                file.delete();

            if (file.createNewFile()) {
                osw = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            } else {
                About.postSnackbar(R.string.flash_log_error);
                return false;
            }
            cursor = database.query("logs", LOG_COLUMNS, null, null, null, null, null);
            if (cursor != null) {
                StringBuilder sb = new StringBuilder();
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm dd MMM yy");
                while (cursor.moveToNext()) {
                    long date = cursor.getLong(0);
                    // Each line is the Date's default string, a space, the message and
                    // UiConst.NEWLINE; the builder is emptied after each write so lines don't pile
                    // up.
                    sb.append(new Date(date).toString());
                    sb.append(" ");
                    sb.append(cursor.getString(1));
                    sb.append(UiConst.NEWLINE);
                    osw.write(sb.toString());
                    sb.delete(0, sb.length());
                }
            }

        } catch (Exception ex) {
            String msg = "flashDbToFile exception=" + ex.getMessage();
            // Any failure, including writer errors, reports false with the error snackbar; the
            // finally block still closes the cursor and writer.
            About.postSnackbar(R.string.flash_log_error);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (osw != null) {
                try {
                    osw.close();
                } catch (IOException e) {
                }
            }
        }

        About.postSnackbar(R.string.flash_log_sucess);
        return true;
    }

    /**
     * Returns an open cursor over all rows; the caller owns it and must close it.
     */
    public Cursor getLogs() {
        return database.query("logs", LOG_COLUMNS, null, null, null, null, null);
    }

    public void addLog(String logmsg) {
        // Trimming runs before the insert, so with a working trim the table stays at about 20000
        // rows: 20000 drops to about 19950, then one row is added.
        if (logCount >= 20000) {
            trimOldLogs();
        }

        insertLog(logmsg);

        logCount++;
    }

    /**
     * Alternate names that delegate straight to the methods above.
     */
    public void insert(String logmsg) { addLog(logmsg); }
    public void deleteAll() { clearLogs(); }
    public Cursor selectAll() { return getLogs(); }
    public boolean flush() { return exportLogsToFile(); }
}
