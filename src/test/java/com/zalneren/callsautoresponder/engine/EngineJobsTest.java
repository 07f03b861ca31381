/*
 * Drives the autoresponder engine through the Android entry points the platform itself uses:
 * profile activation intents, alarm PendingIntents, the boot broadcast, a notification listener,
 * SmsManager sent results and a service's start commands. Most tests build statuses and profiles
 * with the EngineTestSupport helpers, trigger one entry, then idle the main looper and call
 * runStatusHandler so the queued work finishes before the assertions read the database, the shadow
 * SmsManager or the shadow AlarmManager. Helpers find alarms by their PendingIntent request code
 * and fire them as AlarmManager would, and they build messaging notifications whose Reply action
 * captures the text the receiver answered with. After each test AppSingletons is reset.
 */
package com.zalneren.callsautoresponder.engine;

import static com.zalneren.callsautoresponder.engine.EngineTestSupport.app;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.date;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.db;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.newProfile;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.newStatus;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.runStatusHandler;
import static com.zalneren.callsautoresponder.engine.EngineTestSupport.time;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.service.notification.StatusBarNotification;
import android.telephony.SmsManager;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.AppSingletons;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.callreceiver.AlarmReceiver;
import com.zalneren.callsautoresponder.callreceiver.MediaService;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.outside.RecordingJobScheduler;
import com.zalneren.callsautoresponder.screen.PersonalizedContactList;
import com.zalneren.callsautoresponder.service.NotificationReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.List;

import stubs.ContactsProviderStub;

/** One test a job of the engine, each through the Android entry the job has. */
@RunWith(RobolectricTestRunner.class)
public class EngineJobsTest {

    @After
    public void newProcess() throws Exception {
        // Runs after every test, so whatever AppSingletons.reset clears does not carry over into
        // the next test.
        AppSingletons.reset();
    }

    /**
     * Default sender number, used as the notification title and as the destination of the test
     * send.
     */
    static final String SENDER = "+12025550123";
    /**
     * RemoteInput key shared by incomingSms, which builds the input under it, and
     * postAndReadReply, which reads the result back under it; the two must match or every reply
     * reads as null.
     */
    static final String REPLY_KEY = "reply_text";

