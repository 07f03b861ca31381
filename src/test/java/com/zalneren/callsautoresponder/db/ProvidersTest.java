/*
 * Registers the app's content providers in Robolectric under their authorities and queries them
 * through the application's content resolver. setUp and tearDown both reset AppDatabase, so each
 * test starts on a new database and leaves no instance cached. One test seeds rows and checks that
 * the profile, subscriber and sending-MMS providers return them. The other writes a part file into
 * the MMS directory and reads it back through openFile. It also checks that a path with encoded
 * parent steps is refused, then deletes the part.
 */
package com.zalneren.callsautoresponder.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.android.mms.util.MmsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The providers that companion apps read, through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {

    private Application app;

    @Before
    public void setUp() {
        AppDatabase.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        AppDatabase.reset();
    }

    @Test
    public void tableProvidersAnswerQueries() {
        // Each provider must be registered before any query to its authority, or the resolver
        // finds no provider for the URI.
        Robolectric.setupContentProvider(ProfileContentProvider.class, "com.zalneren.callsautoresponder.profilers");
        Robolectric.setupContentProvider(SubscribersContentProvider.class, "com.zalneren.callsautoresponder.subscribers");
        Robolectric.setupContentProvider(SendingMmsContentProvider.class, "com.zalneren.callsautoresponder.sending.mms");
        AppDatabase db = AppDatabase.getInstance(app);
        long messageId = db.getMessageTable().insertMessage(1, "Reply", 1);
        // The returned row id is appended to the provider URI below to query this single row.
        long sentId = db.getSendingMessagesTbl().addTestMessage(1, 0, 1, "Busy", null, 1, "+1555", (int) messageId);
        ContentValues subscriber = new ContentValues();
        subscriber.put("subscription_id", 1);
        subscriber.put("phone", "+1666");
        subscriber.put("is_subscribe", true);
        // The subscriber row goes straight into the table, with columns named as the provider
        // returns them.
        db.getWritableDatabase().insert("subscribers", null, subscriber);

        try (Cursor c = app.getContentResolver().query(ProfileContentProvider.getProfilesUri(), null, null, null, null)) {
            assertTrue("the default profile", c.getCount() >= 1);
        }
        try (Cursor c = app.getContentResolver().query(SubscribersContentProvider.getSubscribersUri(), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("+1666", c.getString(c.getColumnIndexOrThrow("phone")));
        }
        // A single-row URI is the authority followed by the row id, for example .../sending.mms/42
        // for row 42.
        Uri one = Uri.parse("content://com.zalneren.callsautoresponder.sending.mms/" + sentId);
        try (Cursor c = app.getContentResolver().query(one, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("+1555", c.getString(c.getColumnIndexOrThrow("phone_number")));
        }
    }

    @Test
    public void mmsProviderServesPartFilesInsideItsFolderOnly() throws Exception {
        MmsContentProvider provider = Robolectric.setupContentProvider(MmsContentProvider.class, "com.zalneren.callsautoresponder.mms");
        Uri part = Uri.parse("content://com.zalneren.callsautoresponder.mms/part1.txt");
        // The file is written directly into the MMS directory, the folder the provider opens parts
        // from.
        File file = new File(MmsUtils.getMmsDirectory(), "part1.txt");
        Files.write(file.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        ParcelFileDescriptor pfd = provider.openFile(part, "r");
        byte[] read = new byte[5];
        // "hello" is 5 UTF-8 bytes, so a full read fills the 5-byte buffer and returns 5.
        assertEquals(5, new FileInputStream(pfd.getFileDescriptor()).read(read));
        assertEquals("hello", new String(read, StandardCharsets.UTF_8));

        try {
            // %2F decodes to a slash, making the name ../../secret; openFile must throw
            // FileNotFoundException, and reaching the next line fails the test.
            provider.openFile(Uri.parse("content://com.zalneren.callsautoresponder.mms/..%2F..%2Fsecret"), "r");
            throw new AssertionError("a path out of the folder opened");
        } catch (FileNotFoundException expected) {
        }
        // Deleting the part URI must report one row removed.
        assertEquals(1, provider.delete(part, null, null));
    }
}
