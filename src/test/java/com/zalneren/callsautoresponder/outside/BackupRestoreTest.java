/*
 * Two Robolectric tests for moving the app's data off the device. The first writes a status row
 * and an attachment file, then runs BackupStore with a credential bound to a Drive stub and waits
 * until the upload message appears and the stub holds two files. It then changes the local state,
 * runs BackupRestore twice with the same credential (once to list the backup, once to restore it)
 * and checks that the database and the attachment are back as they were at backup time. The second
 * test checks that FileSelectActivity returns a FileProvider URI whose bytes equal the database
 * file.
 */
package com.zalneren.callsautoresponder.outside;

import static com.zalneren.callsautoresponder.outside.RecordingJobScheduler.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.BackupRestore;
import com.zalneren.callsautoresponder.screen.BackupStore;
import com.zalneren.callsautoresponder.screen.FileSelectActivity;
import com.zalneren.callsautoresponder.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import app.res.ViewIds;
import stubs.DriveStub;
import stubs.DriveStubCredential;

/**
 * BackupStore puts the database and the attachments in the Drive app-data folder (the
 * Drive stand-in), BackupRestore finds that backup and brings both back; FileSelectActivity hands
 * a copy of the database to another app.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    @Test
    public void backupIsListedAndRestored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        // Storage permissions are granted before the attachment is written and before the screens
        // read or write files under the app storage directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        DriveStub drive = DriveStub.start();
        drive.clear();
        // Bound to the stub, so every Drive request the screens make through this credential lands
        // in the stub's file list.
        GoogleAccountCredential credential = new DriveStubCredential(app, drive);
        AppDatabase db = AppDatabase.getInstance(app);
        db.getStatusTable().createStatus("Before backup", 1);
        File attachment = new File(FileUtils.getAppStorageDir("attachments", -1), "note.txt");
        Files.write(attachment.toPath(), "see you".getBytes(StandardCharsets.UTF_8));

        BackupStore store = Robolectric.buildActivity(BackupStore.class).setup().get();
        useCredential(store, credential);
        String stored = app.getString(R.string.backup_upload_sucessfull);
        assertTrue(await(() -> stored.equals(text(store, ViewIds.backup_description))));
        // Two files, matching the database plus the one attachment written above.
        assertEquals(2, drive.getFiles().size());

        // Both changes come after the backup, so a successful restore must undo them: the new row
        // must vanish and the deleted file must return.
        db.getStatusTable().createStatus("After backup", 1);
        assertTrue(attachment.delete());

        BackupRestore restore = Robolectric.buildActivity(BackupRestore.class).setup().get();
        useCredential(restore, credential);
        // The first credential hand-off lists the backup and fills backup_time; only then does the
        // second hand-off run the restore.
        assertTrue(await(() -> !text(restore, ViewIds.backup_time).isEmpty()));
        useCredential(restore, credential);
        String done = app.getString(R.string.backup_done);
        assertTrue(await(() -> done.equals(text(restore, ViewIds.backup_message))));

        // Fetched again, so the checks go through whatever instance is current after the restore.
        db = AppDatabase.getInstance(app);
        assertTrue(db.getStatusTable().getStatusIdByName("Before backup") >= 0);
        // getStatusIdByName is read as negative for a missing name, so this asserts that the
        // post-backup row is gone.
        assertFalse(db.getStatusTable().getStatusIdByName("After backup") >= 0);
        assertEquals("see you", new String(Files.readAllBytes(attachment.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileSelectHandsOutCopyOfDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RecordingJobScheduler.prepare();
        AppDatabase.getInstance(app).getStatusTable().createStatus("Copied", 1);
        // The open instance is dropped after the insert and before the screen copies the database
        // file.
        AppDatabase.reset();

        FileSelectActivity screen = Robolectric.buildActivity(FileSelectActivity.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("com.zalneren.callsautoresponder.fileprovider", result.getData().getAuthority());
        byte[] copy;
        try (InputStream in = app.getContentResolver().openInputStream(result.getData())) {
            copy = in.readAllBytes();
        }
        // Byte-for-byte comparison of the file read through the content resolver with the database
        // file on disk.
        assertTrue(Arrays.equals(Files.readAllBytes(app.getDatabasePath("autoresponses.db").toPath()), copy));
    }

    /** The screens hand a signed-in credential to useCredential; the Drive stand-in's takes its place. */
    private static void useCredential(Activity screen, GoogleAccountCredential credential) throws Exception {
        // getDeclaredMethod searches only the screen's own class, not its superclasses, so each
        // screen must declare useCredential(GoogleAccountCredential) itself; setAccessible allows
        // a private one.
        Method method = screen.getClass().getDeclaredMethod("useCredential", GoogleAccountCredential.class);
        method.setAccessible(true);
        method.invoke(screen, credential);
    }

    /**
     * Maps a null text to "", so the await conditions can call equals or isEmpty without a null
     * check.
     */
    private static String text(Activity screen, int id) {
        TextView view = screen.findViewById(id);
        return view.getText() == null ? "" : view.getText().toString();
    }
}
