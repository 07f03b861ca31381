/*
 * Drives the status, profile, block-list, personalized-list and subscription screens the way a
 * user does: clicks, typed text, dialog buttons and faked activity results. Screens open through
 * start, which targets the class, runs the full lifecycle and idles the main looper, and the saved
 * results are read back through AppDatabase. Several tests reopen a screen with the saved id to
 * check that it loads what it stored. Some tests look up a "Driving" status or profiles of type 1
 * that the database holds before the test adds anything. The engine side is reached through
 * RecordingJobScheduler.runJobs and StatusHandlerUtils.
 */
package com.zalneren.callsautoresponder.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.Editable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.SubscriptionData;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.db.StatusTable;
import com.zalneren.callsautoresponder.outside.RecordingJobScheduler;
import com.zalneren.callsautoresponder.screen.BlockList;
import com.zalneren.callsautoresponder.screen.ContactsPickerActivity;
import com.zalneren.callsautoresponder.screen.EditResponderStatus;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMessage;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMsgStatus;
import com.zalneren.callsautoresponder.screen.PersonalizedContactList;
import com.zalneren.callsautoresponder.screen.ProfileFragment;
import com.zalneren.callsautoresponder.screen.SetKeywordResponderStatus;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.screen.SetResponderStatus;
import com.zalneren.callsautoresponder.screen.dialog.AssignPersonilizedMessageDialog;
import com.zalneren.callsautoresponder.ui.AttachmentImageSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import stubs.ContactsProviderStub;

