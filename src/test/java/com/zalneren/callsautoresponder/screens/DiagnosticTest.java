/*
 * Robolectric test of the diagnostic flow from step results to the posted report. It denies
 * READ_CONTACTS and grants SEND_SMS, enters a phone number and runs the diagnostic, then checks
 * the initial state of the step check boxes. Running the queued jobs sends the test SMS. Firing
 * its sent PendingIntent with RESULT_OK then ticks step 5. The report screen is opened with the
 * diagnostic's intent, and the form it posts to the server stub must name step 0 and leave out
 * steps 4 and 5. tearDown resets the job queue and singletons so nothing queued here reaches later
 * test classes.
 */
package com.zalneren.callsautoresponder.screens;

import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.await;
import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.runJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.outside.RecordingJobScheduler;
import com.zalneren.callsautoresponder.screen.Diagnostic;
import com.zalneren.callsautoresponder.screen.DiagnosticReport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.Map;

import app.res.ViewIds;
import stubs.AppServerStub;

/** The diagnostic screen runs its steps, its test SMS is reported back, and its report names the failed steps. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class DiagnosticTest {

    @After
    public void tearDown() throws Exception {
        RecordingJobScheduler.prepare();
    }

    @Test
    public void stepsRunTheTestSmsIsReportedAndTheReportListsTheFailedSteps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        // The permission setup decides which steps pass: after the run, step 0 is unchecked and
        // step 4 is checked.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        AppServerStub server = AppServerStub.start();
        server.clear();

        Diagnostic diagnostic = Robolectric.buildActivity(Diagnostic.class).setup().get();
        assertTrue(Diagnostic.isActive());
        ((EditText) diagnostic.findViewById(R.id.diagnostic_phone)).setText("+12025550123");
        diagnostic.findViewById(R.id.btn_run_diagnostic).performClick();

        LinearLayout steps = diagnostic.findViewById(R.id.diagnostic_steps);
        // One check box per step title.
        assertEquals(Diagnostic.stepTitles.length, steps.getChildCount());
        assertFalse(((CheckBox) steps.getChildAt(0)).isChecked());
        assertTrue(((CheckBox) steps.getChildAt(4)).isChecked());
        // Step 5 stays unchecked until the SMS is reported as sent.
        assertFalse(((CheckBox) steps.getChildAt(5)).isChecked());

        // The test SMS is sent from a queued job, so it reaches the SMS shadow only after runJobs.
        runJobs();
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+12025550123", sms.getDestinationAddress());
        assertEquals(app.getString(R.string.diagnostic_test_message), sms.getText());
        // Fires the sent intent with RESULT_OK, as the radio would; the idle below delivers the
        // result on the main looper.
        sms.getSentIntent().send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) steps.getChildAt(5)).isChecked());

        diagnostic.findViewById(R.id.btn_send_diagnostic).performClick();
        // The send button starts DiagnosticReport with an intent that is reused unchanged to build
        // the report screen.
        Intent reportIntent = shadowOf(diagnostic).getNextStartedActivity();
        assertEquals(DiagnosticReport.class.getName(), reportIntent.getComponent().getClassName());

        DiagnosticReport report = Robolectric.buildActivity(DiagnosticReport.class, reportIntent).setup().get();
        ((EditText) report.findViewById(ViewIds.user_msg)).setText("Replies stopped");
        report.findViewById(ViewIds.btn_send).performClick();
        runJobs();

        assertTrue(await(() -> !server.posted("/report.php").isEmpty()));
        Map<String, String> form = server.posted("/report.php").get(0);
        assertEquals("diagnostic_report", form.get("type"));
        // Only failed steps appear in the text: step 0 failed, while steps 4 and 5 passed.
        assertTrue(form.get("text").contains(Diagnostic.stepTitles[0]));
        assertFalse(form.get("text").contains(Diagnostic.stepTitles[4]));
        assertFalse(form.get("text").contains(Diagnostic.stepTitles[5]));
    }
}
