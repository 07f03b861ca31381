package com.zalneren.callsautoresponder.screens.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.screen.Help;
import com.zalneren.callsautoresponder.screen.SendBadRaiting;
import com.zalneren.callsautoresponder.screen.SupportUs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.res.ViewIds;

/** J2: the Help tutorial, About and the Rate us screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutSupportTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void helpPagesPageThroughToTheEnd() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        ViewPager pager = help.findViewById(ViewIds.help_pager);
        TextView next = help.findViewById(ViewIds.next_text_btn);
        int pages = pager.getAdapter().getCount();
        assertTrue(pages > 1);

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
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertFalse(version.isEmpty());
        assertEquals(version, ((TextView) about.findViewById(ViewIds.about_version_number)).getText().toString());
    }

    @Test
    public void lowRatingOpensTheBadRatingFormAndHighRatingTheMarket() {
        SupportUs low = Robolectric.buildActivity(SupportUs.class).setup().get();
        low.findViewById(ViewIds.img_2).performClick();
        low.findViewById(ViewIds.btn_visit_web).performClick();
        Intent form = shadowOf(low).getNextStartedActivity();
        assertEquals(SendBadRaiting.class.getName(), form.getComponent().getClassName());

        SupportUs high = Robolectric.buildActivity(SupportUs.class).setup().get();
        high.findViewById(ViewIds.img_5).performClick();
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), market.getDataString());
        assertTrue(high.isFinishing());
    }
}
