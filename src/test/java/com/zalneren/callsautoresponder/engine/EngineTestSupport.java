/*
 * Creates the rows the engine tests need the way the edit screens save them, and runs started
 * services the way Android would. newStatus and newProfile write through AppDatabase's table
 * helpers. time and date turn epoch millis into the profile's text forms, and negative millis give
 * null. runStatusHandler drains Robolectric's queue of started services, running each
 * StatusHandler or SenderService intent on its own thread while the test thread keeps the main
 * looper idle. It rethrows the first failure it meets.
 */
package com.zalneren.callsautoresponder.engine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.text.format.Time;

import com.zalneren.callsautoresponder.callreceiver.SenderService;
import com.zalneren.callsautoresponder.callreceiver.StatusHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** Shared steps of the engine tests: rows as the edit screens save them, and running StatusHandler. */
final class EngineTestSupport {

    private EngineTestSupport() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static AppDatabase db() {
        return AppDatabase.getInstance(app());
    }

    /** A status of the type with its reply text, answering SMS and WhatsApp, as EditStatus saves it. */
    static int newStatus(String name, int type, String text, String keywords) {
        long statusId = db().getStatusTable().createStatus(name, type);
        long messageId = db().getMessageTable().insertMessage(type, text, (int) statusId);
        // A null keywords argument is stored as an empty string.
        db().getStatusTable().updateStatus((int) statusId, name, (int) messageId, keywords == null ? "" : keywords, false,
                true, true, false, false, false, false, false, false, false, false, false);
        return (int) statusId;
    }

    /** A profile of the status; with null times it runs until turned off. */
    static int newProfile(int statusId, int type, long startMillis, long endMillis) {
        // Id 0 is passed for a new row; createProfile's returned row id is narrowed to int.
        Profile profile = new Profile(0, statusId, type, time(startMillis), time(endMillis), date(startMillis),
                date(endMillis), true, false, false, false);
        return (int) db().getProfilesTbl().createProfile(profile);
    }

    static String time(long millis) {
        // Negative millis, such as the -1 that callers pass, mean no time.
        if (millis < 0) {
            return null;
        }
        Time t = new Time();
        // Time.set fills local fields; month is 0-based, so March gives month 2 before
        // formatDateKey.
        t.set(millis);
        return ProfileTimeUtils.formatTime(t.hour, t.minute);
    }

    static String date(long millis) {
        if (millis < 0) {
            return null;
        }
        Time t = new Time();
        t.set(millis);
        return ProfileTimeUtils.formatDateKey(t.monthDay, t.month, t.year);
    }

    /**
     * Runs every StatusHandler and SenderService intent started so far, as Android would on the
     * service's worker thread, while the main looper keeps delivering broadcasts.
     */
    static void runStatusHandler() throws Exception {
        Intent next;
        // getNextStartedService removes one intent from the queue per call, so services started
        // while a handler runs join the queue and are run by the same loop.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            final Class<? extends IntentService> type = StatusHandler.class.getName().equals(next.getComponent().getClassName())
                    ? StatusHandler.class : SenderService.class.getName().equals(next.getComponent().getClassName())
                    ? SenderService.class : null;
            // Intents for any other service are dropped unrun.
            if (type == null) {
                continue;
            }
            final Intent intent = next;
            final IntentService service = Robolectric.buildService(type, intent).create().get();
            // onHandleIntent is protected, so it is called through reflection with access turned
            // on.
            final Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            // A one-element array lets the anonymous Runnable hand its exception back, since the
            // locals it captures must be final.
            final Exception[] failure = new Exception[1];
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // invoke wraps an exception thrown by the handler in
                        // InvocationTargetException, and that wrapper is what gets rethrown.
                        onHandleIntent.invoke(service, intent);
                    } catch (Exception e) {
                        failure[0] = e;
                    }
                }
            });
            worker.start();
            // join(5) waits at most 5 ms, so the main looper is idled between waits and
            // main-thread work the handler waits on keeps running.
            while (worker.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                worker.join(5);
            }
            // One last idle delivers anything the handler posted just before its thread ended.
            shadowOf(Looper.getMainLooper()).idle();
            if (failure[0] != null) {
                // Throwing stops the drain, and intents still queued stay unrun.
                throw failure[0];
            }
        }
    }
}
