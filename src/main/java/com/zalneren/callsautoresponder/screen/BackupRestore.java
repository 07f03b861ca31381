/*
 * Restores the app's data from the Drive appDataFolder in two passes, steered by the static
 * restoreState. While it is RESTORE_SEARCH, the useCredential callback runs a SearchTask that
 * lists the folder and shows the backup's time and total size, then switches the state to
 * RESTORE_RESTORE. The next useCredential call runs a RestoreTask that downloads the database
 * files and attachments and reports the outcome through showMessage. A database file picked by the
 * user (request code 11) is copied in place by copyDbFile. Both tasks hold the activity and views
 * through weak references and skip UI updates once any of them is gone.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import app.logging.Logger;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.utils.FileUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;

public class BackupRestore extends BackupBaseActivity {

    private static final String TAG = "BackupRestore";
    /** this restore state require start search **/
    private static final int RESTORE_SEARCH = 1;
    /** this restore state just waiting click restore **/
    private static final int RESTORE_RESTORE = 2;

    /** google drive restore result integer code **/
    private static final int RESTORE_FILE_OK = 1;
    /**
     * Only RESTORE_FILE_OK and RESTORE_OLD_VERSION_ERROR get their own messages in
     * RestoreTask.onPostExecute; any other value, this one included, shows the general error text.
     */
    private static final int RESTORE_GENERAL_ERROR = -1;
    /**
     * Returned when the listing restored no database file: for example, the folder holds only
     * autoresponses.db on Android P or later, or holds only attachments.
     */
    private static final int RESTORE_OLD_VERSION_ERROR = -2;

    /**
     * Handed to RestoreTask as its first view, which is shown in onPreExecute and hidden in
     * onPostExecute.
     */
    private View loadingView;

    /**
     * Handed to SearchTask as its loading view, which is hidden when the search ends, and to
     * RestoreTask as its second view, which is hidden when the restore ends.
     */
    private View loadingInfoView;
    /**
     * Made visible only by showFirstInfoState, before any search has run.
     */
    private View searchBackupView;
    /**
     * Given to SearchTask as the parent in which the backup_time and backup_size text views are
     * looked up.
     */
    private View backupInfoView;
    private Button restoreButton;
    private Button skipButton;

    /**
     * Static, so its value is shared by every instance of this screen and by the static nested
     * tasks. SearchTask switches it to RESTORE_RESTORE; useCredential and onSkipButtonClick read
     * it to choose their branch.
     */
    private static int restoreState;



    /**
     * Static so the tasks can call it with their weakly held activity; it looks up each view by id
     * instead of using instance fields. showRestore is a View visibility constant applied to the
     * restore button. For example, View.GONE after a successful restore leaves only the skip
     * button, labelled with btnText.
     */
    private static void showMessage(BaseActivity activity, int message, int btnText, int showRestore) {
        activity.findViewById(ViewIds.backup_info).setVisibility(View.VISIBLE);
        TextView restoreBackupMessage = (TextView) activity.findViewById(ViewIds.backup_message);
        View restoreButtonsView = activity.findViewById(ViewIds.restore_buttons);
        Button restoreButton = (Button) activity.findViewById(ViewIds.btn_restore);
        Button skipButton = (Button) activity.findViewById(ViewIds.btn_skip);

        restoreButtonsView.setVisibility(View.VISIBLE);
        restoreButton.setVisibility(showRestore);
        restoreBackupMessage.setText(message);
        skipButton.setText(btnText);
    }

    /**
     * Builds the screen, caches the views the handlers need, and starts in the search state. The
     * views must be assigned before setClickListeners and showFirstInfoState, because both read
     * these fields.
     */
    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        super.initContent(savedInstanceState);

        setContentView(R.layout.backup_restore);
        Logger.i(TAG, "initialization BackupRestore");

        initToolBar(R.string.app_label, null, -1, false, false);


        loadingView = findViewById(ViewIds.loading);
        loadingInfoView = findViewById(ViewIds.loading_info);
        searchBackupView = findViewById(ViewIds.search_backup);
        backupInfoView = findViewById(ViewIds.backup_info);
        findViewById(ViewIds.restore_buttons);

        restoreButton = (Button) findViewById(ViewIds.btn_restore);
        skipButton = (Button) findViewById(ViewIds.btn_skip);

        setClickListeners();
        // Reset on every build, because the static value may still hold RESTORE_RESTORE from an
        // earlier instance of the screen.
        restoreState = RESTORE_SEARCH;

        showFirstInfoState();


        return true;
    }

    /**
     * Requests driveScopesPrimary, which the base class defines, for the credential passed to
     * useCredential.
     */
    @Override
    protected String[] getScopes() {
        return driveScopesPrimary;
    }


    private void setClickListeners() {
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestoreButtonClick();
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSkipButtonClick();
            }
        });
    }

    /**
     * Does not branch on restoreState itself; the state decides the action later, in
     * useCredential.
     */
    private void onRestoreButtonClick() {

        Logger.d(TAG, "onRestoreButtonClick restoreState=" + restoreState);

         onPlayServicesResolved();
    }

    /**
     * Initial layout: only the search prompt is visible, and the restore button reads as a search
     * button until SearchTask relabels it.
     */
    private void showFirstInfoState() {
        Logger.i(TAG, "showFirstInfoState");
        loadingView.setVisibility(View.GONE);
        loadingInfoView.setVisibility(View.GONE);
        backupInfoView.setVisibility(View.GONE);

        searchBackupView.setVisibility(View.VISIBLE);
        restoreButton.setText(R.string.btn_search);
    }

    /**
     * In the search state, this saves run_status 3 and reports RESULT_CANCELED to the caller. Once
     * a backup has been found, it saves run_status 4 and sets no result. Both paths close the
     * screen.
     */
    private void onSkipButtonClick() {
        Logger.d(TAG, "Skip restoreState=" + restoreState);
        if(restoreState == RESTORE_SEARCH) {
            settings.saveInt("run_status", 3, true);
            setResult(RESULT_CANCELED);
        } else {
            // restoreState == RESTORE_RESTORE
            settings.saveInt("run_status", 4, true);
        }
        finish();
    }

    /**
     * Picks the task from restoreState: a search with a progress dialog, which
     * SearchTask.onPostExecute dismisses, or a restore. A restore first needs write storage
     * permission.
     */
    @Override
    protected void useCredential(GoogleAccountCredential credential) {

        Logger.d(TAG, "onAccountCredentialReady restoreState=" + restoreState);



        if(restoreState == RESTORE_SEARCH) {
            showProgressDialog(0, R.string.please_wait_title);
            // Start search task
            new SearchTask(activity2, loadingInfoView, backupInfoView, credential).execute();
        } else  {

            // Check write permissions
            if(!requestPermissionsIfNeeded(24, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, true)) {
                // When this returns false, no task starts here; onRequestPermissionsResult starts
                // the restore for request code 24 once every requested permission is granted.
                return;
            }

            // Start restore task
            new RestoreTask(activity2, loadingView, loadingInfoView, credential).execute();
        }
    }

    /**
     * Handles only request code 11, the pick of a database copy. A cancelled pick, or a URI that
     * cannot be opened read-only, returns before AppDatabase is touched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.d(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11) {
            if (resultCode != RESULT_OK) {
                return;
            }
            Uri returnUri = data.getData();
            Logger.d(TAG, "PICK_DB_COPY_FILE returnUri=" + returnUri);
            ParcelFileDescriptor fileDescriptor;
            try {
                fileDescriptor = getContentResolver().openFileDescriptor(returnUri, "r");
            } catch (FileNotFoundException e) {
                Logger.e(TAG, "File not found.", e);
                return;
            }
            // The file swap runs between two AppDatabase.reset calls; keep both around copyDbFile
            // so the replaced file sits between resets.
            AppDatabase.reset();
            copyDbFile(fileDescriptor.getFileDescriptor());
            AppDatabase.reset();
        }
    }

    /**
     * Downloads every file in appDataFolder on a background thread and reports one of the
     * RESTORE_* codes to onPostExecute. useCredential passes loadingView and loadingInfoView as
     * the two views, so both are hidden when the task finishes.
     */
    private static class RestoreTask extends AsyncTask<Void, Void, Integer> {

        private WeakReference<View> loadingInfoViewRef;
        private WeakReference<View> restoreButtonsRef;
        private WeakReference<BaseActivity> activityRef;
        /**
         * Built once in the constructor from the credential, on the thread that creates the task,
         * so doInBackground only issues requests with it.
         */
        private Drive drive = null;


        RestoreTask(BaseActivity activity,
                           View loadingInfoView, View restoreButtonsRef,
                           GoogleAccountCredential credential) {

            this.loadingInfoViewRef = new WeakReference<View>(loadingInfoView);
            this.restoreButtonsRef = new WeakReference<View>(restoreButtonsRef);
            this.activityRef = new WeakReference<BaseActivity>(activity);

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.gson.GsonFactory jsonFactory = com.google.api.client.json.gson.GsonFactory.getDefaultInstance();

            drive = new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
        }


        @Override
        protected void onPreExecute() {
            // Shows the loading view and hides the restore_buttons group before the background
            // work begins.
            BaseActivity activity = activityRef.get();
            View loadingInfoView = loadingInfoViewRef.get();
            View buttonsView = activity.findViewById(ViewIds.restore_buttons);
            if (activity != null && loadingInfoView != null) {
                loadingInfoView.setVisibility(View.VISIBLE);
                buttonsView.setVisibility(View.GONE);
            }
        }

        /**
         * Writes a non-database file into the attachments directory under its Drive name. It
         * compares canonical paths so that a name such as "../x", which resolves outside the
         * directory, is logged and skipped instead of written.
         */
        private void restoreAttachment(com.google.api.services.drive.model.File autoresponderFile) throws Exception {
            Logger.d(TAG, "RestoreAppDataRequestTask.restoreAttachment file: " + autoresponderFile.getName());
            File path = FileUtils.getAppStorageDir("attachments", -1);
            File targetFile = new File(path, autoresponderFile.getName());
            String basePath = path.getCanonicalPath();
            // The trailing separator keeps a sibling such as ".../attachments2/f" from passing the
            // prefix test against ".../attachments".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!targetFile.getCanonicalPath().startsWith(basePath)) {
                Logger.d(TAG, "RestoreAppDataRequestTask.restoreAttachment skip file outside attachments: "
                        + autoresponderFile.getName());
                return;
            }
            downloadFile(autoresponderFile, targetFile);
        }

        /**
         * Downloads into the temp file that AppDatabase supplies, then has AppDatabase swap it in.
         * If the download throws, replaceWith is never reached.
         */
        private void restoreDatabase(Activity activity, com.google.api.services.drive.model.File autoresponderFile) throws Exception {
            Logger.d(TAG, "RestoreAppDataRequestTask.restoreDataBase file: " + autoresponderFile.getName() +
                                " size=" + autoresponderFile.getSize());

            File tempFile = AppDatabase.
                    getInstance(activity).getTempFile();
            downloadFile(autoresponderFile, tempFile);
            AppDatabase.getInstance(activity).replaceWith(tempFile);

        }


        /**
         * Streams the file's content, fetched by its Drive id, straight into targetFile, which is
         * created or truncated first. The stream is closed on both success and failure, so an
         * exception still leaves whatever was written in targetFile.
         */
        private void downloadFile(com.google.api.services.drive.model.File autoresponderFile, File targetFile) throws IOException {
            OutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(targetFile);

                drive.files().get(autoresponderFile.getId()).executeMediaAndDownloadTo(fileOutputStream);
                fileOutputStream.flush();
                Logger.d(TAG, "Restore file finished.");
            } finally {
                if (fileOutputStream != null) fileOutputStream.close();
            }
        }


        private void restoreFullDatabase(Activity activity, com.google.api.services.drive.model.File autoresponderFile) throws Exception {
            Logger.d(TAG, "RestoreAppDataRequestTask.restoreFullDataBase file: " + autoresponderFile.getName());
            // The same download to a temp file and replace as restoreDatabase, so a failed download
            // never leaves the live database file partly written.
            restoreDatabase(activity, autoresponderFile);
        }

        /**
         * Walks the folder in pages of 20 and dispatches each file by exact name: the two database
         * names go to the database restores, and everything else is treated as an attachment. It
         * returns true only if a database file was restored. An exception from any file ends the
         * walk and propagates to doInBackground.
         */
        boolean searchAndRestoreFiles(Activity activity) throws Exception {
            Logger.d(TAG, "RestoreAppDataRequestTask.searchFilesInAppDataFolder");
            Drive.Files.List request =
                    drive.files().list().setSpaces("appDataFolder")
                            .setFields("nextPageToken, files(id, name, mimeType, modifiedTime, size)")
                            .setPageSize(20);
            boolean importOk = false;
            do {
                FileList files = request.execute();
                for (com.google.api.services.drive.model.File autoresponderFile : files.getFiles()) {
                    Logger.d(TAG, "Found file: " + autoresponderFile.getName()
                            + " mimeType=" + autoresponderFile.getMimeType()
                            + " modifiedTime=" + autoresponderFile.getModifiedTime()
                            + " id=" + autoresponderFile.getId()
                            + " size=" + autoresponderFile.getSize());

                    if (autoresponderFile.getName().equals("autoresponses.db")) {
                        // On Android P (API 28) and later, autoresponses.db is ignored, so a
                        // folder that holds only this database yields RESTORE_OLD_VERSION_ERROR
                        // there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            continue;
                        } else {
                            restoreFullDatabase(activity, autoresponderFile);
                            importOk = true;
                        }
                    } else if (autoresponderFile.getName().equals("serialized_autoresponses.db")) {
                        restoreDatabase(activity, autoresponderFile);
                        importOk = true;
                    } else {
                        // Attachments do not set importOk, so attachments alone never count as a
                        // successful import.
                        restoreAttachment(autoresponderFile);
                    }

                }
                // Paging continues while Drive returns a non-empty nextPageToken; the last page
                // returns none, which ends the loop after that page.
                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);

            return importOk;
        }

        /**
         * Maps the walk to a result code: no database restored gives RESTORE_OLD_VERSION_ERROR;
         * success flushes the writable database and gives RESTORE_FILE_OK. A missing activity or
         * any exception gives RESTORE_GENERAL_ERROR.
         */
        @Override
        protected Integer doInBackground(Void... meta) {
            Logger.d(TAG, "RestoreAppDataRequestTask.doInBackground");
            BaseActivity activity = activityRef.get();

            if (activity != null) {


                try {
                    boolean importOk = searchAndRestoreFiles(activity);
                    if(!importOk) {
                        return RESTORE_OLD_VERSION_ERROR;
                    }

                    AppDatabase.getInstance(activity).getWritable().flush();
                    return RESTORE_FILE_OK;
                } catch (UserRecoverableAuthIOException e) {
                    if(activity != null) {
                        // Launches the authorization screen with request code 1001, the same code
                        // SearchTask uses. The method still falls through to
                        // RESTORE_GENERAL_ERROR.
                        activity.startActivityForResult(
                                e.getIntent(), 1001);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return RESTORE_GENERAL_ERROR;
        }


        /**
         * Hides both task views and shows the outcome through showMessage. On either error, the
         * restore button stays visible and restoreState remains RESTORE_RESTORE, so pressing it
         * runs the restore again.
         */
        @Override
        protected void onPostExecute(Integer restoreResult) {
            Logger.d(TAG, "RestoreAppDataRequestTask.onPostExecute result=" + restoreResult);
            if (!isCancelled()) {
                View loadingInfoView = loadingInfoViewRef.get();
                View restoreButtonsView = restoreButtonsRef.get();
                BaseActivity activity = activityRef.get();
                if (loadingInfoView != null && restoreButtonsView != null && activity != null) {

                    loadingInfoView.setVisibility(View.GONE);
                    restoreButtonsView.setVisibility(View.GONE);

                    if(restoreResult == RESTORE_FILE_OK) {
                        BackupRestore.showMessage(activity, R.string.backup_done, R.string.btn_ok, View.GONE);
                    } else if(restoreResult == RESTORE_OLD_VERSION_ERROR) {
                        BackupRestore.showMessage(activity, R.string.backup_old_version_error, R.string.btn_skip, View.VISIBLE);
                    } else {
                        BackupRestore.showMessage(activity, R.string.backup_general_error, R.string.btn_skip, View.VISIBLE);
                    }


                } else {
                    Logger.d(TAG, "SearchAppDataTask.onPostExecute loadingInfoView is NULL. Return.");
                }
            }
        }
    }


    /**
     * Lists appDataFolder to decide whether a backup exists, and on the main thread either shows
     * its time and size, starts authorization, or shows a not-found or error message. It receives
     * backupInfoView as its second view.
     */
    public static class SearchTask extends AsyncTask<Void, Void, SearchResult> {

        /**
         * Shared by all SearchTask instances; it is used only in onPostExecute, which AsyncTask
         * runs on the main thread.
         */
        private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm");

        private WeakReference<View> loadingInfoViewRef;
        private WeakReference<View> restoreButtonsRef;
        private WeakReference<BaseActivity> activityRef;
        private Drive drive = null;

        public SearchTask(BaseActivity activity,
                           View loadingInfoView, View restoreButtonsRef,
                           GoogleAccountCredential credential) {

            this.loadingInfoViewRef = new WeakReference<View>(loadingInfoView);
            this.restoreButtonsRef = new WeakReference<View>(restoreButtonsRef);
            this.activityRef = new WeakReference<BaseActivity>(activity);

            HttpTransport transport = AndroidHttp.newCompatibleTransport();
            com.google.api.client.json.gson.GsonFactory jsonFactory = com.google.api.client.json.gson.GsonFactory.getDefaultInstance();

            drive = new Drive.Builder(transport, jsonFactory, credential)
                    .setApplicationName(activity.getString(R.string.app_name))
                    .build();
        }

        /**
         * Pages through the folder like searchAndRestoreFiles but downloads nothing. It keeps the
         * modified time of the first listed file that has one, and the sum of all sizes. For
         * example, files of 1000 and 24 bytes give a backupSize of 1024.
         */
        private SearchResult searchFilesInAppData() throws Exception {
            Logger.d(TAG, "SearchAppDataTask.searchFilesInAppDataFolder");
            Drive.Files.List request =
                    drive.files().list().setSpaces("appDataFolder")

                            .setFields("nextPageToken, files(id, name, mimeType, modifiedTime, size)")
                            .setPageSize(20);
            DateTime backupTime = null;
            long backupSize = 0;
            do {
                FileList files = request.execute();
                for (com.google.api.services.drive.model.File autoresponderFile : files.getFiles()) {
                    Logger.d(TAG, "Found file: " + autoresponderFile.getName()
                            + " crTime=" + autoresponderFile.getCreatedTime()
                            + " size="+autoresponderFile.getSize());
                    // Only the first non-null time is kept; later files never replace it, whatever
                    // their times.
                    if(backupTime == null) {
                        backupTime = autoresponderFile.getModifiedTime();
                    }
                    backupSize += autoresponderFile.getSize();
                }
                request.setPageToken(files.getNextPageToken());
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);


            Logger.d(TAG, "SearchAppDataTask.searchFilesInAppDataFolder" +
                    " backupTime=" + backupTime +
                    " backupSize=" + backupSize);
            return new SearchResult(backupTime, backupSize);
        }

        /**
         * Every outcome becomes a SearchResult: the listing result, one that carries the auth
         * exception, or an empty one. Both failure kinds leave backupTime null and backupSize 0.
         */
        @Override
        protected SearchResult doInBackground(Void... meta) {
            Logger.d(TAG, "SearchAppDataTask.doInBackground");
            try {
                return searchFilesInAppData();
            } catch (UserRecoverableAuthIOException e) {
                return new SearchResult(e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new SearchResult();
        }


        /**
         * Checks run in a fixed order, and the first match wins. A found backup needs both a time
         * and a size above 0; the auth exception is tested only when that fails.
         */
        @Override
        protected void onPostExecute(SearchResult result) {
            Logger.d(TAG, "SearchAppDataTask.onPostExecute");
            if (!isCancelled()) {
                View loadingInfoView = loadingInfoViewRef.get();
                View restoreButtonsView = restoreButtonsRef.get();
                BaseActivity activity = activityRef.get();
                if (loadingInfoView != null && restoreButtonsView != null && activity != null) {

                    activity.dismissProgressDialog();

                    Button restoreButton = (Button) activity.findViewById(ViewIds.btn_restore);

                    if (result.getBackupTime() != null && result.getBackupSize() > 0) {
                        Logger.d(TAG, "SearchAppDataTask.onPostExecute db found.");
                        // Backup found: show its time and size
                        TextView tv = (TextView) restoreButtonsView.findViewById(ViewIds.backup_time);
                        TextView backupTextView = (TextView) restoreButtonsView.findViewById(ViewIds.backup_size);
                        View buttonsView = activity.findViewById(ViewIds.restore_buttons);
                        // DateTime.getValue gives epoch milliseconds, which the static formatter
                        // renders as day/month/year hours:minutes.
                        long backupTimeMillis = result.backupTime.getValue();
                        String backupTime = dateFormat.format(Long.valueOf(backupTimeMillis));
                        // The backup_size string is filled by replacing "%s" with the raw byte
                        // sum, so 1024 bytes shows as "1024" in that text.
                        String backupSize = restoreButtonsView.getContext().getString(R.string.backup_size).
                                replace("%s", String.valueOf(result.backupSize));
                        tv.setText(backupTime);
                        backupTextView.setText(backupSize);
                        restoreButton.setText(R.string.btn_restore);
                        loadingInfoView.setVisibility(View.GONE);
                        restoreButtonsView.setVisibility(View.VISIBLE);
                        buttonsView.setVisibility(View.VISIBLE);

                        // From here, the next useCredential call takes the restore branch, and
                        // skipping saves run_status 4 instead of 3.
                        restoreState = RESTORE_RESTORE;

                    } else if (result.getAuthException() != null) {
                        Logger.d(TAG, "UserRecoverableAuthIOException. Start AUTHORIZATION.");
                        // The auth screen returns through onActivityResult with code 1001, which
                        // this class does not handle itself and passes to the superclass.
                        activity.startActivityForResult(
                                result.getAuthException().getIntent(), 1001);
                    } else if (result.getBackupSize() == 0) {
                        // An exception other than the auth one also returns an empty result of
                        // size 0, so it reaches this branch too.
                        Logger.d(TAG, "Backup not found");
                        loadingInfoView.setVisibility(View.GONE);
                        BackupRestore.showMessage(activity, R.string.backup_not_found, R.string.btn_close, View.GONE);
                    } else {
                        // Reached when the size is not 0 but no file supplied a modified time.
                        Logger.d(TAG, "General error.");
                        loadingInfoView.setVisibility(View.GONE);
                        View buttonsView = activity.findViewById(ViewIds.restore_buttons);
                        buttonsView.setVisibility(View.VISIBLE);
                        BackupRestore.showMessage(activity, R.string.backup_general_error, R.string.btn_skip, View.VISIBLE);
                    }
                } else {
                    Logger.d(TAG, "SearchAppDataTask.onPostExecute loadingInfoView is NULL. Return.");
                }
            }
        }

    }

    /**
     * Holds one of three outcomes: a found backup (time and size), a recoverable auth failure, or
     * neither, with time null and size 0.
     */
    private static class SearchResult {
        UserRecoverableAuthIOException authException;
        DateTime backupTime;
        long backupSize;

        DateTime getBackupTime() {
            return backupTime;
        }
        long getBackupSize() {
            return backupSize;
        }
        UserRecoverableAuthIOException getAuthException() {
            return authException;
        }

        SearchResult() {

        }
        SearchResult(DateTime backupTime, long backupSize) {
            this.backupTime = backupTime;
            this.backupSize = backupSize;
        }
        SearchResult(UserRecoverableAuthIOException authException) {
            this.authException = authException;
        }

    }

    /**
     * Copies the database file read from the given file descriptor over the app database file.
     */
    private void copyDbFile(final FileDescriptor oldDbFd) {
        // Writes to "autoresponses.db.tmp" beside the database and renames it over the database
        // only after the whole copy has succeeded, so a failed read leaves the database file as it
        // was.
        Logger.d(TAG, "copyDb fileDescriptor=" + oldDbFd);

        File newDbFile = CallsAutoresponderApplication.from(this).getDatabasePath("autoresponses.db");
        File tmpDbFile = new File(newDbFile.getPath() + ".tmp");
        boolean copied = false;
        FileInputStream oldDbStream = null;
        FileOutputStream newDbStream = null;
        try {
            // Get a readable stream to the old database file from file descriptor.
            oldDbStream = new FileInputStream(oldDbFd);
            // Get a writable stream to a temp file beside the new database file.
            newDbStream = new FileOutputStream(tmpDbFile);
            // Copy the data.
            byte[] buffer = new byte[1256];
            // Copies in 1256-byte chunks until read returns -1; a 3000-byte file typically arrives
            // as reads of 1256, 1256 and 488.
            int length;
            while ((length = oldDbStream.read(buffer)) != -1) {
                newDbStream.write(buffer, 0, length);
                Logger.d(TAG, "copy " + length + " length");
            }
            newDbStream.flush();
            copied = true;
        } catch (Exception e) {
            Logger.e(TAG, "copyDb exception " + e.getMessage(), e);
        } finally {
            // Close all the files.
            if (oldDbStream != null) {
                try {
                    oldDbStream.close();
                } catch (IOException ignored) {
                }
            }
            if (newDbStream != null) {
                try {
                    newDbStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        // The temp file is deleted when either the copy or the rename failed; on success the
        // rename has already consumed it.
        if (!copied || !tmpDbFile.renameTo(newDbFile)) {
            Logger.d(TAG, "copyDb database file left unchanged");
            tmpDbFile.delete();
        }
    }


    /**
     * Back press follows the same path as the skip button, so it saves the same run_status and
     * finishes.
     */
    @Override
    public void onBackPressed() {
        onSkipButtonClick();
    }

    /**
     * Request code 24 matches the storage permission request in useCredential; other codes go to
     * the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if(Logger.debugEnabled) Logger.i(TAG, "onRequestPermissionsResult requestCode="+requestCode);
        switch (requestCode) {
            case 24: {
                // The restore starts only when the result is non-empty and every permission is
                // granted; otherwise the screen stays as it is, and the user can press restore
                // again.
                if (grantResults.length > 0 && isAllPermissionsGranted(grantResults)) {
                    // Start restore task
                    new RestoreTask(activity2, loadingView, loadingInfoView, credential).execute();
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
