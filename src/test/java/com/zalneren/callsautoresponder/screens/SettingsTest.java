/*
 * Drives the Settings activity under Robolectric and checks that clicks and typing on its
 * preferences reach both SharedPreferenceData and the screen itself. Every test starts with
 * openSettings, which builds and resumes the activity, drains the main looper and returns the
 * fragment held in the settings container. The TTS tests go through switchOnAndAnswer, which
 * clicks three switches and answers every screen the fragment starts for a result, so the saved
 * values reflect how the app handled those answers.
 */
package com.zalneren.callsautoresponder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.outside.RecordingJobScheduler;
import com.zalneren.callsautoresponder.screen.Settings;
import com.zalneren.callsautoresponder.screen.SettingsFragment;
import com.zalneren.callsautoresponder.screen.preference.NumberEditTextPreference;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.res.ViewIds;

/** A preference changed on the Settings screen is saved where the engine reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        // Called after every test, including one that failed.
        RecordingJobScheduler.prepare();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    private SettingsFragment openSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Runs whatever is still queued on the main looper, so the screen has settled before the
        // fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null if the container holds no fragment, and the cast throws if it holds another
        // kind.
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(ViewIds.settings_container);
    }

    @Test
    public void delaySwitchIsSavedAndShowsTheDelayField() {
        SettingsFragment fragment = openSettings();
        TwoStatePreference delaySwitch = fragment.findPreference("respond_has_delay_key");
        Preference delay = fragment.findPreference("respond_delay_sec_key");
        // Precondition: before the switch is clicked, the delay field is hidden.
        assertFalse(delay.isVisible());

        delaySwitch.performClick();

        // Built after the click, so its fields come from what the click stored.
        assertTrue(new SharedPreferenceData(app).respondHasDelay);
        assertTrue(delay.isVisible());
    }

    @Test
    public void delaySecondsKeepOnlyNumbers() {
        NumberEditTextPreference delay = openSettings().findPreference("respond_delay_sec_key");

        delay.setText("30");
        // A text with no digits must be refused, so the 30 stored just before stays: the result is
        // 30, not 0 and not a failure.
        delay.setText("thirty");

        assertEquals(30, new SharedPreferenceData(app).respondDelaySeconds);
    }

    @Test
    public void typingOverSelectedDelayDigitsChecksTheTextAsItWillBe() {
        SettingsFragment fragment = openSettings();
        ((TwoStatePreference) fragment.findPreference("respond_has_delay_key")).performClick();
        // The delay switch is turned on first so that the delay field is visible; clicking the
        // field opens its edit dialog, and idle() then shows it.
        fragment.findPreference("respond_delay_sec_key").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // androidx files the preference dialog under this tag, and android.R.id.edit is the
        // dialog's text box.
        EditText edit = ((DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG")).getDialog()
                .findViewById(android.R.id.edit);

        edit.setText("600");
        // the user selects "00" and types 5: the keyboard replaces the selection, through the filters
        edit.getText().replace(1, 3, "5");

        // In "600", characters 1 to 3 replaced by "5" give "6" + "5" = "65". The filter has to
        // judge that whole result, not the "5" alone, and let it through.
        assertEquals("65", edit.getText().toString());
    }

    /**
     * Switches on vibration off, read-out and TTS-only; the write-settings page answers
     * RESULT_CANCELED whether or not access was given, the TTS data check answers ttsAnswer.
     */
    private SharedPreferenceData switchOnAndAnswer(int ttsAnswer) {
        // Paid feature: the test buys it through the app's purchase path.
        UiConst.updateFeatures(app, "tts", true);
        SettingsFragment fragment = openSettings();
        Activity settings = fragment.requireActivity();

        // The keys are clicked in this order, and every result a click asks for is answered before
        // the next key is clicked.
        for (String key : new String[] {"turn_off_vibration_key", "read_out_key", "tts_only_no_reepond_key"}) {
            ((TwoStatePreference) fragment.findPreference(key)).performClick();
            // Android hands each result back to the screen that asked (turning a TTS switch off
            // asks again)
            for (ShadowActivity.IntentForResult asked; (asked = shadowOf(settings).getNextStartedActivityForResult()) != null; ) {
                // Only the write-settings page is answered RESULT_CANCELED, so only the app-op
                // mode set by the test tells the granted and refused cases apart.
                boolean writeSettings = android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(asked.intent.getAction());
                // Delivers the answer, with no data intent, back to the settings activity; any
                // request this triggers is picked up by the next pass of the loop.
                shadowOf(settings).receiveResult(asked.intent, writeSettings ? Activity.RESULT_CANCELED : ttsAnswer, null);
            }
        }
        return new SharedPreferenceData(app);
    }

    @Test
    public void refusedWriteSettingsAndTtsChecksTurnTheirSwitchesOff() {
        // the user leaves the write-settings page without giving access
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        // MODE_IGNORED means write access was not given, and FAIL says the voice data is missing,
        // so each of the three switches must end up off.
        SharedPreferenceData saved = switchOnAndAnswer(TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL);
        assertFalse(saved.turnOffVibration);
        assertFalse(saved.readOutIncomingMessage);
        assertFalse(saved.ttsOnlyNoRespond);
    }

    @Test
    public void grantedWriteSettingsAndInstalledTtsDataKeepTheirSwitchesOn() {
        // The app-op mode is left as it is and the voice data check passes, so all three switches
        // must stay on.
        SharedPreferenceData saved = switchOnAndAnswer(TextToSpeech.Engine.CHECK_VOICE_DATA_PASS);
        assertTrue(saved.turnOffVibration);
        assertTrue(saved.readOutIncomingMessage);
        assertTrue(saved.ttsOnlyNoRespond);
    }
}
