package com.zalneren.callsautoresponder.screens.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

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

import app.res.ViewIds;

/** J16: a preference changed on the Settings screen is saved where the engine reads it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @After
    public void tearDown() throws Exception {
        RecordingJobScheduler.prepare();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    private SettingsFragment openSettings() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(ViewIds.settings_container);
    }

    @Test
    public void delaySwitchIsSavedAndShowsTheDelayField() {
        SettingsFragment fragment = openSettings();
        TwoStatePreference delaySwitch = fragment.findPreference("respond_has_delay_key");
        Preference delay = fragment.findPreference("respond_delay_sec_key");
        assertFalse(delay.isVisible());

        delaySwitch.performClick();

        assertTrue(new SharedPreferenceData(app).respondHasDelay);
        assertTrue(delay.isVisible());
    }

    @Test
    public void delaySecondsKeepOnlyNumbers() {
        NumberEditTextPreference delay = openSettings().findPreference("respond_delay_sec_key");

        delay.setText("30");
        delay.setText("thirty");

        assertEquals(30, new SharedPreferenceData(app).respondDelaySeconds);
    }
}
