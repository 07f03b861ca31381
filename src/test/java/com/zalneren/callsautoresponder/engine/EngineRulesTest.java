/*
 * Drives real services against a new database in each test to check the rules the engine's jobs
 * rest on. EngineTestSupport builds statuses and profiles and runs queued StatusHandler work,
 * while EngineJobsTest helpers activate profiles and post SMS notifications to
 * NotificationReceiver. Tests also set preferences, ring volume and alarms, and the @After method
 * resets the singletons between tests. One test opens the SetProfile screen with a recording job
 * scheduler shadow, then clicks through the dialog that the first activation shows.
 */
package com.zalneren.callsautoresponder.engine;

import static com.zalneren.callsautoresponder.engine.EngineJobsTest.SENDER;
import static com.zalneren.callsautoresponder.engine.EngineJobsTest.activateRunningProfile;
import static com.zalneren.callsautoresponder.engine.EngineJobsTest.alarmWithCode;
import static com.zalneren.callsautoresponder.engine.EngineJobsTest.incomingSms;
import static com.zalneren.callsautoresponder.engine.EngineJobsTest.postAndReadReply;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.app;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.db;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.newProfile;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.newStatus;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.runStatusHandler;
import static com.zalneren.callsautoresponder.screens.ScreensJobsTest.grantActivationSettings;
import static com.zalneren.callsautoresponder.screens.ScreensJobsTest.profileSwitch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.AppSingletons;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.outside.RecordingJobScheduler;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.service.NotificationReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the engine's jobs rest on: duplicate checks, ringer restore, alarm cancel. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @After
    public void newProcess() throws Exception {
        AppSingletons.reset();
    }

    @Test
    public void aNotificationPostedTwiceIsAnsweredOnce() throws Exception {
        int statusId = newStatus("Busy", 1, "Busy now", null);
        activateRunningProfile(statusId, 1);
        // The service is created but not bound; postAndReadReply posts to it directly and returns
        // the reply text, or null when no reply is sent.
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();

        assertEquals("Busy now", postAndReadReply(receiver, incomingSms(SENDER, "Call me", 1)));
        // Same sender and text again: only the first post is answered.
        assertNull(postAndReadReply(receiver, incomingSms(SENDER, "Call me", 2)));
    }

    @Test
    public void aSenderInABlockedRangeGetsNoReply() throws Exception {
        int statusId = newStatus("Away", 1, "Away now", null);
        // Stored as the BlockList screen stores a range: both ends formatted.
        db().getBlockListTable().insertRange(statusId, format("+12025550100"), format("+12025550199"));
        activateRunningProfile(statusId, 1);
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();

        // 0150 lies inside the stored range 0100 to 0199 and gets no reply; 0250 lies outside it
        // and is answered.
        assertNull(postAndReadReply(receiver, incomingSms("+12025550150", "Hi", 1)));
        assertEquals("Away now", postAndReadReply(receiver, incomingSms("+12025550250", "Hi", 2)));
    }

    static String format(String number) {
        // Formats in the international style, the same form the range ends were stored in.
        return CallsAutoresponderApplication.formatPhoneNumber(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    }

    @Test
    @Config(shadows = RecordingJobScheduler.class)
    public void aKeywordStatusWithinTheFreeAllowanceIsTurnedOnOnTheProfilesScreen() throws Exception {
        // Prepared before the screen is built, so jobs scheduled during activation are recorded
        // and run only on runJobs.
        RecordingJobScheduler.prepare();
        grantActivationSettings();
        int statusId = newStatus("Shop", 3, "Our shop", "price,menu");
        int profileId = newProfile(statusId, 3, -1, -1);
        // -1 times give a profile with no start or end; it is stored off so the switch has to turn
        // it on.
        db().getProfilesTbl().setProfileActive(profileId, false);
        SetProfile screen = Robolectric.buildActivity(SetProfile.class,
                new Intent(app(), SetProfile.class).putExtra("status_type", 3)).setup().get();
        // Lets the screen load its profile list before row 0's switch is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        profileSwitch(screen, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first activation asks about background data; the user declines and goes on.
        DialogFragment dataDialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ignore_background_data_restriction_dialog");
        assertNotNull("not refused for the quota", dataDialog);
        ((AlertDialog) dataDialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the jobs the activation scheduled; only after them must the profile be stored as
        // active.
        RecordingJobScheduler.runJobs();

        assertTrue(db().getProfile(profileId, false).isActive());
    }

    @Test
    public void keywordRespondOnceAnswersASenderOnlyOnce() throws Exception {
        // commit writes synchronously, so the preference is in place before the receiver reads it.
        CallsAutoresponderApplication.getAppPreferences(app()).edit().putBoolean("respond_once_key", true).commit();
        int statusId = newStatus("Menu", 3, "Our menu", "menu");
        activateRunningProfile(statusId, 3);
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();

        assertEquals("Our menu", postAndReadReply(receiver, incomingSms(SENDER, "menu", 1)));
        // Past the 2 s window for any event of the same sender.
        Thread.sleep(2100);
        // The same sender, asking again in upper case, gets no reply because respond-once is on.
        assertNull(postAndReadReply(receiver, incomingSms(SENDER, "MENU", 2)));
        // senders known only by name, with no phone, are told apart by their names
        assertEquals("Our menu", postAndReadReply(receiver, incomingSms("Ann", "menu", 3)));
        assertEquals("Our menu", postAndReadReply(receiver, incomingSms("Bob", "menu", 4)));
    }

    @Test
    public void theRingerIsSilencedWhileTheProfileRunsAndRestoredAfter() throws Exception {
        CallsAutoresponderApplication.getAppPreferences(app()).edit().putBoolean("turn_off_ringer_key", true).commit();
        AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
        // Ring volume starts at 5, so the restore after deactivation can be told apart from 0.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        int statusId = newStatus("Quiet", 1, "Quiet please", null);

        int profileId = activateRunningProfile(statusId, 1);
        // Running the profile with turn-off-ringer on sets the ring stream to 0.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_RING));

        StatusHandlerUtils.sendDeactivateProfile(true, app(), profileId);
        // The deactivation is only queued as a service intent; runStatusHandler runs it, and the
        // volume returns to 5.
        runStatusHandler();
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
    }

    @Test
    public void deactivationCancelsTheProfileAlarms() throws Exception {
        int statusId = newStatus("Later", 1, "Later", null);
        long now = System.currentTimeMillis();
        // Start 20 minutes and end 80 minutes from now, so activation schedules alarms instead of
        // starting at once.
        int profileId = newProfile(statusId, 1, now + 20 * 60000L, now + 80 * 60000L);
        StatusHandlerUtils.sendActivateProfile(true, app(), profileId);
        runStatusHandler();
        // Alarm request codes are 1000 plus the profile id for one alarm and 2000 plus it for the
        // other, for example 1003 and 2003 for profile 3.
        assertNotNull(alarmWithCode(1000 + profileId));

        StatusHandlerUtils.sendDeactivateProfile(true, app(), profileId);
        runStatusHandler();
        assertNull(alarmWithCode(1000 + profileId));
        // Deactivation must cancel both, not only the start alarm that was checked above.
        assertNull(alarmWithCode(2000 + profileId));
    }
}
