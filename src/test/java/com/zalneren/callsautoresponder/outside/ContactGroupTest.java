package com.zalneren.callsautoresponder.outside;

import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.runJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.Uri;
import android.provider.ContactsContract;

import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.TextCallback;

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
import java.util.ArrayList;

import stubs.ContactsProviderStub;

/** Job J12: a contact group is created, filled from a CSV file and exported to CSV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ContactGroupTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void groupIsCreatedFilledFromCsvAndExported() throws Exception {
        ContactHelper contacts = ContactHelper.getInstance(app);
        assertTrue(contacts.addNewContactGroup("Clients", "com.google", "me@example.com"));
        ArrayList<ContactGroupData> groups = contacts.getContactGroups(true);
        assertEquals(1, groups.size());
        long groupId = groups.get(0).getId();

        File csv = new File(app.getCacheDir(), "clients.csv");
        Files.write(csv.toPath(), "Ann,Lee,+1 555 010 0001\nBob,Ray,+15550100002\n,,\n".getBytes(StandardCharsets.UTF_8));
        AddContactGroupIntentService.importContactsToGroup(app, "me@example.com", "com.google", groupId, "Clients", Uri.fromFile(csv));
        runJobs();
        assertEquals(2, contacts.getContactIdsOfGroup(groupId).size());
        assertTrue(contacts.isContactExistByPhone("+15550100001"));

        final String[] exported = new String[1];
        AddContactGroupIntentService.exportGroupContacts(app, groupId, "Clients", "me@example.com", "com.google");
        AddContactGroupIntentService.addUiProgressListener(new TextCallback() {
            @Override
            public void onText(int code, String text) {
                if (code == 1) exported[0] = text;
            }

            @Override
            public void onResult(int code) {
            }
        });
        runJobs();
        assertNotNull(exported[0]);
        String csvOut = new String(Files.readAllBytes(new File(exported[0]).toPath()), StandardCharsets.UTF_8);
        assertTrue(csvOut.contains("Ann,Lee,+15550100001"));
        assertTrue(csvOut.contains("Bob,Ray,+15550100002"));
    }
}
