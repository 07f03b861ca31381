package com.zalneren.callsautoresponder.outside;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.firebase.ui.auth.AuthUI;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.screen.BugReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job J19: the Firebase sign-in flow starts and ends through its stand-in; the user stays signed out. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInFlowEndsSignedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        BugReport screen = Robolectric.buildActivity(BugReport.class).setup().get();

        screen.onFbPhoneLogin();
        Intent signIn = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(AuthUI.ACTION_SIGN_IN, signIn.getAction());
        shadowOf(screen).receiveResult(signIn, Activity.RESULT_CANCELED, null);

        assertFalse(SettingsHandler.getInstance(app).getBoolean("user_login", false));
    }
}
