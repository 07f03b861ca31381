/*
 * Checks three background paths: log lines routed to the logs table, the server and a file;
 * profile import from CSV through ImportDbService; and CSV export of the sent report through
 * ExportLogsIntentService. Jobs are recorded by the RecordingJobScheduler shadow and run by
 * runJobs. IntentServices the app starts are taken from the shadow application's started-service
 * queue and run one by one through runWork in runStartedServices. AppServerStub receives the log
 * posts, and await waits for them to arrive.
 */
package com.zalneren.callsautoresponder.outside;

import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.await;
import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.runJobs;
import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.runWork;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.service.ExportLogsIntentService;
import com.zalneren.callsautoresponder.service.FlushLogToFileService;
import com.zalneren.callsautoresponder.service.ImportDbService;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.TextCallback;
import com.zalneren.callsautoresponder.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.logging.Logger;
import stubs.AppServerStub;

/** Logs to the table, the server and a file; CSV profile import; CSV export of the sent report. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class LogsAndImportTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void logLinesReachTableServerAndFile() throws Exception {
        // Starts the local server and clears anything posted before this test.
        AppServerStub server = AppServerStub.start();
        server.clear();
        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveBoolean("send_log_by_wifi", false, true);
        // Routing is on only while the one log line is written, then turned off again.
        setLogRouting(settings, true);
        Logger.d("Profiles", "profile 7 started");
        setLogRouting(settings, false);
        // Runs the services the logging started, which include the ones that post to the server.
        runStartedServices();
        // Queues the flush of buffered log lines to AppLogs.txt; runJobs then runs it.
        FlushLogToFileService.enqueueFlush(app);
        runJobs();

        File logFile = new File(FileUtils.getAppStorageDir("logs", -1), "AppLogs.txt");
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8).contains("profile 7 started"));
        // The server post may arrive later than the file write, so await is used instead of a
        // direct check.
        assertTrue(await(() -> server.posted("/log2.php").stream().anyMatch(form -> form.get("log").contains("profile 7 started"))));
    }

    /** About's debug mode: log lines go to the logs table and to the server. */
    private void setLogRouting(SettingsHandler settings, boolean on) {
        settings.saveBoolean("db_server_log", on, true);
        settings.saveBoolean("send_server_log", on, true);
        // Saves the two settings first and then calls Logger.init, so the logger picks up the new
        // routing.
        Logger.init(app);
    }

    @Test
    public void csvRowsBecomeStatusesAndProfiles() throws Exception {
        File csv = new File(app.getCacheDir(), "profiles.csv");
        // A header and one data row of 15 columns: name, message, manual, keywords and eleven
        // true/false flags.
        Files.write(csv.toPath(), ("name,message,manual,keywords,a,b,c,d,e,f,g,h,i,j,k\n"
                + "Vacation,Back on Monday,false,,true,false,false,false,false,false,false,false,false,false,false\n")
                .getBytes(StandardCharsets.UTF_8));
        AppDatabase db = AppDatabase.getInstance(app);
        // A negative id means no status of that name exists yet.
        assertTrue(db.getStatusTable().getStatusIdByName("Vacation") < 0);
        // a file that cannot be opened imports nothing
        ImportDbService.startDbImport(app, false, false, false, false, true, false, 0, Uri.fromFile(new File(app.getCacheDir(), "gone.csv")));
        // Runs the import started for the missing file before the real one is imported.
        runStartedServices();

        ImportDbService.startDbImport(app, false, false, false, false, true, false, 0, Uri.fromFile(csv));
        runStartedServices();

        int statusId = (int) db.getStatusTable().getStatusIdByName("Vacation");
        assertTrue(statusId >= 0);
        // The imported message is reached through the status's message id.
        assertEquals("Back on Monday", db.getMessageTable().getMessageById(db.getStatusTable().getStatus(statusId).getMsgId()).getText());
        // The import also created at least one profile for the new status.
        assertFalse(db.getProfilesTable().getProfilesByStatusId(statusId).isEmpty());
    }

    @Test
    public void sentReportExportsToCsvFile() throws Exception {
        final int[] result = {0};
        // a run whose only message failed
        SendingMessagesTbl sent = AppDatabase.getInstance(app).getSendingMessagesTbl();
        // Adds one message row and sets its status to 3, so the report has a single failed
        // message.
        sent.updateMessageStatus((int) sent.addWithBitmap(7, 3, 2, "Sender", 1, "+15550100001", 0, "Ann", null), 3, 1);
        ExportLogsIntentService.exportGeneralLogs(app, "sent_report", false, -1, -1);
        // The listener is added after the export is queued; it still hears the result because the
        // job only runs at runJobs.
        ExportLogsIntentService.addUiProgressListener(new TextCallback() {
            @Override
            public void onText(int code, String text) {
                result[0] = code;
            }

            @Override
            public void onResult(int percent) {
            }
        });
        runJobs();
        // The last code the listener received must be 1.
        assertEquals(1, result[0]);
        // The export's folder is not checked, only that sent_report.csv exists somewhere under
        // external storage.
        assertTrue(findFile(Environment.getExternalStorageDirectory(), "sent_report.csv"));
    }

    /**
     * Searches depth first; a directory that cannot be listed counts as not containing the file.
     */
    private static boolean findFile(File dir, String name) {
        File[] files = dir.listFiles();
        if (files == null) return false;
        for (File file : files) {
            if (file.getName().equals(name) || (file.isDirectory() && findFile(file, name))) return true;
        }
        return false;
    }

    /** Runs the IntentServices that the app started, as Android would. */
    private void runStartedServices() throws Exception {
        Intent intent;
        // Keeps taking started services until the queue is empty, so services started by the ones
        // being run are run too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class);
            // asSubclass throws if the component is not a Service, which fails the test instead of
            // running the wrong class.
            runWork(Robolectric.setupService(cls), intent);
        }
    }
}
