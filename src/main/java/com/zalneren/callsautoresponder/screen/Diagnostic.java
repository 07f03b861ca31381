/*
 * Builds one disabled checkbox per stepTitles entry, and runSteps fills stepResults and those
 * boxes from permission and settings checks. The send button copies stepResults into result_step_N
 * extras for DiagnosticReport. The static instance is set at the end of initContent and cleared in
 * onDestroy. It lets notifyTestSent, called from outside, tick the test step on the UI thread. A
 * test SMS goes out only when a number is typed and the hidden test status has a positive id.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.db.MessageTable;
import com.zalneren.callsautoresponder.db.StatusTable;

import app.logging.Logger;

/**
 * The drawer's diagnostic screen: checks what the responder needs, sends the hidden diagnostic
 * status's test SMS to the typed number (SmsSentReceiver reports it back through notifyTestSent)
 * and hands the results to DiagnosticReport.
 */
public class Diagnostic extends BaseActivity {

    /**
     * A title's index is also its checkbox's child index, its slot in stepResults and the suffix
     * of its extra, so runSteps must fill the steps in this order.
     */
    public static final String[] stepTitles = new String[]{"Contacts permission", "Notification access",
            "Battery optimization", "Do Not Disturb access", "SMS permission", "Test SMS sent"};

    /**
     * The last step is ticked only by notifyTestSent, never by runSteps itself.
     */
    private static final int STEP_TEST_SMS = 5;

    /**
     * Only one screen is tracked; a newer one replaces the reference.
     */
    private static Diagnostic instance;

    private final boolean[] stepResults = new boolean[stepTitles.length];
    private LinearLayout stepsView;
    private EditText phoneField;

    public static boolean isActive() {
        return instance != null;
    }

    public static void notifyTestSent() {
        // Reading the field once means the null check and the later call see the same screen, even
        // if onDestroy clears the field in between.
        final Diagnostic diagnostic = instance;
        if (diagnostic != null) {
            // setStepResult touches views, so a caller off the main thread needs the hop to the UI
            // thread.
            diagnostic.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    diagnostic.setStepResult(STEP_TEST_SMS, true);
                }
            });
        }
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        setContentView(R.layout.diagnostic);
        initToolBarDefault(R.string.menu_diagnostic, -1, false);
        stepsView = findViewById(R.id.diagnostic_steps);
        phoneField = findViewById(R.id.diagnostic_phone);
        // Children are added in title order, which is what getChildAt(step) relies on. Disabled
        // boxes can only be changed by the code.
        for (String title : stepTitles) {
            CheckBox stepView = new CheckBox(this);
            stepView.setText(title);
            stepView.setEnabled(false);
            stepsView.addView(stepView);
        }
        findViewById(R.id.btn_run_diagnostic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                runSteps();
            }
        });
        findViewById(R.id.btn_send_diagnostic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, DiagnosticReport.class);
                for (int i = 0; i < stepResults.length; i++) {
                    intent.putExtra("result_step_" + i, stepResults[i]);
                }
                startActivity(intent);
            }
        });
        // Set last, after stepsView exists, so notifyTestSent never reaches a screen that has no
        // steps yet.
        instance = this;
        return true;
    }

    private void runSteps() {
        setStepResult(0, isGranted(Manifest.permission.READ_CONTACTS));
        setStepResult(1, NotificationManagerCompat.getEnabledListenerPackages(this).contains(getPackageName()));
        setStepResult(2, isBatteryOptimizationIgnored());
        setStepResult(3, isNotificationPermissionGranted());
        setStepResult(4, isGranted(Manifest.permission.SEND_SMS));
        // Cleared first so a tick from an earlier run does not count for this one.
        setStepResult(STEP_TEST_SMS, false);

        String phone = phoneField.getText().toString();
        long statusId = getTestStatusId();
        Logger.debug("Diagnostic", "runSteps test statusId=" + statusId);
        // An empty number or a failed lookup (a negative id) skips sending, and step 5 stays
        // unchecked.
        if (!TextUtils.isEmpty(phone) && statusId > 0) {
            StatusHandlerUtils.sendTestIntent(false, context, (int) statusId, phone);
        }
    }

    /**
     * The hidden status whose message is the diagnostic test text. The database upgrade to version
     * 28 adds it; a database created fresh gets it here, the same way.
     */
    private long getTestStatusId() {
        SQLiteDatabase db = database.getWritableDatabase();
        String statusName = getString(R.string.diagnostic_hidden_status_name);
        // A negative id means no status has that name.
        long statusId = StatusTable.findStatusIdByName(db, statusName);
        if (statusId < 0) {
            try {
                // If this insert throws, statusId stays negative and runSteps sends nothing. The
                // message is stored with the new status id as its position, and the status then
                // points to it.
                statusId = StatusTable.insertStatusWithFlags(db, statusName, false, false);
                StatusTable.setMessageId(db, statusId, MessageTable.insertMessage(db, 1,
                        getString(R.string.diagnostic_test_message), (int) statusId));
            } catch (Exception e) {
                Logger.error("Diagnostic", "getTestStatusId " + e.getMessage(), e);
            }
        }
        return statusId;
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The array and the checkbox are kept in step; the array is what the report button sends.
     */
    private void setStepResult(int step, boolean result) {
        stepResults[step] = result;
        ((CheckBox) stepsView.getChildAt(step)).setChecked(result);
    }

    @Override
    protected void onDestroy() {
        // A newer screen may already have replaced the reference, and it must stay in place.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
