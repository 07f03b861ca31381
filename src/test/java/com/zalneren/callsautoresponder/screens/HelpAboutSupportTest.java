/*
 * Robolectric tests for the Help tutorial, the About screen and the Rate us screen. Help must page
 * forward with the next button and finish from the last paging click. About must show the
 * package's versionName. Seven taps on the version open a bug form, which turns on send_server_log
 * and posts the text to the server stub. Seven taps on the About image open a promo code form
 * whose answer dialog is read back. SupportUs sends low ratings to SendBadRaiting and high ratings
 * to the market page. tearDown resets the job queue and singletons after each test, since some
 * tests queue jobs.
 */
package com.zalneren.callsautoresponder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.viewpager.widget.ViewPager;

import com.zalneren.callsautoresponder.data.SettingsHandler;

import com.zalneren.callsautoresponder.outside.RecordingJobScheduler;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.screen.Help;
import com.zalneren.callsautoresponder.screen.SendBadRaiting;
import com.zalneren.callsautoresponder.screen.SupportUs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import app.res.ViewIds;
import stubs.AppServerStub;

/** The Help tutorial, About and the Rate us screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class HelpAboutSupportTest {

    @After
    public void tearDown() throws Exception {
        RecordingJobScheduler.prepare();
    }

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void helpPagesPageThroughToTheEnd() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        ViewPager pager = help.findViewById(ViewIds.help_pager);
        TextView next = help.findViewById(ViewIds.next_text_btn);
        // The page count comes from the adapter, so the test follows however many pages the
        // tutorial has.
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);

        // With 3 pages the loop clicks once and reaches page 1; the click after the loop, made
        // from page 1, must then finish the screen.
        for (int page = 1; page < pages - 1; page++) {
            next.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertTrue(help.findViewById(ViewIds.prev_text_btn).isShown());
        }
        assertFalse(help.isFinishing());
        next.performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        About about = Robolectric.buildActivity(About.class).setup().get();
        // The expected text is the versionName that the package manager reports for the app's own
        // package.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        assertEquals(version, ((TextView) about.findViewById(ViewIds.about_version_number)).getText().toString());
    }

    @Test
    public void sevenTapsOnTheVersionTurnOnServerLogsAndSendTheBugText() throws Exception {
        RecordingJobScheduler.prepare();
        AppServerStub server = AppServerStub.start();
        server.clear();
        About about = Robolectric.buildActivity(About.class).setup().get();
        for (int tap = 0; tap < 7; tap++) {
            about.findViewById(ViewIds.about_version_number).performClick();
        }
        // The latest dialog after the seventh tap is the bug form.
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(ViewIds.debug_user_name)).setText("John Doe");
        ((EditText) form.findViewById(ViewIds.debug_user_email)).setText("john@example.com");
        ((EditText) form.findViewById(ViewIds.bug_description)).setText("No reply at night");
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's follow-up dialog, the debug notification warning,
        // appear.
        shadowOf(Looper.getMainLooper()).idle();
        // the warning about debug notifications; "cancel" starts debug mode without opening the channel settings
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The bug text is sent by a queued job, which runs only here, after the warning is
        // dismissed.
        RecordingJobScheduler.runJobs();

        assertTrue(SettingsHandler.getInstance(app).getBoolean("send_server_log", false));
        assertTrue(RecordingJobScheduler.await(() -> !server.posted("/report.php").isEmpty()));
        Map<String, String> message = server.posted("/report.php").get(0);
        assertEquals("bug", message.get("type"));
        // The space in the entered name appears as an underscore in the posted text.
        assertTrue(message.get("text").contains("userName=John_Doe"));
        assertTrue(message.get("text").contains("No reply at night"));
    }

    @Test
    public void lowRatingOpensTheBadRatingFormAndHighRatingTheMarket() {
        SupportUs low = Robolectric.buildActivity(SupportUs.class).setup().get();
        // Choosing two stars and then the web button leads to SendBadRaiting.
        low.findViewById(ViewIds.img_2).performClick();
        low.findViewById(ViewIds.btn_visit_web).performClick();
        Intent form = shadowOf(low).getNextStartedActivity();
        assertEquals(SendBadRaiting.class.getName(), form.getComponent().getClassName());

        SupportUs high = Robolectric.buildActivity(SupportUs.class).setup().get();
        // Five stars alone start an ACTION_VIEW on the market URI for the app's package and finish
        // the screen.
        high.findViewById(ViewIds.img_5).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(high.isFinishing());
    }

    @Test
    public void emptyPromoCodeIsNotValidRatherThanUsed() {
        // An empty code gets the "not valid" answer.
        assertEquals("This promo code is not valid.", promoCodeAnswer(""));
    }

    @Test
    public void acceptedPromoCodeNamesTheKeywordsOnce() {
        // fourth letter b: 2 keywords; eighth letter p: 1 month
        assertEquals("The promo code was accepted: 2 keywords for 1 month.", promoCodeAnswer("abcbefgp"));
    }

    /** Seven taps on the About image open the promo code form; the answer shown for the code. */
    private String promoCodeAnswer(String code) {
        // Builds a fresh About screen for each call, so each code is entered into its own form.
        About about = Robolectric.buildActivity(About.class).setup().get();
        for (int tap = 0; tap < 7; tap++) {
            about.findViewById(ViewIds.about_image).performClick();
        }
        Dialog form = ShadowDialog.getLatestDialog();
        ((EditText) form.findViewById(ViewIds.promo_code)).setText(code);
        ((AlertDialog) form).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The answer is a separate dialog shown after the idle, so the latest dialog is now the
        // answer, not the form; its android.R.id.message view holds the text.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