/** The status, profile, list and subscription screens, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingJobScheduler.class)
public class ScreensJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Prepares the recording scheduler so every test starts with no recorded jobs.
        RecordingJobScheduler.prepare();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setClass points the intent at the screen, so callers only supply extras.
        T activity = Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
        idle();
        return activity;
    }

    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Linear search of one type's statuses by exact name; null when none matches.
     */
    private Status findStatus(int type, String name) {
        for (Status status : AppDatabase.getInstance(app).getStatusData().getStatuses(type)) {
            if (name.equals(status.getName())) {
                return status;
            }
        }
        return null;
    }

    /** The status screen opened for a new status, where a status of this name is then added. */
    private static EditResponderStatus addStatusOnScreen(String name) {
        // status_id -1 opens the screen for a new status; the name is then entered in the add
        // dialog.
        EditResponderStatus screen = start(EditResponderStatus.class, new Intent().putExtra("status_id", -1));
        screen.findViewById(R.id.add_status).performClick();
        AlertDialog addDialog = latestDialog();
        ((EditText) addDialog.findViewById(R.id.new_status_name)).setText(name);
        addDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return screen;
    }

    @Test
    public void createdStatusTextIsSavedAndShownAgain() {
        // Runs AsyncTasks inline, so the save completes within the click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EditResponderStatus screen = addStatusOnScreen("Gym class");
        ((EditText) screen.findViewById(R.id.assign_msg)).setText("At the gym, I will call you back");
        screen.findViewById(R.id.btn_save).performClick();
        idle();

        Status saved = findStatus(1, "Gym class");
        assertEquals("At the gym, I will call you back",
                AppDatabase.getInstance(app).getMessageData().getMessage(saved.getMsgId()).getText());
        // Saving also finishes the screen.
        assertTrue(screen.isFinishing());
        EditResponderStatus again = start(EditResponderStatus.class, new Intent().putExtra("status_id", saved.getId()));
        assertEquals("Gym class", ((EditText) again.findViewById(R.id.set_name)).getText().toString());
        assertEquals("At the gym, I will call you back", ((EditText) again.findViewById(R.id.assign_msg)).getText().toString());
    }

    @Test
    public void attachedFileIsCopiedIntoTheAppWhenExternalStorageIsMissing() throws Exception {
        // Enables the "mms" feature so the attachment button is usable.
        UiConst.updateFeatures(app, "mms", true);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With external storage unmounted, the attached file is expected to be copied into the
        // app's files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        File song = new File(app.getCacheDir(), "song.mp3");
        Files.write(song.toPath(), new byte[] {1, 2, 3});
        EditResponderStatus screen = addStatusOnScreen("Concert");

        screen.findViewById(R.id.add_attachment).performClick();
        // Answers the file chooser with the file's Uri and ExtraType 3, as the chooser would.
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(song)).putExtra("ExtraType", 3));

        Editable text = ((EditText) screen.findViewById(R.id.assign_msg)).getText();
        AttachmentImageSpan[] spans = text.getSpans(0, text.length(), AttachmentImageSpan.class);
        assertEquals(1, spans.length);
        // The span's Uri points at the copy in getFilesDir, not at the cache file that was picked.
        assertEquals(app.getFilesDir(), new File(spans[0].getUri().getPath()).getParentFile());
    }

    @Test
    public void subscriptionMessageStatusShowsNoKeywordsField() {
        EditSubscriptionMsgStatus screen = start(EditSubscriptionMsgStatus.class, new Intent().putExtra("status_id", -1));

        // the screen neither loads nor keeps keywords, so it does not offer them
        assertEquals(View.GONE, screen.findViewById(R.id.keywords_layout).getVisibility());
    }

    /**
     * Opens the time picker from the button, sets the time, confirms and returns the button's new
     * label for later comparison.
     */
    private static String pickTime(Activity screen, int buttonId, int hour, int minute) {
        Button button = screen.findViewById(buttonId);
        button.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return button.getText().toString();
    }

    @Test
    public void scheduledProfileIsSavedAndShownAgain() {
        Status driving = findStatus(1, "Driving");
        SetResponderStatus screen = start(SetResponderStatus.class, new Intent().putExtra("status_id", driving.getId()));
        // Advances the clock 300 ms so delayed work the screen posts runs, which plain idle()
        // would leave queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        String from = pickTime(screen, R.id.from_time, 9, 30);
        String to = pickTime(screen, R.id.to_time, 17, 5);
        screen.findViewById(R.id.btn_save).performClick();
        idle();

        // Keeps the last non-default profile of the Driving status in the list.
        Profile saved = null;
        for (Profile profile : AppDatabase.getInstance(app).getProfileDao().getProfilesByType(1)) {
            if (profile.getStatusId() == driving.getId() && !profile.isDefault()) {
                saved = profile;
            }
        }
        // Times are stored as hour:minute without zero padding, so 17 and 5 give "17:5".
        assertEquals("9:30", saved.getStartTime());
        assertEquals("17:5", saved.getEndTime());
        assertTrue(screen.isFinishing());
        SetResponderStatus again = start(SetResponderStatus.class, new Intent()
                .putExtra("profile_id", saved.getId()).putExtra("status_id", driving.getId()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Reopening with the profile id must show the same labels the picker left.
        assertEquals(from, ((Button) again.findViewById(R.id.from_time)).getText().toString());
        assertEquals(to, ((Button) again.findViewById(R.id.to_time)).getText().toString());
    }

    private Profile profileById(int type, int id) {
        for (Profile profile : AppDatabase.getInstance(app).getProfileDao().getProfilesByType(type)) {
            if (profile.getId() == id) {
                return profile;
            }
        }
        return null;
    }

    @Test
    public void newProfileIsPassedOnUnderItsId() {
        Status driving = findStatus(1, "Driving");
        SetResponderStatus screen = start(SetResponderStatus.class, new Intent().putExtra("status_id", driving.getId()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        screen.findViewById(R.id.btn_save).performClick();
        idle();

        // Saving starts another screen with the new profile's id under "profile_id"; -1 would find
        // no profile.
        Profile saved = profileById(1, shadowOf(screen).getNextStartedActivity().getIntExtra("profile_id", -1));
        assertEquals(driving.getId(), saved.getStatusId());
    }

    @Test
    public void keywordResponderManualRunIsSavedAndShownAgain() {
        StatusTable statuses = AppDatabase.getInstance(app).getStatusData();
        // Creates a type 3 status with keyword "price" that reuses the Driving status's message.
        int priceList = (int) statuses.createStatus("Price list", 3);
        statuses.updateStatus(priceList, "Price list", findStatus(1, "Driving").getMsgId(), "price", false,
                true, false, false, false, false, false, false, false, false, false, false);
        SetKeywordResponderStatus screen = start(SetKeywordResponderStatus.class, new Intent().putExtra("status_id", priceList));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        screen.findViewById(R.id.choose_run_manual).performClick();
        screen.findViewById(R.id.btn_save).performClick();
        idle();

        // The first type 3 profile is the one just saved.
        Profile saved = AppDatabase.getInstance(app).getProfileDao().getProfilesByType(3).get(0);
        assertTrue(saved.isManual());
        SetKeywordResponderStatus again = start(SetKeywordResponderStatus.class, new Intent()
                .putExtra("profile_id", saved.getId()).putExtra("status_id", priceList));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(((RadioButton) again.findViewById(R.id.choose_run_manual)).isChecked());
    }

    /**
     * Gets the current tab's fragment from the adapter, builds the row at the position and returns
     * its active checkbox.
     */
    public static CheckBox profileSwitch(SetProfile screen, int position) {
        ViewPager pager = screen.findViewById(R.id.viewpager);
        ProfileFragment tab = (ProfileFragment) ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
        ListView list = tab.getView().findViewById(R.id.profile_list);
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.profile_active);
    }

    /** As on a device where the user has granted contacts, notification access and battery whitelisting. */
    public static void grantActivationSettings() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Lists this app's package as having notification access by storing a flattened component
        // name in the setting.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app.getPackageName(), "listener.Service").flattenToString());
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    @Test
    public void profileSwitchTurnsTheProfileOnAndOffInTheEngine() throws Exception {
        grantActivationSettings();
        Profile profile = AppDatabase.getInstance(app).getProfileDao().getProfilesByType(1).get(0);
        SetProfile screen = start(SetProfile.class, new Intent().putExtra("status_type", 1));

        // The first click turns the first profile on; the background-data dialog appears only on
        // this first activation.
        profileSwitch(screen, 0).performClick();
        idle();
        // The first activation asks about background data; the user declines and goes on.
        DialogFragment dataDialog = (DialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ignore_background_data_restriction_dialog");
        ((AlertDialog) dataDialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Runs the jobs the activation scheduled, then idles before checking the active flag and
        // the current profile.
        RecordingJobScheduler.runJobs();
        idle();
        assertTrue(profileById(1, profile.getId()).isActive());
        assertEquals(profile.getId(), StatusHandlerUtils.getCurrentProfileId(app));

        // A second click on the same switch turns the profile off again.
        profileSwitch(screen, 0).performClick();
        idle();
        RecordingJobScheduler.runJobs();
        idle();
        assertFalse(profileById(1, profile.getId()).isActive());
    }

    /**
     * Idles first so a dialog the screen just showed is attached, then returns the first
     * AssignPersonilizedMessageDialog's dialog, or null.
     */
    private static AlertDialog messageDialog(PersonalizedContactList screen) {
        idle();
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AssignPersonilizedMessageDialog) {
                return (AlertDialog) ((DialogFragment) fragment).getDialog();
            }
        }
        return null;
    }

    /**
     * First personalized entry of list type 2 for the status, or null when there is none.
     */
    private ContactData personalized(int statusId) {
        ArrayList<ContactData> contacts = AppDatabase.getInstance(app).getPersonalizedContacts(statusId, 2);
        return contacts.isEmpty() ? null : contacts.get(0);
    }

    @Test
    public void personalizedTextIsSavedForPickedContactAndEdited() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        ContactHelper.getInstance(app).createContactInGroup("Ann", "Lee", "+15550100001", 0, "me@example.com", "com.google");
        int statusId = findStatus(1, "Driving").getId();
        PersonalizedContactList screen = start(PersonalizedContactList.class,
                new Intent().putExtra("status_id", statusId).putExtra("list_type", 2));

        screen.findViewById(R.id.adds_btn).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // Answers the picker with one contact id as it would return for Ann, which opens the
        // message dialog.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("contactsIds", new String[]{"1"}));
        AlertDialog dialog = messageDialog(screen);
        ((EditText) dialog.findViewById(R.id.assign_message)).setText("Hi Ann, I am driving");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Hi Ann, I am driving", personalized(statusId).getMessage());
        ListView list = screen.findViewById(R.id.contact_list);
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the row opens the same dialog to edit the text.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        dialog = messageDialog(screen);
        ((EditText) dialog.findViewById(R.id.assign_message)).setText("Hi Ann, call me tonight");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The edit is saved off the main thread, so the loop polls every 20 ms for up to 10 s
        // until the new text appears.
        long end = System.currentTimeMillis() + 10000;
        while (!"Hi Ann, call me tonight".equals(personalized(statusId).getMessage()) && System.currentTimeMillis() < end) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("Hi Ann, call me tonight", personalized(statusId).getMessage());
        assertEquals("Ann Lee", personalized(statusId).getName());
    }

    @Test
    public void subscriptionTextsAreSavedAndShownAgain() {
        EditSubscriptionMessage screen = start(EditSubscriptionMessage.class, new Intent());

        ((EditText) screen.findViewById(R.id.opt_in_keywords)).setText("join");
        ((EditText) screen.findViewById(R.id.opt_in_msg)).setText("Reply JOIN for our weekly offers");
        ((EditText) screen.findViewById(R.id.privacy_link)).setText("https://example.com/privacy");
        screen.findViewById(R.id.btn_save).performClick();
        idle();

        // Reads the subscription rows for -1; type 3 holds the opt-in keywords and message, and
        // type 7 keeps the privacy link in its keywords field.
        ArrayList<SubscriptionData> saved = AppDatabase.getInstance(app).getSubscriptionTable().getSubscriptions(-1);
        assertEquals("join", SubscriptionData.findKeywordsByType(saved, 3));
        assertEquals("Reply JOIN for our weekly offers", SubscriptionData.findMessageByType(saved, 3));
        assertEquals("https://example.com/privacy", SubscriptionData.findKeywordsByType(saved, 7));
        assertTrue(screen.isFinishing());
        EditSubscriptionMessage again = start(EditSubscriptionMessage.class, new Intent());
        assertEquals("Reply JOIN for our weekly offers", ((EditText) again.findViewById(R.id.opt_in_msg)).getText().toString());
    }

    @Test
    public void blockListAddsTypedNumber() {
        BlockList screen = start(BlockList.class, new Intent().putExtra("status_id", 1));

        screen.findViewById(R.id.add_btn).performClick();
        // Confirming the add dialog's default choice shows the field for typing a number.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((EditText) screen.findViewById(R.id.block_number)).setText("+1 650 253 0000");
        screen.findViewById(R.id.add_block_number).performClick();
        idle();

        ArrayList<BlockData> blocked = AppDatabase.getInstance(app).getBlockListTable().getBlockList(1);
        assertEquals(1, blocked.size());
        // "+1 650 253 0000" is stored reformatted as "+1 650-253-0000", and the list shows one
        // row.
        assertEquals("+1 650-253-0000", blocked.get(0).getPhone());
        assertEquals(1, ((ListView) screen.findViewById(R.id.block_list)).getAdapter().getCount());
    }

    @Test
    public void blockListAddsNumberPickedFromContacts() {
        BlockList screen = start(BlockList.class, new Intent().putExtra("status_id", 1));

        screen.findViewById(R.id.add_btn).performClick();
        ListView types = latestDialog().getListView();
        // Position 2 in the add dialog is the contacts choice.
        types.performItemClick(types.getAdapter().getView(2, null, types), 2, 2); // Pick from contacts
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContactsPickerActivity.class.getName(), picker.getComponent().getClassName());
        // Returns the number under "contactPhoneNumber", as the contacts picker would.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("contactPhoneNumber", "+16502530000"));
        idle();

        // A picked "+16502530000" is stored in the same form as a typed number.
        assertEquals("+1 650-253-0000", AppDatabase.getInstance(app).getBlockListTable().getBlockList(1).get(0).getPhone());
    }
}
