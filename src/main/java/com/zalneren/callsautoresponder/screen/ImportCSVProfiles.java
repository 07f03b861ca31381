package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.Annotation;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.service.ImportDbService;
import com.zalneren.callsautoresponder.service.ServiceCallback;

import java.lang.ref.WeakReference;
import java.util.Set;

public class ImportCSVProfiles extends BaseActivity {

    private Button importButton;
    private CheckBox createProfileBox, runProfileBox;
    private TextView errorView;
    private ScrollView scrollView;
    /**
     * Holds every message appended so far, joined with UiConst.NEWLINE; startImport clears the
     * view but does not reset this text.
     */
    private String logText;

    /**
     * Templates loaded in initContent; each one's first %s is replaced with a 1-based line number.
     */
    private String lineErrorMessage, insertErrorMessage, generalErrorMessage, paidErrorMessage;
    private Uri fileUri;
    /**
     * Line of the most recent conflict, used as the restart point when the conflict dialog is
     * answered; reset to 0 for each newly picked file.
     */
    private int conflictLine = 0;

    /**
     * Finds Annotation spans whose value is "help_link" in the description string and covers the
     * same range with a URLSpan to the help_link URL. LinkMovementMethod is what makes that span
     * clickable.
     */
    private void setupDescriptionLink() {

        TextView textView = (TextView) findViewById(ViewIds.description_text);
        SpannableString spanableText = new SpannableString(getText(R.string.import_csv_profile_description));

        Annotation[] annotations = spanableText.getSpans(0, spanableText.length(), Annotation.class);
        for (Annotation annotation : annotations) {
            if (annotation.getValue().equals("help_link")) {
                String url = getResources().getString(R.string.help_link);
                spanableText.setSpan(
                        new URLSpan(url),
                        spanableText.getSpanStart(annotation),
                        spanableText.getSpanEnd(annotation),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(spanableText);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private class ImportDbListener implements ServiceCallback {

        protected ImportDbListener(Uri fileUri) {
            new WeakReference<>(fileUri);
        }

        /**
         * logText is updated on the calling thread, and the view update is posted to the UI
         * thread. For example, an empty log plus "A" gives "A", and adding "B" then gives "A",
         * NEWLINE, "B", after which the view scrolls to the bottom.
         */
        private void appendMessage(final String message) {
            logText = TextUtils.isEmpty(logText) ? message : logText + UiConst.NEWLINE + message;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    errorView.setText(logText);
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }

        @Override
        public void onProgress(int lineNumber) {
            Logger.log("ImportCSVProfiles", "onLineParsingError lineNumber=" + lineNumber);
            // Line numbers arrive 0-based and are shown 1-based, so 4 is shown as 5; the same
            // shift is used by every callback below.
            appendMessage(lineErrorMessage.replaceFirst("%s", String.valueOf(lineNumber + 1)));
        }

        @Override
        public void onError(int lineNumber) {
            Logger.log("ImportCSVProfiles", "onLineProfileRunPaidError lineNumber=" + lineNumber);
            appendMessage(paidErrorMessage.replaceFirst("%s", String.valueOf(lineNumber + 1)));
        }

        @Override
        public void onFinished() {
            Logger.log("ImportCSVProfiles", "CheckImportListener.onUpdateSucessfully");
            dismissProgressDialog();
            // Dialog 96 only offers close, and its positive answer does nothing in
            // onStatusChecked.
            showAlertDialog(96,
                    R.string.import_csv_db_sucess, R.string.btn_close);
        }

        @Override
        public void onCount(int lineNumber) {
            Logger.log("ImportCSVProfiles", "onLineGeneralError lineNumber=" + lineNumber);
            appendMessage(generalErrorMessage.replaceFirst("%s", String.valueOf(lineNumber + 1)));
        }

        @Override
        public void onMessage(int lineNumber, String message) {
            // Remembers the conflicting line so that the dialog's answer, delivered with id 98 to
            // this activity, can resume the import there.
            conflictLine = lineNumber;

            String conflictMessage = getResources().getString(R.string.import_conflict_message)
                    .replaceFirst("%s", message).replaceFirst("%s", String.valueOf(lineNumber + 1));

            // Besides the override, cancel and skip buttons, the dialog has a "do this for all"
            // checkbox, whose state comes back as the checkBox argument.
            AlertDialogFragment fragment = AlertDialogFragment.factory.create(
                    98, R.string.warning_title, conflictMessage,
                    R.string.btn_override, R.string.btn_cancel, R.string.btn_skip,
                    R.string.do_this_for_all);
            fragment.setListener(ImportCSVProfiles.this);
            fragment.show(getSupportFragmentManager(), "onLineConflictDialog");
        }

        @Override
        public void onCode(int lineNumber) {
            Logger.log("ImportCSVProfiles", "onLineStatusParamsError lineNumber=" + lineNumber);
            appendMessage(insertErrorMessage.replaceFirst("%s", String.valueOf(lineNumber + 1)));
        }
    }

    private void pickCsvFile() {
        if (Logger.DEBUG) {
            Logger.log("ImportCSVProfiles", "pickCsvFile");
        }
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"text/comma-separated-values", "text/csv"});
        startActivityForResult(i, 111);
    }

    /**
     * The checkbox states are read at each call, so a restart after a conflict uses their current
     * values. startLine is where the import resumes. skipALL and overwriteALL carry the "for all"
     * choice, and skip and overwrite apply to the conflicting line.
     */
    private void startImport(Uri fileUrl, int startLine, boolean skipALL, boolean overwriteALL,
                             boolean skip, boolean overwrite) {
        errorView.setText("");
        boolean createProfile = createProfileBox.isChecked();
        boolean runProfile = runProfileBox.isChecked();
        try {
            // Blocks the calling thread for one second before starting the service; callers here
            // call it from activity and dialog callbacks.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        ImportDbService.startDbImport(activity, skipALL, overwriteALL, skip, overwrite,
                createProfile, runProfile, startLine, fileUrl);
        // The listener is set after the import is started, with a fresh instance for every call.
        ImportDbService.setUiProcessListener(new ImportDbListener(fileUrl));
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        Logger.log("ImportCSVProfiles", "initialization ImportCSVProfiles");

        setContentView(R.layout.import_csv_profiles);

        initToolBarDefault(R.string.import_profilers_csv_title,
                DrawableIds.ic_home_white, false);
        setupDescriptionLink();
        scrollView = (ScrollView) findViewById(ViewIds.scrollView);
        createProfileBox = (CheckBox) findViewById(ViewIds.create_profile_checkbox);
        runProfileBox = (CheckBox) findViewById(ViewIds.run_profile_checkbox);
        errorView = (TextView) findViewById(ViewIds.import_error_text);
        importButton = (Button) findViewById(ViewIds.btn_import_csv_profiles);
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPermissionsAndPickFile(true);
            }
        });
        Button close = (Button) findViewById(ViewIds.btn_cancel);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImportCSVProfiles.this.finish();
            }
        });

        // Templates are loaded once here; the listener callbacks read them.
        Resources res = activity.getResources();

        lineErrorMessage = res.getString(R.string.import_db_from_csv_parsing_line_error);
        insertErrorMessage = res.getString(R.string.import_db_from_csv_insert_message_not_respond);
        generalErrorMessage = res.getString(R.string.import_db_from_csv_general_error);
        paidErrorMessage = res.getString(R.string.import_db_from_csv_profile_run_paid_error);
        // Returns false, unlike Help's initContent, which returns true.
        return false;
    }

    @Override
    public void onStatusChecked(int id, boolean checkBox) {
        Logger.log("ImportCSVProfiles", "doPositiveClick id=" + id + " checkBox=" + checkBox);
        switch (id) {
            // Ids 82 and 91 open the battery and notification-listener settings, id 85 retries
            // picking without the whitelist check, and ids 96 and 97 need no action.
            case 82:
                openBatterySettings();
                break;
            case 91:
                openNotificationListenerSettings();
                break;
            case 85:
                askPermissionsAndPickFile(false);
                break;
            case 96:
            case 97:
                break;
            case 98:
                startImport(fileUri, conflictLine, false, checkBox, false, true);
                break;
            default:
                super.onStatusChecked(id, checkBox);
                break;
        }
    }

    @Override
    public void onStatusUnchecked(int id, boolean checkBox) {
        Logger.log("ImportCSVProfiles", "doNeutraleClick id=" + id + " checkBox=" + checkBox);
        switch (id) {
            case 98:
                // Skip: the import restarts at conflictLine with skip set for that line and
                // skipALL set from the checkbox.
                startImport(fileUri, conflictLine, checkBox, false, true, false);
                break;
            default:
                super.onStatusUnchecked(id, checkBox);
                break;
        }
    }

    @Override
    public void onStatusRemoved(int id) {
        Logger.log("ImportCSVProfiles", "doNegativeClick id=" + id);
        switch (id) {
            case 98:
                // Cancel only dismisses the progress dialog; no new import is started from
                // conflictLine.
                dismissProgressDialog();
                break;
            default:
                super.onStatusRemoved(id);
                break;
        }
    }

    /**
     * Returns false while a check still needs user action: requestContactsPermissions returning
     * false, or checkNotificationPermissions or shouldShowAddToWhiteList returning true. The flow
     * resumes through onPermissionsGranted or onActivityResult with codes 12 and 1011. Only when
     * every check passes is the picker opened and true returned.
     */
    public boolean askPermissionsAndPickFile(boolean checkWhiteList) {
        Logger.log("ImportCSVProfiles", "askAllPermissionsAndPickFile checkWhiteList=" + checkWhiteList);
        // Permissions are only needed when the imported profiles are created and run
        if (createProfileBox.isChecked() && runProfileBox.isChecked()){
            if (!requestContactsPermissions(false, true)){
                return false;
            }
            if (checkNotificationPermissions()) {
                return false;
            }
            if (shouldShowAddToWhiteList(checkWhiteList)) {
                return false;
            }
        }
        pickCsvFile();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.DEBUG) {
            Logger.log("ImportCSVProfiles", "onActivityResult requestCode " + requestCode
                    + " resultCode " + resultCode + " data " + data);
        }
        switch (requestCode) {
            case 111:
                // A cancelled pick, or one without data, leaves everything unchanged.
                if ((resultCode == RESULT_OK) && (data != null)) {
                    fileUri = data.getData();
                    Logger.log("ImportCSVProfiles", "PICKFILE_REQUEST_CODE fileUri=" + fileUri);
                    showProgressDialogCancelable(0,
                            R.string.import_profilers_csv_title, false);
                    conflictLine = 0;
                    startImport(fileUri, conflictLine, false, false, false, false);
                }
                break;
            case 12:
                // Code 12 returns from the battery-optimization screen: the dialog is shown again
                // until optimizations are ignored, then the flow continues without the whitelist
                // check.
                if (!isIgnoringBatteryOptimizations()) {
                    showIgnoreBatteryOptimizationDialog();
                    return;
                }
                askPermissionsAndPickFile(false);
                break;
            case 1011:
                // Code 1011 continues only if this package is now an enabled notification
                // listener; otherwise nothing happens.
                Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(this);
                if (packageNames.contains(getPackageName())) {
                    askPermissionsAndPickFile(true);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void showNoPermissionsDialog() {
        super.showNoPermissionsDialog();
    }

    @Override
    protected void onPermissionsGranted() {
        Logger.log("ImportCSVProfiles", "onPermissionsRequestSucess");
        // Called after the requested permissions are granted, and re-runs every check, including
        // the whitelist check.
        askPermissionsAndPickFile(true);
    }
}
