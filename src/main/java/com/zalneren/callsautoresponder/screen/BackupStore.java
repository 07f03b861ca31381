/*
 * Backs up the app's serialized database and its attachment files to the Google Drive app data
 * folder, then deletes older Drive files from that folder that were not part of this upload. The
 * screen's button calls onPlayServicesResolved from the base class, and useCredential, once it
 * gets a credential, checks the storage permission and starts DriveBackupTask. The task shows a
 * progress view, uploads the database and then each attachment, prunes the folder, and finally
 * reports through showResult. The static backupDone flag is shared by the task and the button:
 * after the task finishes, the same button closes the screen instead of starting another backup.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.utils.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

public class BackupStore extends BackupBaseActivity {
    /**
     * Static, so it outlives any one activity instance. It is reset in initContent and set in
     * onPostExecute for every result code, including 2.
     */
    private static boolean backupDone = false;

    /**
     * Holds the activity through a WeakReference so that a long upload does not keep a destroyed
     * screen alive. Every callback re-reads the reference and handles null. Result codes are 1, 2
     * and 3, as listed on doInBackground.
     */
    private static class DriveBackupTask extends AsyncTask<Void, Void, Integer> {
        private Drive drive = null;
        private WeakReference<BaseActivity> activityRef;

        /**
         * Builds one Drive client from the account credential, an Android HTTP transport and the
         * Gson JSON factory, named with the app_name string. All uploads, listings and deletes in
         * this task share that client.
         */
        DriveBackupTask(BaseActivity activity, com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
            activityRef = new WeakReference<>(activity);

            final com.google.api.client.http.HttpTransport transport = AndroidHttp.newCompatibleTransport();
            final com.google.api.client.json.gson.GsonFactory jsonFactory = com.google.api.client.json.gson.GsonFactory.getDefaultInstance();

            drive = new Drive.Builder(
                    transport, jsonFactory, credential).setApplicationName(activity.getString(R.string.app_name)).build();
        }

        /**
         * Compares only Drive file ids, which is all the upload requests return. A null list
         * yields false, so every listed file counts as old. For example, if the list holds ids A
         * and B, file C gives false and is deleted by the caller.
         */
        private boolean isFileInList(ArrayList<File> files, File file) {
            if (files == null) {
                Logger.debug("BackupStore", "isExistById: file=" + (file != null ? file.getId() : "null") + " false : empty array");
                return false;
            }

            for (File storedFile : files) {
                if (storedFile.getId().equals(file.getId())) {
                    Logger.debug("BackupStore", "isExistById: file=" + (file != null ? file.getId() : "null") + " true");
                    return true;
                }
            }

            Logger.debug("BackupStore", "isExistById: file=" + (file != null ? file.getId() : "null") + " false. default.");
            return false;
        }

        /**
         * Lists the appDataFolder in pages of 20, asking only for ids and the next page token. It
         * deletes each listed file whose id is not in storedFiles, so only the files from this run
         * remain. Any exception is logged and swallowed, so a failed prune still lets the backup
         * report success.
         */
        private void removePrevStoredFiles(ArrayList<File> storedFiles) {
            Logger.debug("BackupStore", "removePrevStoredFiles");
            try {
                Drive.Files.List request =
                        drive.files().list()
                                .setSpaces("appDataFolder")
                                .setFields("nextPageToken, files(id)")
                                .setPageSize(20);
                Drive.Files files = drive.files();

                // Each pass sends the current page token. The last page returns no next token,
                // which ends the loop.
                do {
                    FileList result = request.execute();
                    if (result != null && result.getFiles() != null) {
                        for (File file : result.getFiles()) {
                            Logger.debug("BackupStore", "Found file: id=" + file.getId());

                            if (!isFileInList(storedFiles, file)) {
                                Logger.debug("BackupStore", "Delete from Google Drive file: id=" + file.getId());
                                files.delete(file.getId()).execute();
                            }
                        }
                        request.setPageToken(result.getNextPageToken());
                    }
                } while (request.getPageToken() != null &&
                        request.getPageToken().length() > 0);
            } catch (Exception ioe) {
                Logger.error("BackupStore", "removePrevStoredFiles ioe=" + ioe.getMessage(), ioe);
            }
        }

        /**
         * Uploads the database copy given by getSerializedDbFile under a fixed Drive name and then
         * calls releaseSerializedDbFile. The release only runs if the upload returns normally.
         */
        private File storeDatabase(Activity activity) throws Exception {
            final File file = uploadFile(AppDatabase.getInstance(activity).getSerializedDbFile(),
                    "serialized_autoresponses.db", "application/x-sqlite3");
            AppDatabase.getInstance(activity).releaseSerializedDbFile();
            return file;
        }

        /**
         * Creates a new Drive file under the appDataFolder parent with the given name and MIME
         * type, and streams the local file as its content. It never updates an existing file, so
         * repeated backups add new files until removePrevStoredFiles deletes the old ones.
         */
        private File uploadFile(java.io.File localFile, String fileName, String mimeType) throws Exception {
            Logger.debug("BackupStore", "storeDbFile name=" + fileName + " mimeType=" + mimeType + " filePath=" + localFile);

            File fileMetadata = new File();
            fileMetadata.setName(fileName);
            fileMetadata.setMimeType(mimeType);
            fileMetadata.setParents(Collections.singletonList("appDataFolder"));

            com.google.api.client.http.FileContent mediaContent =
                    new com.google.api.client.http.FileContent(mimeType,
                            localFile);

            // Only the id field is requested back. That id is what removePrevStoredFiles uses to
            // keep this run's files.
            final File storedFile = drive.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();
            Logger.debug("BackupStore", "storeFile File ID: " + storedFile.getId() + " length=" + localFile.length());
            return storedFile;
        }

        /**
         * The database goes first, then attachments, and only then the prune. If any upload
         * throws, the exception leaves before removePrevStoredFiles runs, so the previous backup's
         * files stay on Drive.
         */
        private ArrayList<File> storeAllFiles(Activity activity) throws Exception {
            Logger.debug("BackupStore", "storeFileOnGoogleDrive");
            final ArrayList<File> storedFiles = new ArrayList<>();

            storedFiles.add(storeDatabase(activity));
            storedFiles.addAll(storeAttachments());

            removePrevStoredFiles(storedFiles);
            return storedFiles;
        }

        /**
         * A null file array from FileUtils gives an empty list. The .nomedia marker and both
         * database file names are skipped, because the serialized database is uploaded separately
         * by storeDatabase.
         */
        private ArrayList<File> storeAttachments() throws Exception {
            final ArrayList<File> storedFiles = new ArrayList<>();
            final java.io.File[] files = FileUtils.getAttachmentFiles();
            if (files == null) {
                return storedFiles;
            }

            for (java.io.File file : files) {
                if (file.getName().equals(".nomedia") ||
                        file.getName().equals("serialized_autoresponses.db")
                        || file.getName().equals("autoresponses.db")) {
                    Logger.debug("BackupStore", "Don't store. Continue. " + file.getName());
                } else {
                    final String mimeType = FileUtils.getMimeTypeOfFile(file);
                    Logger.debug("BackupStore", "storedAttachments next: file=" + file.getPath() + " mimeType=" + mimeType);

                    storedFiles.add(uploadFile(file, file.getName(), mimeType));
                }
            }

            return storedFiles;
        }

        // Result codes: 1 = stored, 2 = waiting for user authorization, 3 = failed
        @Override
        protected Integer doInBackground(Void... params) {
            // A collected activity gives 3 without touching Drive. A
            // UserRecoverableAuthIOException starts the consent screen from the exception's intent
            // with request code 1001 and returns 2. Any other exception is logged and gives 3.
            Logger.debug("BackupStore", "StoreAppDataRequestTask.doInBackground");
            BaseActivity activity = activityRef.get();
            if (activity == null) {
                return 3;
            }

            try {
                storeAllFiles(activity);

                return 1;
            } catch (UserRecoverableAuthIOException userAuthEx) {
                activity.startActivityForResult(
                        userAuthEx.getIntent(),
                        1001);

                return 2;
            } catch (Exception e) {
                Logger.error("BackupStore", "storeFileOnGoogleDrive exception: " + e.getMessage(), e);
                return 3;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the upload starts. It shows the progress view and hides
            // the backup button, so the task cannot be started a second time while it runs.
            BaseActivity activity = activityRef.get();
            if (activity != null) {
                activity.findViewById(ViewIds.uploading).setVisibility(View.VISIBLE);
                activity.findViewById(ViewIds.btn_backup).setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            backupDone = true;
            if (!isCancelled()) {
                BaseActivity activity = activityRef.get();
                // For result 2 nothing is shown and the progress view stays visible while the user
                // handles the consent screen.
                if (activity == null || result == 2) {
                    return;
                }
                // Result 1 shows the success string; 3 shows the error string.
                showResult(activity, (result == 1 ? R.string.backup_upload_sucessfull
                        : R.string.backup_upload_error));
            }
        }
    }

    /**
     * Hides the progress view, puts the message in the description text and turns the backup
     * button into a visible Close button. Because backupDone is already true, the next click
     * finishes the activity.
     */
    static void showResult(BaseActivity activity, int resId) {
        activity.findViewById(ViewIds.uploading).setVisibility(View.GONE);

        TextView textView = activity.findViewById(ViewIds.backup_description);
        Button backupBtn = activity.findViewById(ViewIds.btn_backup);
        textView.setText(resId);
        backupBtn.setText(R.string.btn_close);
        backupBtn.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);
        setContentView(R.layout.backup_store);
        Logger.info("BackupStore", "initialization BackupStore");
        // Cleared here because the static flag may still be true from an earlier visit to this
        // screen.
        backupDone = false;
        initToolBarDefault(R.string.app_backup, DrawableIds.ic_home_white, false);
        findViewById(ViewIds.uploading).setVisibility(View.GONE);

        Button backupBtn = findViewById(ViewIds.btn_backup);
        backupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.debug("BackupStore", "backupBtn.onClick isDone=" + backupDone);
                // Before a backup has run, the click starts the credential flow. After
                // onPostExecute, it closes the screen.
                if (backupDone) {
                    finish();
                } else {
                    onPlayServicesResolved();
                }
            }
        });
        return false;
    }

    @Override
    protected String[] getScopes() {
        return driveScopesAppdata;
    }

    @Override
    protected void useCredential(com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential) {
        Logger.info("BackupStore", "onAccountCredentialReady mCredential=" + credential);

        // Without WRITE_EXTERNAL_STORAGE, it asks for the permission with request code 23 and
        // returns. onRequestPermissionsResult then starts the task.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            androidx.core.app.ActivityCompat.requestPermissions(activity2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 23);
            return;
        }

        new DriveBackupTask(this, credential).execute();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Logger.DEBUG) Logger.info("BackupStore", "onRequestPermissionsResult requestCode=" + requestCode);

        switch (requestCode) {
            case 23:
                // An empty grantResults array, as when the request is interrupted, starts nothing.
                // The task started here uses the credential field from the base class, not the
                // parameter that useCredential received.
                if ((grantResults.length > 0) && isAllPermissionsGranted(grantResults)) {
                    new DriveBackupTask(this, credential).execute();
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
