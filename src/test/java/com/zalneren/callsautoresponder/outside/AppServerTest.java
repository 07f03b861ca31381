/*
 * Robolectric tests that drive three server-facing paths of the app against a local server stub: a
 * bug report form, a remote menu fetch and an update check. Each test triggers work that the app
 * queues as a job, and runJobs runs that job on a fresh service instance. The network call then
 * finishes on another thread, so results are polled with await rather than read at once. setUp
 * restarts the stub, clears its recorded requests and resets the job queue and app singletons, so
 * no state from an earlier test reaches the next one.
 */
package com.zalneren.callsautoresponder.outside;

import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.await;
import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.runJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.zalneren.callsautoresponder.data.MenuData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.BugReport;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Map;

import app.res.ViewIds;
import stubs.AppServerStub;

/** Against the server stand-in: feedback, remote menu, update check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class AppServerTest {

    /**
     * Cleared in setUp, so posted() lists only the requests made by the running test.
     */
    private AppServerStub server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = AppServerStub.start();
        server.clear();
        // Empties the recorded job queue and drops app singletons, so the database and settings
        // seen below belong to this test.
        RecordingJobScheduler.prepare();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void bugReportFormReachesServer() throws Exception {
        BugReport screen = Robolectric.buildActivity(BugReport.class).setup().get();
        ((EditText) screen.findViewById(ViewIds.user_msg)).setText("No reply after midnight");
        screen.findViewById(ViewIds.btn_send).performClick();
        // The send click only queues a job, and runJobs executes it; the upload itself may still
        // be in flight afterwards, hence the await.
        runJobs();

        assertTrue(await(() -> !server.posted("/report.php").isEmpty()));
        // Takes the first form posted to /report.php, which is the only one, since the stub was
        // cleared in setUp.
        Map<String, String> form = server.posted("/report.php").get(0);
        assertEquals("bug", form.get("type"));
        assertTrue(form.get("text").contains("No reply after midnight"));
        assertNotNull(form.get("deviceInfo"));
    }

    @Test
    public void remoteMenuBecomesMenuRows() throws Exception {
        DynamicMenuService.requestMenuUpdate(context, 2);
        // Runs the menu update job that requestMenuUpdate queued; the rows arrive asynchronously
        // and are polled for below.
        runJobs();

        assertTrue(await(() -> findMenu("Help center") != null));
        assertEquals("http://server.example/help.html", findMenu("Help center").getLink());
        // The row with SKU "remove.ads" must also be present in the menu table after the update.
        assertNotNull(AppDatabase.getInstance(context).getMenuTable().getMenuDataBySku("remove.ads"));
    }

    @Test
    public void newerServerVersionSetsNeedUpdate() throws Exception {
        SettingsHandler settings = SettingsHandler.getInstance(context);
        server.putFile("/update/version.json", "1.0");
        UpdateService.checkUpdate(context);
        runJobs();
        // A server version of "1.0" leaves need_update false; the same settings instance is then
        // read again after "1.0.1" is served.
        assertFalse(settings.getBoolean("need_update", false));

        server.putFile("/update/version.json", "1.0.1");
        UpdateService.checkUpdate(context);
        runJobs();
        assertTrue(settings.getBoolean("need_update", false));
    }

    /**
     * Scans the visible menu rows for an exact name match and returns the first one, or null, so
     * await can poll it until the job's insert lands.
     */
    private MenuData findMenu(String name) {
        for (MenuData item : AppDatabase.getInstance(context).getMenuTable().getVisibleMenuItems()) {
            if (name.equals(item.getName())) return item;
        }
        return null;
    }
}
