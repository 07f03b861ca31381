/*
 * Robolectric test that a push message ends up in the logs table. It switches db_server_log on and
 * re-inits Logger, then hands a message with an "offer" data entry straight to the messaging
 * service's onMessageReceived. The setting is switched back off and Logger re-inited before any
 * work the service started is run. Finally it scans every log row for the offer value.
 */
package com.zalneren.callsautoresponder.outside;

import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.runWork;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.messaging.RemoteMessage;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.logging.Logger;

/** A push message is received and logged (here to the logs table of debug mode). */
@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    @Test
    public void pushMessageIsLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        SettingsHandler settings = SettingsHandler.getInstance(app);
        settings.saveBoolean("db_server_log", true, true);
        Logger.init(app);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).get();
        service.onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("offer", "keywords-sale").build());
        settings.saveBoolean("db_server_log", false, true);
        Logger.init(app);

        Intent intent;
        // Drains every service start the shadow recorded, running each one's work method with its
        // intent; services started during that work are picked up by the same loop until none are
        // left.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            runWork(Robolectric.setupService(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(android.app.Service.class)), intent);
        }
        boolean logged = false;
        try (Cursor logs = AppDatabase.getInstance(app).logDao().getLogs()) {
            while (logs.moveToNext()) {
                // Column 1 of each row is checked, and |= keeps the result true once any row
                // matches.
                logged |= logs.getString(1).contains("keywords-sale");
            }
        }
        assertTrue(logged);
    }
}