    /**
     * Keeps only the scheduled alarms whose saved intent has AlarmReceiver.sendSmsActionName as
     * its action, so other alarms the app sets never match a request code by chance.
     */
    static List<ScheduledAlarm> profileAlarms() {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> result = new ArrayList<ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            // The shadow PendingIntent keeps the Intent it wraps, which is what lets the action be
            // compared without sending it.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (AlarmReceiver.sendSmsActionName.equals(intent.getAction())) {
                result.add(alarm);
            }
        }
        return result;
    }

    /**
     * Returns the first profile alarm whose PendingIntent has this request code, or null when
     * there is none; the tests look up 1000 + id and 2000 + id for the start and end alarms and
     * 5000 + id for a sender's start, so profile 4 gives codes 1004 and 2004.
     */
    static ScheduledAlarm alarmWithCode(int requestCode) {
        for (ScheduledAlarm alarm : profileAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the alarm as AlarmManager does, then runs the StatusHandler work it starts. */
    static void fire(ScheduledAlarm alarm) throws Exception {
        // Sending the PendingIntent only queues the broadcast; idling the main looper runs
        // AlarmReceiver, and only after that does runStatusHandler have the receiver's work to
        // run, so the three steps must stay in this order.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        runStatusHandler();
    }

    /** A notification as a messaging app posts it: sender as title, text, and a Reply action with a RemoteInput. */
    static StatusBarNotification incomingSms(String sender, String text, int id) {
        Context context = app();
        // The request code is the notification id, so each notification gets its own
        // PendingIntent, and the "test.REPLY_" + id action is what postAndReadReply matches on;
        // FLAG_MUTABLE lets the replier add its RemoteInput results to the intent.
        PendingIntent replyIntent = PendingIntent.getBroadcast(context, id, new Intent("test.REPLY_" + id),
                PendingIntent.FLAG_MUTABLE);
        Notification.Action reply = new Notification.Action.Builder(null, "Reply", replyIntent)
                .addRemoteInput(new RemoteInput.Builder(REPLY_KEY).build()).build();
        Notification notification = new Notification.Builder(context, "sms")
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(sender)
                .setContentText(text)
                .addAction(reply)
                .build();
        // The package name is passed as both the posting and the op package, so the receiver sees
        // the notification as coming from that messaging app.
        return new StatusBarNotification("com.google.android.apps.messaging", "com.google.android.apps.messaging",
                id, null, Process.myUid(), 0, notification, Process.myUserHandle(), null, System.currentTimeMillis());
    }

    /** The text the receiver put on the notification's RemoteInput, or null when it did not reply. */
    static String postAndReadReply(NotificationReceiver receiver, StatusBarNotification sbn) {
        // Calls the listener directly as the system would, then idles so a reply it posts is
        // broadcast before the broadcasts are scanned for this notification's action.
        receiver.onNotificationPosted(sbn);
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent sent : shadowOf(app()).getBroadcastIntents()) {
            if (("test.REPLY_" + sbn.getId()).equals(sent.getAction())) {
                Bundle results = RemoteInput.getResultsFromIntent(sent);
                // A matching broadcast without a results bundle still counts as no reply and gives
                // null.
                return results == null ? null : String.valueOf(results.getCharSequence(REPLY_KEY));
            }
        }
        return null;
    }

    /** The clock reaches the start: the stored times (start, end) are now's minute when the start alarm goes off. */
    static void reachedNow(int profileId, String... ends) {
        // Writes now's time and date into the "<end>_time" and "<end>_date" columns, so ends
        // "start" and "end" set start_time, start_date, end_time and end_date of the profile's
        // row.
        ContentValues values = new ContentValues();
        for (String end : ends) {
            values.put(end + "_time", time(System.currentTimeMillis()));
            values.put(end + "_date", date(System.currentTimeMillis()));
        }
        // Updates the profilers row by _id; an id with no row changes nothing.
        db().getWritableDatabase().update("profilers", values, "_id=?", new String[]{String.valueOf(profileId)});
    }

    /**
     * Creates a profile of the given type with -1 as start and end, activates it through
     * sendActivateProfile and runs the handler, so the notification tests begin with that profile
     * switched on.
     */
    static int activateRunningProfile(int statusId, int type) throws Exception {
        int profileId = newProfile(statusId, type, -1, -1);
        StatusHandlerUtils.sendActivateProfile(true, app(), profileId);
        runStatusHandler();
        return profileId;
    }

    @Test
    public void activationSetsTheAlarmsAndTheAlarmsStartAndEndTheProfile() throws Exception {
        int statusId = newStatus("Meeting", 1, "In a meeting", null);
        long now = System.currentTimeMillis();
        // Start 10 minutes and end 70 minutes from now, both far enough ahead that activation only
        // arms the alarms.
        long start = now + 10 * 60000L;
        long end = now + 70 * 60000L;
        int profileId = newProfile(statusId, 1, start, end);

        StatusHandlerUtils.sendActivateProfile(true, app(), profileId);
        runStatusHandler();

        // The start alarm is found under request code 1000 + profileId and the end alarm under
        // 2000 + profileId.
        ScheduledAlarm startAlarm = alarmWithCode(1000 + profileId);
        ScheduledAlarm endAlarm = alarmWithCode(2000 + profileId);
        assertNotNull("start alarm", startAlarm);
        assertNotNull("end alarm", endAlarm);
        // Compares whole minutes since the epoch, so seconds and milliseconds in the trigger times
        // do not matter.
        assertEquals(start / 60000L, startAlarm.triggerAtTime / 60000L);
        assertEquals(end / 60000L, endAlarm.triggerAtTime / 60000L);
        // Activation alone makes no profile current: -1 until the start alarm has fired.
        assertEquals(-1, db().getCurrentProfileId());

        // The start alarm is fired ten minutes early, so the stored start is moved to now first.
        reachedNow(profileId, "start");
        fire(startAlarm);
        assertEquals(profileId, db().getCurrentProfileId());

        // After the end alarm the current profile is back to -1 and the stored profile is no
        // longer active.
        fire(alarmWithCode(2000 + profileId));
        assertEquals(-1, db().getCurrentProfileId());
        assertFalse(db().getProfile(profileId, false).isActive());
    }

    @Test
    public void senderProfileSendsToItsSendListWhenItsStartAlarmFires() throws Exception {
        // Paid feature: the test buys it through the app's purchase path.
        UiConst.updateFeatures(app(), "has.sender", true);
        // ContactHelper reads and writes through the contacts authority, so ContactsProviderStub
        // is registered there and the contacts permissions are granted before the contact is
        // created.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactHelper contacts = ContactHelper.getInstance(app());
        contacts.createContactInGroup("Ann", "Lee", "+15550100001", -1, "me@example.com", "com.google");
        int statusId = newStatus("Greeting", 2, "Happy holidays", null);
        // Links Ann's lookup key to the status, which makes her number the one entry of the
        // profile's send list.
        db().getContactsTable().insertContact(statusId, 3, contacts.getLookupByPhoneNumber("+15550100001"), "Ann", null);
        long start = System.currentTimeMillis() + 10 * 60000L;
        // Start and end are the same moment, as the sender screen stores them.
        int profileId = newProfile(statusId, 2, start, start);
        StatusHandlerUtils.sendActivateProfile(true, app(), profileId);
        runStatusHandler();
        // A sender profile's start alarm sits under request code 5000 + profileId rather than 1000
        // + profileId.
        ScheduledAlarm startAlarm = alarmWithCode(5000 + profileId);
        assertNotNull("start alarm", startAlarm);

        // A send is one moment: the sender screen stores the same time as start and end.
        reachedNow(profileId, "start", "end");
        fire(startAlarm);

        // One row in sending_mms_v2 for this profile shows the send was recorded once.
        assertEquals(1, DatabaseUtils.queryNumEntries(db().getReadableDatabase(), "sending_mms_v2", "profile_id=?",
                new String[]{String.valueOf(profileId)}));
        // Only the last message sent is checked, which with one contact is the only one.
        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("+15550100001", sms.getDestinationAddress());
        assertEquals("Happy holidays", sms.getText());
    }

    @Test
    public void bootReArmsTheAlarmsOfActiveProfiles() throws Exception {
        int statusId = newStatus("Night", 1, "Sleeping", null);
        long now = System.currentTimeMillis();
        int profileId = newProfile(statusId, 1, now + 30 * 60000L, now + 90 * 60000L);
        // Creating the profile sets no alarm; only the boot broadcast below is expected to arm it.
        assertNull(alarmWithCode(1000 + profileId));

        // setPackage restricts the broadcast to this app's own receivers.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        runStatusHandler();

        assertNotNull(alarmWithCode(1000 + profileId));
        assertNotNull(alarmWithCode(2000 + profileId));
    }

    @Test
    public void notificationOfAMessagingAppGetsTheStatusTextUnlessTheSenderIsBlocked() throws Exception {
        int statusId = newStatus("Driving", 1, "I am driving", null);
        // Blocks the number in PhoneNumberUtil's INTERNATIONAL form, for example "+1
        // 202-555-0199", the same form the sender is formatted in before the block list is
        // checked.
        String blocked = CallsAutoresponderApplication.formatPhoneNumber("+12025550199", PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        db().getBlockListTable().insertPhone(statusId, blocked);
        activateRunningProfile(statusId, 1);
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();

        assertEquals("I am driving", postAndReadReply(receiver, incomingSms(SENDER, "Are you there?", 1)));
        // A different sender, the blocked one, posted under a new id, gets no reply.
        assertNull(postAndReadReply(receiver, incomingSms("+12025550199", "Hello?", 2)));
    }

    @Test
    public void unpaidWhatsAppGetsNoReplyUntilBoughtWhileAnSmsAppsDoes() throws Exception {
        activateRunningProfile(newStatus("Driving", 1, "I am driving", null), 1);
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();

        assertEquals("I am driving", postAndReadReply(receiver, incomingSms(SENDER, "Are you there?", 1)));
        // The same notification re-posted from the other package gets no reply while its feature
        // is not bought.
        assertNull(postAndReadReply(receiver, fromWhatsApp(incomingSms("+12025550124", "Hi", 2))));
        // Paid feature: the test buys it through the app's purchase path.
        UiConst.updateFeatures(app(), "has.whatsapp", true);
        // Once has.whatsapp is set, a new sender from that package gets the status text.
        assertEquals("I am driving", postAndReadReply(receiver, fromWhatsApp(incomingSms("+12025550125", "Hi", 3))));
    }

    /**
     * Keeps the id and the Notification, Reply action included, and swaps only the package name,
     * so the source app is the single difference.
     */
    static StatusBarNotification fromWhatsApp(StatusBarNotification sbn) {
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", sbn.getId(), null, Process.myUid(), 0,
                sbn.getNotification(), Process.myUserHandle(), null, System.currentTimeMillis());
    }

    @Test
    public void keywordProfileAnswersOnlyItsKeyword() throws Exception {
        // A type 3 status with keyword "price" only answers messages that match it.
        int statusId = newStatus("Prices", 3, "The price is 10", "price");
        activateRunningProfile(statusId, 3);
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();

        // "hello" gets nothing, while "price" from another sender gets the status text.
        assertNull(postAndReadReply(receiver, incomingSms(SENDER, "hello", 1)));
        assertEquals("The price is 10", postAndReadReply(receiver, incomingSms("+12025550124", "price", 2)));
    }

    @Test
    public void sendTestPutsTheTextThroughSmsManagerAndTheSentResultMarksTheReportRow() throws Exception {
        int statusId = newStatus("Away", 1, "Back soon", null);

        // Sends a test message of this status to SENDER and runs the handler so SmsManager is
        // called.
        StatusHandlerUtils.sendTestIntent(true, app(), statusId, SENDER);
        runStatusHandler();

        ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals(SENDER, sms.getDestinationAddress());
        assertEquals("Back soon", sms.getText());
        // The sent PendingIntent carries the id of the sending-messages row under "messageid"; -1
        // would find no row.
        long sendingId = shadowOf(sms.getSentIntent()).getSavedIntent().getLongExtra("messageid", -1);
        // Status 1 before the platform reports a result.
        assertEquals(1, db().getSendingMessagesTable().getSendingMessageById(sendingId).getSendStatus());

        // Sending the sent PendingIntent with RESULT_OK is how the platform reports a successful
        // send; after idling, the row's status is 2.
        sms.getSentIntent().send(app(), Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, db().getSendingMessagesTable().getSendingMessageById(sendingId).getSendStatus());
    }

    @Test
    @Config(shadows = RecordingJobScheduler.class)
    public void aGroupsPersonalizedTextIsStoredForItsMembers() throws Exception {
        // Prepares RecordingJobScheduler before any job is scheduled, so runJobs below can run the
        // job the dialog schedules.
        RecordingJobScheduler.prepare();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactHelper contacts = ContactHelper.getInstance(app());
        contacts.addNewContactGroup("Family", "com.google", "me@example.com");
        long groupId = contacts.getContactGroups(true).get(0).getId();
        contacts.createContactInGroup("Ann", "Lee", "+15550100001", groupId, "me@example.com", "com.google");
        contacts.createContactInGroup("Bob", "Lee", "+15550100002", groupId, "me@example.com", "com.google");
        // members with no phone number get no personalized text: one with an empty number, one with none
        contacts.createContactInGroup("Cid", "Lee", "", groupId, "me@example.com", "com.google");
        contacts.createContactInGroup("Dan", "Lee", "+15550100004", groupId, "me@example.com", "com.google");
        // Removes Dan's phone data row by its number, which leaves him a member with no number at
        // all.
        app().getContentResolver().delete(ContactsContract.Data.CONTENT_URI, ContactsContract.Data.DATA1 + "=?", new String[] {"+15550100004"});
        int statusId = newStatus("Away", 1, "Back later", null);
        PersonalizedContactList screen = Robolectric.buildActivity(PersonalizedContactList.class, new Intent(app(),
                PersonalizedContactList.class).putExtra("status_id", statusId).putExtra("list_type", 2)).setup().get();

        // The add_group button starts a group picker; the test answers it with the group id and
        // name as that picker would.
        screen.findViewById(R.id.add_group).performClick();
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("GroupId", groupId).putExtra("GroupName", "Family"));
        shadowOf(Looper.getMainLooper()).idle();
        // The message dialog is the only fragment the screen holds at this point.
        DialogFragment fragment = (DialogFragment) screen.getSupportFragmentManager().getFragments().get(0);
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        ((EditText) dialog.findViewById(R.id.assign_message)).setText("Hi family, back soon");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Runs the scheduled job that stores the group's texts, then idles for anything it posts.
        RecordingJobScheduler.runJobs();
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<ContactData> personalized = db().getPersonalizedContacts(statusId, 2);
        // Two rows, Ann and Bob, because Cid and Dan have no number.
        assertEquals(2, personalized.size());
        assertEquals("Hi family, back soon", personalized.get(1).getMessage());
        activateRunningProfile(statusId, 1);
        NotificationReceiver receiver = Robolectric.buildService(NotificationReceiver.class).create().get();
        // Bob now gets the group's personalized text instead of the status text "Back later".
        assertEquals("Hi family, back soon", postAndReadReply(receiver, incomingSms("+15550100002", "Hello", 1)));
    }

    @Test
    public void mediaServiceVibratesUntilStopped() throws Exception {
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        MediaService service = Robolectric.buildService(MediaService.class).create().get();

        // The "looping" extra asks for repeated vibration; start ids 1 and 2 stand for two
        // successive starts.
        service.onStartCommand(new Intent(app(), MediaService.class)
                .setAction("com.zalneren.callsautoresponder.ACTION_START_VIBRATE").putExtra("looping", true), 0, 1);
        awaitVibrating(vibrator, true);
        service.onStartCommand(new Intent(app(), MediaService.class)
                .setAction("com.zalneren.callsautoresponder.ACTION_STOP_MEDIA_PLAYER"), 0, 2);
        awaitVibrating(vibrator, false);
    }

    /** MediaService works on its own thread; waits up to 5 s for the vibrator to reach the state. */
    static void awaitVibrating(Vibrator vibrator, boolean vibrating) throws InterruptedException {
        // Polls every 10 ms up to 500 times, about 5 s, then asserts, so a state never reached
        // fails with the vibrator's real state.
        for (int i = 0; i < 500 && shadowOf(vibrator).isVibrating() != vibrating; i++) {
            Thread.sleep(10);
        }
        assertEquals(vibrating, shadowOf(vibrator).isVibrating());
    }
}
