/*
 * Tests contact groups end to end over ContactsProviderStub, which setUp registers under the
 * contacts authority together with the contacts and storage permissions. One test creates a group
 * with ContactHelper, imports a CSV into it and exports it again through
 * AddContactGroupIntentService; the others remove a member on GroupContactsActivity and add one
 * through ContactsPickerActivity. Jobs the services schedule are recorded by the
 * RecordingJobScheduler shadow and only run when the test calls runJobs, and UI steps idle the
 * main looper so posted work settles before the assertions. Results are read back through
 * ContactHelper.
 */
package com.zalneren.callsautoresponder.outside;

import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.runJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.R;

import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.screen.ContactsPickerActivity;
import com.zalneren.callsautoresponder.screen.GroupContactsActivity;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.TextCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.ContactsProviderStub;

/** A contact group is created, filled from a CSV file and exported to CSV. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ContactGroupTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Prepares the recording scheduler before each test so jobs from earlier tests are not run
        // again.
        app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // The storage permissions cover reading the CSV that is imported and writing the file that
        // is exported.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void groupIsCreatedFilledFromCsvAndExported() throws Exception {
        ContactHelper contacts = ContactHelper.getInstance(app);
        // Returns true when the group was added; exactly one group exists afterwards.
        assertTrue(contacts.addNewContactGroup("Clients", "com.google", "me@example.com"));
        ArrayList<ContactGroupData> groups = contacts.getContactGroups(true);
        assertEquals(1, groups.size());
        long groupId = groups.get(0).getId();

        File csv = new File(app.getCacheDir(), "clients.csv");
        // Four lines: Ann with a spaced number, a blank line, Bob, and a row of empty fields; only
        // Ann and Bob should become members, so 2 are expected.
        Files.write(csv.toPath(), "Ann,Lee,+1 555 010 0001\n\nBob,Ray,+15550100002\n,,\n".getBytes(StandardCharsets.UTF_8));
        // The import is only scheduled here; runJobs runs it.
        AddContactGroupIntentService.importContactsToGroup(app, "me@example.com", "com.google", groupId, "Clients", Uri.fromFile(csv));
        runJobs();
        assertEquals(2, contacts.getContactIdsOfGroup(groupId).size());
        // Ann's spaced "+1 555 010 0001" is stored as "+15550100001".
        assertTrue(contacts.isContactExistByPhone("+15550100001"));

        // One-element array so the anonymous callback can hand the exported path out.
        final String[] exported = new String[1];
        AddContactGroupIntentService.exportGroupContacts(app, groupId, "Clients", "me@example.com", "com.google");
        // The listener can be added after the export is scheduled because the job only runs at
        // runJobs.
        AddContactGroupIntentService.addUiProgressListener(new TextCallback() {
            @Override
            public void onText(int code, String text) {
                // Code 1 carries the exported file's path; other codes are ignored.
                if (code == 1) exported[0] = text;
            }

            @Override
            public void onResult(int code) {
            }
        });
        runJobs();
        assertNotNull(exported[0]);
        String csvOut = new String(Files.readAllBytes(new File(exported[0]).toPath()), StandardCharsets.UTF_8);
        // The export writes the normalized number, not the spaced form that was imported.
        assertTrue(csvOut.contains("Ann,Lee,+15550100001"));
        assertTrue(csvOut.contains("Bob,Ray,+15550100002"));
    }

    /** A group "Clients" of me@example.com (com.google) and its screen, as the group list opens it. */
    private ActivityController<GroupContactsActivity> openGroup(long groupId) {
        // Puts in the extras the group list passes, then idles so the group's contacts load before
        // the test uses the screen.
        ActivityController<GroupContactsActivity> screen = Robolectric.buildActivity(GroupContactsActivity.class,
                new Intent(app, GroupContactsActivity.class).putExtra("groupId", groupId).putExtra("groupName", "Clients")
                        .putExtra("accountName", "me@example.com").putExtra("accountType", "com.google")).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Builds the row view through the adapter and clicks it, with the position also passed as the
     * id, then idles so the click's work runs.
     */
    private static void clickItem(AlertDialog dialog, int position) {
        ListView items = dialog.getListView();
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactIsRemovedFromTheGroupOnItsScreen() throws Exception {
        // Runs AsyncTasks inline on the calling thread, so the removal is done when the clicks
        // return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ContactHelper contacts = ContactHelper.getInstance(app);
        contacts.addNewContactGroup("Clients", "com.google", "me@example.com");
        long groupId = contacts.getContactGroups(true).get(0).getId();
        contacts.createContactInGroup("Ann", "Lee", "+15550100001", groupId, "me@example.com", "com.google");
        GroupContactsActivity screen = openGroup(groupId).get();

        // Switches the screen into delete mode, selects every contact, and asks to delete, which
        // shows a choice dialog.
        screen.findViewById(R.id.turn_delete_on).performClick();
        screen.findViewById(R.id.select_all_btn).performClick();
        screen.findViewById(R.id.delete_btn).performClick();
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 0); // Remove from this group

        assertTrue(contacts.getContactIdsOfGroup(groupId).isEmpty());
        // Only the group membership is removed; the contact itself remains.
        assertTrue(contacts.isContactExistByPhone("+15550100001"));
    }

    @Test
    public void contactsOfTheGroupsAccountArePickedIntoIt() throws Exception {
        ContactHelper contacts = ContactHelper.getInstance(app);
        contacts.addNewContactGroup("Clients", "com.google", "me@example.com");
        long groupId = contacts.getContactGroups(true).get(0).getId();
        // Ann is in the group's account and Bob in another, so the picker should list only Ann.
        contacts.createContactInGroup("Ann", "Lee", "+15550100001", 0, "me@example.com", "com.google");
        contacts.createContactInGroup("Bob", "Ray", "+15550100002", 0, "other@example.com", "com.google");
        ActivityController<GroupContactsActivity> controller = openGroup(groupId);

        controller.get().findViewById(R.id.adds_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the screen turns while the choice is shown
        GroupContactsActivity screen = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        clickItem((AlertDialog) ShadowDialog.getLatestDialog(), 1); // Pick from contacts
        Intent pick = shadowOf(screen).getNextStartedActivity();
        ContactsPickerActivity picker = Robolectric.buildActivity(ContactsPickerActivity.class, pick).setup().get();
        ListView list = picker.findViewById(R.id.contact_list);
        // the picker's query runs on the query handler's own thread
        for (long end = System.currentTimeMillis() + 5000; list.getAdapter().isEmpty() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann Lee", ((TextView) row.findViewById(R.id.text)).getText().toString());
        ((CheckBox) row.findViewById(R.id.check)).setChecked(true);
        picker.findViewById(R.id.adds_btn).performClick();
        // Passes the picker's result code and intent back to the group screen as the platform
        // would, and runJobs then adds the picked contact.
        shadowOf(screen).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        runJobs();

        assertEquals(1, contacts.getContactIdsOfGroup(groupId).size());
    }
}
