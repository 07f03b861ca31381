/*
 * Exercises AppDatabase inside a Robolectric application. setUp resets the singleton and opens a
 * new database, so each test sees only the default rows of a fresh install plus what it writes
 * itself. The tests write through the same table helpers the app's jobs use: statuses, messages,
 * profiles, contact and block lists, sending rows and billing features. They then read the data
 * back through the getters and check that the columns survive the round trip. One helper registers
 * a contacts provider under the contacts authority so contact ids resolve to names and phones.
 * Other tests cover replacing the database from a backup copy and the lazily made settings table.
 */
package com.zalneren.callsautoresponder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.zalneren.callsautoresponder.AppSingletons;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import stubs.ContactsProviderStub;

/** The database as a fresh install makes it, and what the jobs write to it read back. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Both fields are set anew in setUp before every test.
     */
    private Application app;
    private AppDatabase db;

    @Before
    public void setUp() {
        // Resetting before getInstance makes this test's db a new instance, not one cached by an
        // earlier test.
        AppDatabase.reset();
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
    }

    @After
    public void tearDown() throws Exception {
        AppSingletons.reset();
    }

    private long count(String table) {
        // queryNumEntries counts the rows of the table and throws if the table does not exist.
        return DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table);
    }

    @Test
    public void freshDatabaseHasItsDefaultRows() {
        // Row count and largest id must both equal the array length, so the ids run 1..n with no
        // gaps; with 4 types there are 4 rows and the largest id is 4.
        String[] types = app.getResources().getStringArray(R.array.status_type);
        assertEquals("every status type keeps its own id", types.length, count("status_types"));
        assertEquals(types.length, DatabaseUtils.longForQuery(db.getReadableDatabase(),
                "select max(id) from status_types", null));

        String[] statuses = app.getResources().getStringArray(R.array.statuses);
        ArrayList<Status> defaults = db.getStatusTable().getStatusesByType(1);
        // Type 1 must hold at least one status per default status name, and the first of them is
        // read back with its reply message.
        assertTrue(defaults.size() >= statuses.length);
        Status first = db.getStatusById(defaults.get(0).getId(), false);
        assertNotNull("a default status has its reply text", first.getMessage().getText());

        // Each of these tables must already be seeded on a fresh install, before any purchase is
        // made.
        assertTrue(count("menu") > 0);
        assertTrue(count("iabilling") > 0);
        assertTrue(count("general_subscription") > 0);
        assertTrue(count("keywordiabilling") > 0);
        assertTrue("the built-in trial gives keywords", db.getBillingTbl().getKeywordCount() > 0);
        // A default profile must exist, with a positive id.
        assertTrue(db.getProfilesTbl().getDefaultProfileId() > 0);
    }

    @Test
    public void profileRoundTripsWithItsStatus() {
        long statusId = db.getStatusTable().createStatus("Gym", 1);
        long messageId = db.getMessageTable().insertMessage(1, "At the gym", (int) statusId);
        // The message row points to the status, and assignMessage links the status back to the
        // message, so each can be found from the other.
        db.getStatusTable().assignMessage(statusId, messageId);

        Profile profile = new Profile();
        profile.setStatusId((int) statusId);
        profile.setStatusType(1);
        profile.setStartTime("9:30");
        // The end minute is saved unpadded, yet reading it back still yields hour 17 from
        // getEndTimeOfDay.
        profile.setEndTime("17:5");
        // Seven day flags, indexes 0 to 6; days 0, 2 and 6 are on, and isRepeatDay checks them by
        // the same indexes below.
        profile.setDays(true, false, true, false, false, false, true);
        profile.setRepeatWeekly(true);
        profile.setAlarm(true);
        profile.setActive(true);
        db.getProfilesTbl().saveProfile(app, profile);

        // The saved profile is found by its status id among the type-1 profiles, which gives its
        // row id.
        int id = db.getProfilesTbl().getProfilesByType(1).stream()
                .filter(p -> p.getStatusId() == statusId).findFirst().get().getId();
        Profile read = AppDatabase.getProfile(id, true);
        assertEquals("9:30", read.getStartTime());
        assertEquals(17, read.getEndTimeOfDay()[0]);
        assertTrue(read.isRepeatDay(0) && read.isRepeatDay(2) && read.isRepeatDay(6) && !read.isRepeatDay(1));
        assertTrue(read.isRepeatWeekly() && read.isNeedAlarm() && read.isActive());
        // With weekly repeat on and days chosen, the profile that is read back reports repeat type
        // 2.
        assertEquals(2, read.getRepeatType());
        assertEquals("At the gym", read.getStatus().getMessage().getText());
        // The profile's name comes from its status, "Gym", and is not stored on the profile.
        assertEquals("Gym", read.getName());
    }

    @Test
    public void statusListsRoundTrip() {
        long rawId = addContact("Anna", "+15550100");

        long statusId = db.getStatusTable().createStatus("Away", 1);
        // Contact list type 2 gets the single raw contact id with its own reply text, "Hi Anna".
        db.getContactsTable().assignMessage((int) statusId, 2, new String[]{String.valueOf(rawId)}, "Hi Anna", null);
        db.getBlockListTable().insertPhone((int) statusId, "+15550001");
        db.getBlockListTable().insertRange((int) statusId, "+15551000", "+15551999");

        Status status = db.getStatusById((int) statusId, true);
        ContactData anna = status.getContactList(2).get(0);
        assertEquals("Anna", anna.getDisplayName());
        assertEquals(rawId, anna.getContactId());
        assertEquals("Hi Anna", anna.getText());
        ArrayList<BlockData> blocked = status.getBlockList();
        assertEquals(2, blocked.size());
        // Block list order is not relied on; the entry that has a phone is taken as the
        // single-number block, and the other as the range.
        BlockData phone = blocked.get(0).getPhone() != null ? blocked.get(0) : blocked.get(1);
        BlockData range = phone == blocked.get(0) ? blocked.get(1) : blocked.get(0);
        assertEquals(1, phone.getBlockType());
        assertEquals(2, range.getBlockType());
        assertEquals("+15551999", range.getRangeEnd());
    }

    /** A contact in the contacts stand-in; its lookup key is its id. */
    private long addContact(String name, String phone) {
        // Registers the provider under ContactsContract.AUTHORITY so the content resolver sends
        // contacts URIs to it.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        ContentValues account = new ContentValues();
        account.put(ContactsContract.RawContacts.ACCOUNT_NAME, "phone");
        // The insert returns the new raw contact's URI, and parseId reads the id from its last
        // segment.
        long rawId = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, account));
        ContentValues data = new ContentValues();
        data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        data.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        // Cleared so the name columns do not carry over into the phone row; both data rows belong
        // to the same raw contact.
        data.clear();
        data.put(ContactsContract.Data.RAW_CONTACT_ID, rawId);
        data.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        data.put(ContactsContract.CommonDataKinds.Phone.NUMBER, phone);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, data);
        return rawId;
    }

    @Test
    public void senderRunQueuesOneRowPerContactOfItsSendingList() {
        long rawId = addContact("Bob", "+15550200");
        long statusId = db.getStatusTable().createStatus("Promo", 2);
        long messageId = db.getMessageTable().insertMessage(1, "Sale today", (int) statusId);
        db.getStatusTable().assignMessage(statusId, messageId);
        // Contact list type 3 of the status gets the one contact, whose phone becomes the
        // recipient of the queued row.
        db.getContactsTable().insertContacts((int) statusId, 3, new String[]{String.valueOf(rawId)}, null);

        // The run is recorded with 9 and 4, the same two values the cursor query below uses to
        // find its queued rows.
        db.insertSentMessage(9, "Promo", (int) statusId, "Promo", 4, "Sale today", 1);

        try (android.database.Cursor c = db.getSendingMessagesTbl().getSendingMessages(null, 9, 4)) {
            assertTrue(c.moveToFirst());
            assertEquals("+15550200", c.getString(c.getColumnIndexOrThrow("phone_number")));
            assertEquals(messageId, c.getLong(c.getColumnIndexOrThrow("message")));
            // One contact on the list gives exactly one queued row, with the contact's phone and
            // the status's message id.
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void revokedResponderPurchaseTurnsResponderProfilesOff() {
        long statusId = db.getStatusTable().createStatus("Busy today", 1);
        Profile profile = Profile.createDefault((int) statusId, 1);
        profile.setActive(true);
        long profileId = db.getProfilesTbl().createProfile(profile);

        // Turning the responder feature off must switch off the active type-1 profile made above.
        com.zalneren.callsautoresponder.data.UiConst.updateFeatures(app, "has.responder", false);

        // Reads the profile again from the table, so the flag comes from the stored row.
        assertFalse(db.getProfilesTbl().getProfileById(profileId).isActive());
    }

    @Test
    public void sendingRowsAreCountedPerChannelAndFinishTheRun() {
        SendingMessagesTbl tbl = db.getSendingMessagesTbl();
        long messageId = db.getMessageTable().insertMessage(1, "Reply", 1);
        // Three rows of the same run (7, 3): two with 3 as the fifth argument and one with 12; the
        // counts below group rows by that value.
        long wa1 = tbl.addWithBitmap(7, 3, 2, "Sender", 3, "+1555", (int) messageId, "Bob", null);
        long wa2 = tbl.addWithBitmap(7, 3, 2, "Sender", 3, "+1556", (int) messageId, "Eve", null);
        long skype = tbl.addWithBitmap(7, 3, 2, "Sender", 12, "+1557", (int) messageId, "Joe", null);

        SendingMmsMessage row = tbl.getSendingMessageById(wa1);
        // A row added this way reports its own row id as its contact id.
        assertEquals("the row stands for its contact", (int) wa1, row.getContactId());
        assertFalse(db.isContactResponded(7, (int) wa1));

        // The two rows with 3 move to status 2; the third moves to status 3 with 1, after which it
        // counts as responded and the run reports a failed message.
        tbl.updateMessageStatus((int) wa1, 2, 0);
        tbl.updateMessageStatus((int) wa2, 2, 0);
        tbl.updateMessageStatus((int) skype, 3, 1);
        assertTrue(db.isContactResponded(7, (int) skype));
        assertTrue(db.hasFailedMessages(7, 3));

        SentData stats = tbl.getSentDataByRunId(7, 3);
        // The two rows with 3 are counted in getDraftCount, and none are retries.
        assertEquals("WhatsApp column", 2, stats.getDraftCount());
        assertEquals(0, stats.getRetryCount());
        ArrayList<SentData> details = tbl.getSentDetailedDataByRunId(7, 3);
        // The detailed list holds only the two status-2 rows, each with sent type 3.
        assertEquals("the sent rows of the run", 2, details.size());
        assertEquals(3, details.get(0).getSentType());
        // The order within the details is not fixed, so the expected phone is picked from the
        // first entry's name: Bob gives +1555, and anything else gives +1556.
        assertEquals("Bob".equals(details.get(0).getDisplayName()) ? "+1555" : "+1556", details.get(0).getPhoneNumber());
    }

    @Test
    public void backupCopyReplacesTheDatabase() throws Exception {
        long statusId = db.getStatusTable().createStatus("Before backup", 1);
        java.io.File copy = db.getSerializedDbFile();
        java.io.File temp = db.getTempFile();
        // The serialized file is copied to the temp file while it still holds the new status, and
        // is then released.
        java.nio.file.Files.copy(copy.toPath(), temp.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        db.releaseSerializedDbFile();
        // Deleting after the copy leaves a status in the copy that the live database no longer
        // has.
        db.getStatusTable().deleteStatus((int) statusId);

        db.replaceWith(temp);
        // Reads through getInstance instead of db, so the check uses whatever instance is current
        // after replaceWith.
        assertNotNull(AppDatabase.getInstance(app).getStatusTable().getStatus((int) statusId));
    }

    @Test
    public void perProfileSettingsWorkOnAFreshInstall() {
        // onCreate makes no settings table; reading the settings of a profile makes it.
        SQLiteDatabase sql = db.getWritableDatabase();
        assertEquals(null, SettingsTable.getSettings(sql, 1, 1));
        // The read returns null but leaves a settings table with zero rows; queryNumEntries would
        // throw if no table existed.
        assertEquals(0, DatabaseUtils.queryNumEntries(sql, "settings"));
    }
}
