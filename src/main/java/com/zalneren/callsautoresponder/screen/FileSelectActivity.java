/*
 * Copies the app's database file, found through the application's storage context, into a "tmp"
 * folder under the app's files directory and hands a content URI for that copy back to the caller
 * as the activity result. The activity shows no screen: onCreate does the copy, asks FileProvider
 * for a URI, sets the result and finishes at once. A failed copy or a file the provider can't
 * serve ends as RESULT_CANCELED with no data.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import app.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSelectActivity extends AppCompatActivity {

    private static final String TAG = "FileSelectActivity";

    /**
     * Builds filesDirFile/dirName/fileName, replacing any file already there, and copies
     * requestFile into it. Any exception is logged and turns the return value into null, which is
     * how onCreate detects failure. Both streams are closed in finally, whichever way the copy
     * ends.
     */
    private File copyFile(File requestFile, File filesDirFile, String dirName, String fileName) {
        Logger.info(TAG, "copyFile requestFile=" + requestFile + " toDir=" + filesDirFile + " name=" + fileName);
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        File createdFile = null;
        try {
            File createdDir = new File(filesDirFile, dirName);
            if (!createdDir.exists()) {
                createdDir.mkdir();
            }
            createdFile = new File(createdDir, fileName);
            if (createdFile.exists()) {
                createdFile.delete();
            }
            createdFile.createNewFile();
            inputStream = new FileInputStream(requestFile);
            outputStream = new FileOutputStream(createdFile);

            int read;
            // Copies one byte per call until read returns -1 at end of stream.
            while ((read = inputStream.read()) != -1) {
                outputStream.write(read);
            }
        } catch (Exception e) {
            Logger.error(TAG, "copyFile exception " + e.getMessage(), e);
            // A partly written copy can stay on disk, but the caller still gets null.
            createdFile = null;
        } finally {
            if (inputStream != null) { try { inputStream.close(); } catch (IOException ignore) {} }
            if (outputStream != null) { try { outputStream.close(); } catch (IOException ignore) {} }
        }
        return createdFile;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
        // The same intent carries the result on success and on failure; only its data and result
        // code differ.
        Intent result = new Intent("com.zalneren.callsautoresponder.ACTION_RETURN_DBFILE");

        File requestFile = CallsAutoresponderApplication.getStorageContext(this).getDatabasePath("autoresponses.db");
        Logger.info(TAG, "requestFile=" + requestFile.getAbsolutePath());
        // The copy in files/tmp, not the database file itself, is what gets shared.
        File filesDirFile = copyFile(requestFile, getApplicationContext().getFilesDir(), "tmp", requestFile.getName());
        Logger.info(TAG, "filesDirFile=" + (filesDirFile != null ? filesDirFile.getAbsolutePath() : null));
        Uri fileUri = null;
        if (filesDirFile != null) {
            try {
                // FileProvider throws IllegalArgumentException when the file is outside the paths
                // configured for this authority; that case leaves fileUri null.
                fileUri = FileProvider.getUriForFile(this, "com.zalneren.callsautoresponder.fileprovider", filesDirFile);
            } catch (IllegalArgumentException e) {
                Logger.warn(TAG, "The selected file can't be shared: " + requestFile.toString());
            }
        }
        if (fileUri != null) {
            Logger.info(TAG, "fileUri=" + fileUri.toString());
            // Gives the receiving app temporary read access to this URI only.
            result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            result.setDataAndType(fileUri, getContentResolver().getType(fileUri));

            setResult(Activity.RESULT_OK, result);
        } else {
            result.setDataAndType(null, "");
            setResult(Activity.RESULT_CANCELED, result);
        }
        Logger.info(TAG, "finish");
        finish();
    }
}
