/*
 * Runs contact and group operations in the background as JobIntentService work under a single job
 * id. Static helper methods pack the arguments into an Intent whose action names the operation,
 * then enqueue it. onHandleWork reads the extras, records an operation code in the static
 * operationType, delegates to ContactHelper or the database status handler, and resets the code to
 * 1. Progress from those helpers comes back through LoadProgressListener, which rescales it and
 * forwards it to the static UI progress listener. File import results pass through
 * ProcessListenerForwarder to the static process listener and are also shown in the notification
 * with id 111. The UI registers and removes these static listeners, and onDestroy clears both.
 */
package com.zalneren.callsautoresponder.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.callreceiver.NotificationHandler;

import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.screen.GroupContactsActivity;

import java.util.ArrayList;

public class AddContactGroupIntentService extends JobIntentService {
    // code of the running operation, 1 when idle
    private static int operationType = 1;
    /**
     * This is static so the UI can attach and detach it independently of the service instance;
     * removeUiProgressListener and onDestroy set it to null.
     */
    private static TextCallback uiProgressListener;
   /**
    * Receives file import results through ProcessListenerForwarder; it is set by
    * addUiProcessListener and cleared in onDestroy.
    */
   private static ResultCallback2 uiProcessListener;
    /**
     * Set in onCreate and used only by the load_contacts and assign_message_to_group branches; the
     * other branches fetch ContactHelper again with getInstance.
     */
    private ContactHelper contactDao;

    private Context context;
    private AppDatabase database;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Enqueues work in which the status handler assigns the given message for the group's
     * contacts; the contact list is fetched when the work is handled, not here.
     */
    public static void assignMessageToGroup(Context context, long groupId, int statusId, int statusListType, String personilizedMessage) {
        Intent intent = new Intent();
        intent.setAction("assign_message_to_group");
        intent.putExtra("group_id", groupId);
        intent.putExtra("status_id", statusId);
        intent.putExtra("list_type", statusListType);
        intent.putExtra("personilized_message", personilizedMessage);
        enqueue(context, intent);
    }

    /**
     * Passes straight through to assignMessageToGroup with the same arguments.
     */
    public static void startAssignMessage(Context context, long groupId, int statusId, int statusListType, String message) {
        assignMessageToGroup(context, groupId, statusId, statusListType, message);
    }

    /**
     * Same as addUiProgressListener: only one listener is held, so a later call replaces the
     * earlier one.
     */
    public static void setListener(TextCallback listener) {
        addUiProgressListener(listener);
    }

    private static void enqueue(Context ctx, Intent intent) {
        // All operations share this one job id and are handled one at a time by this service.
        final int JOB_ID = 1003;
        JobIntentService.enqueueWork(ctx, AddContactGroupIntentService.class, JOB_ID, intent);
    }

    /**
     * Enqueues an export of the group's contacts; the account extras are put on the intent, but
     * the export branch passes on only the group id and name.
     */
    public static void exportGroupContacts(Context context, long groupId, String groupName, String accountName, String accountType) {
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","AddContactGroupIntentService.exportGroupContacts group_id="+groupId);
        }
        Intent intent = new Intent();
        intent.setAction("export_group_contacts");
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_type", accountType);

        enqueue(context, intent);
    }

    /**
     * Forwards an already rescaled overall percent to the UI progress listener, if one is
     * attached.
     */
    private void notifyProgress(int progress) {
        if (uiProgressListener != null) {
            uiProgressListener.onResult(progress);
        }
    }

    /**
     * Lets the UI see which operation is running: 2 load, 3 add to status list, 4 add to group, 5
     * import, 6 export, 7 assign message, and 1 when idle.
     */
    public static int getOperationType(){
        return operationType;
    }

    /**
     * fileUri must be non-null, because its toString is called for the extra and, when logging is
     * enabled, for the log line.
     */
    public static void importContactsToGroup(Context context, String accountName, String accountType, long groupId, String groupName, Uri fileUri) {
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","AdsConfigurationUpdateService.importContactsToGroup group_id="+groupId + " fileUri="+fileUri.toString());
        }
        Intent intent = new Intent();
        intent.setAction("import_contacts_to_group");
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_type", accountType);
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("file_uri", fileUri.toString());
        enqueue(context, intent);
    }

    public static void insertContactsToStatusList(Context context, int statusId, int statusListType, String[] contactLookups){
        // A null or empty array returns without enqueueing anything, so no work runs and no
        // listener is called.
        if (contactLookups == null || contactLookups.length == 0) {
            if (Logger.enabled){
                Logger.debug("AddContactGroupIntentService","AdsConfigurationUpdateService.insertContactsToStatusList for EMPTY contacts list. Return.");
            }
            return;
        }
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","AdsConfigurationUpdateService.insertContactsToStatusList status_id="+statusId+" list_type="+statusListType+" contactsIds length="+contactLookups.length);
        }
        Intent intent = new Intent();
        intent.setAction("add_contacts_to_status_list");
        intent.putExtra("status_id", statusId);
        intent.putExtra("list_type", statusListType);
        intent.putExtra("contacts_lookups", contactLookups);
        enqueue(context, intent);
    }

    /**
     * No account_type extra is added, so the handler reads null for it; the load_contacts branch
     * does not use it.
     */
    public static void loadContacts(Context context, long groupId, String groupName,String accountName, int statusId, int statusListType){
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","AdsConfigurationUpdateService.loadAdsConfiguration status_id="+statusId+" list_type="+statusListType);
        }
        Intent intent = new Intent();
        intent.setAction("load_contacts");
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("status_id", statusId);
        intent.putExtra("list_type", statusListType);
        intent.putExtra("account_name", accountName);
        enqueue(context, intent);
    }

    public static void loadContactsToGroup( Context context, long groupId, String groupName, String accountName, String accountType, String[] contactsIds){
        if (contactsIds == null || contactsIds.length == 0) {
            if (Logger.enabled){
                Logger.debug("AddContactGroupIntentService","AdsConfigurationUpdateService.loadContactsToGroup for EMPTY contacts list. Return.");
            }
            return;
        }
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","AdsConfigurationUpdateService.loadContactsToGroup group_id="+groupId+" contactsIds length="+contactsIds.length);
        }
        Intent intent = new Intent();
        intent.setAction("add_contacts_to_group");
        intent.putExtra("group_id", groupId);
        intent.putExtra("group_name", groupName);
        intent.putExtra("account_name", accountName);
        intent.putExtra("account_type", accountType);
        intent.putExtra("raw_contact_ids", contactsIds);
        enqueue(context, intent);
    }

    /**
     * Cancels notification 111, the id used by both showGroupNotification and
     * showNotificationText.
     */
    public static final void cancelNotification(Context context) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(111);
    }

    public static void removeUiProgressListener(){
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","removeUiProgressListener");
        }
        uiProgressListener = null;
    }

    public static void addUiProgressListener(TextCallback onProgress){
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","addUiProgressListener listener="+onProgress);
        }
        uiProgressListener = onProgress;
    }

    /**
     * Replaces the text and removes the progress bar (max 0, not indeterminate) on the same id
     * 111, so the import notification is updated in place rather than duplicated.
     */
    private void showNotificationText(String text){
        notificationBuilder.setContentText( text);

        notificationBuilder.setProgress(0, 0, false);

        notificationManager.notify(111, notificationBuilder.build());
    }

    public static void addUiProcessListener(ResultCallback2 onResult){
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","addUiProcessListener listener="+onResult);
        }
        uiProcessListener = onResult;
    }
    /**
     * Posts or updates notification 111. Tapping it opens GroupContactsActivity for this group in
     * a fresh task, and auto-cancel removes the notification on that tap.
     */
    private void showGroupNotification(String title, String message, boolean finished, long groupId, String groupName, String accountName, String accountType) {
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText( message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        Intent intent = new Intent(this, GroupContactsActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        intent.putExtra("accountName", accountName);
        intent.putExtra("accountType", accountType);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder.setContentIntent(pending);
        // A finished notification gets a bar with max 100 at position 0; an unfinished one gets an
        // indeterminate bar.
        if (finished) {
            notificationBuilder.setProgress(100, finished ? 0 : 100, false);
        } else {
            notificationBuilder.setProgress(0, 0, true);
        }

        notificationBuilder.setAutoCancel(true);

        notificationManager.notify(111, notificationBuilder.build());
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent does nothing and leaves operationType unchanged.
        if(intent == null){
            return;
        }
        String action = intent.getAction();
        // Extras shared by several actions are read once up front; a missing group id reads as 0
        // and missing strings read as null.
        long groupId = intent.getLongExtra("group_id", 0);
        String groupName = intent.getStringExtra("group_name");
        String accountName = intent.getStringExtra("account_name");
        String accountType = intent.getStringExtra("account_type");
        if (Logger.enabled){
            Logger.debug("AddContactGroupIntentService","onHandleIntent action : "+action);
        }
        if ("load_contacts".equals(action)) {
            operationType = 2;
            int statusId = intent.getIntExtra("status_id", 0);
            int statusListType = intent.getIntExtra("list_type", 0);

            // Group contacts are fetched while reporting 0–30%, and the status handler then
            // reports 40–100%, so the overall progress jumps from 30 to 40.
            ArrayList contacts = contactDao.getContactsOfGroup(groupId, new LoadProgressListener(0,30));
            database.getStatusHandler().loadContacts(context, statusId, statusListType, contacts, new LoadProgressListener(40,100));
            if (uiProgressListener != null) {
                // After the handler returns, the UI listener receives onText(1, null); the
                // assign_message_to_group branch sends no such call.
                uiProgressListener.onText(1, null);
            }
        } else if ("assign_message_to_group".equals(action)) {
            operationType = 7;
            int statusId = intent.getIntExtra("status_id", 0);
            int statusListType = intent.getIntExtra("list_type", 0);
            String personilizedMessage = intent.getStringExtra("personilized_message");

            ArrayList contacts = contactDao.getContactsOfGroup(groupId, new LoadProgressListener(0,30));
            database.getStatusHandler().assignMessage(context, statusId, statusListType, contacts, personilizedMessage, new LoadProgressListener(40,100));
        } else if ("add_contacts_to_status_list".equals(action)) {
            operationType = 3;
            int statusId = intent.getIntExtra("status_id", 0);
            int statusListType = intent.getIntExtra("list_type", 0);
            String[] contactLookups = intent.getStringArrayExtra("contacts_lookups");
            database.getStatusHandler().insertContacts(statusId, statusListType, contactLookups, new LoadProgressListener(40,100));
            if (uiProgressListener != null) {
                uiProgressListener.onText(1, null);
            }
        } else if ("add_contacts_to_group".equals(action)) {
            operationType = 4;
            String[] contactsIds = intent.getStringArrayExtra("raw_contact_ids");
            ContactHelper handler = ContactHelper.getInstance(context);
            handler.addContactsToGroup(groupId, contactsIds, new LoadProgressListener(10,100));
            if (uiProgressListener != null) {
                uiProgressListener.onText(1, null);
            }
        } else if ("import_contacts_to_group".equals(action)) {
            operationType = 5;
            String fileUri = intent.getStringExtra("file_uri");
            // The notification starts with an indeterminate bar before the import. Its text
            // switches to the completion string after importContactsFromFile returns. Import
            // results reach the UI through ProcessListenerForwarder rather than
            // LoadProgressListener.
            showGroupNotification(context.getResources().getString(R.string.import_csv_title), context.getResources().getString(R.string.import_csv_message), false, groupId, groupName, accountName, accountType);
            ContactHelper handler = ContactHelper.getInstance(context);
            handler.importContactsFromFile(accountName, accountType, groupId, fileUri, new ProcessListenerForwarder());
            showNotificationText(context.getResources().getString(R.string.import_complete));

        } else if ("export_group_contacts".equals(action)) {
            operationType = 6;
            ContactHelper handler = ContactHelper.getInstance(context);
            handler.exportGroupContacts2(groupId, groupName, new LoadProgressListener(10,100));
        }
        // Reached after every action, including unrecognised ones, so the code returns to 1 when
        // each work item completes normally.
        operationType = 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept in a field for the work handler and the listeners, which
        // run after onCreate.
        context = getApplicationContext();
        database = AppDatabase.getInstance(context);
        contactDao = ContactHelper.getInstance(context);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // the handler creates the app's channels; the import notice goes on the low-level one
        NotificationHandler.getInstance(context);
        notificationBuilder = new NotificationCompat.Builder(context, "low_level_channel");
    }

    @Override
    public void onDestroy() {
        // Both static listeners are dropped when the service is destroyed, so the UI must register
        // again to get updates from later work.
        uiProgressListener = null;
        uiProcessListener = null;
        super.onDestroy();
    }

    /**
     * Maps a helper's own 0–100 progress into the [start, end] slice of the whole operation and
     * relays text results unchanged.
     */
    public class LoadProgressListener implements TextCallback {


        int start = 0;
        int end = 100;
        int processPercent = 100;

        LoadProgressListener(int start, int end){

            this.start = start;
            this.end = end;
            // Width of the slice; start 40 and end 100 give 60.
            processPercent = this.end - this.start;
            Logger.debug("AddContactGroupIntentService","LoadProgressListener mStart="+this.start+" mEnd="+this.end+" processPercent="+processPercent);
        }

        @Override
        public void onText(int errorCode, String msg) {
            Logger.debug("AddContactGroupIntentService","ProgressListener onFinish errorCode="+errorCode+" msg="+msg+" uiProgressListener="+uiProgressListener);
            if (uiProgressListener != null) {
                // Errors and messages are not rescaled; they go straight to the UI listener if one
                // is attached.
                uiProgressListener.onText(errorCode, msg);
            }
        }

        @Override
        public void onResult(int percent) {

            // maps the step's percent into its [start, end] part of the whole process
            int progressInt = processPercent * percent/100;
            // With slice 40–100 and a step at 50%, 60*50/100 gives 30, so the overall value is 70.
            // Integer division truncates, so 30*33/100 gives 9.
            int fullProcessPercent = start + progressInt;

            Logger.debug("AddContactGroupIntentService","ProgressListener onProgress persent="+percent+" fullProcessPersent="+fullProcessPercent);

            notifyProgress(fullProcessPercent);
        }
    }

    /**
     * Passes import results and failures to the static process listener when one is attached;
     * otherwise they are dropped.
     */
    public class ProcessListenerForwarder implements ResultCallback2 {

        @Override
        public void onResults(int code, ArrayList<Integer> emails, ArrayList<Integer> phones, ArrayList<Integer> errors) {
            if (uiProcessListener != null) {
                uiProcessListener.onResults(code, emails, phones, errors);
            }
        }

        @Override
        public void onFailure(int code) {
            if (uiProcessListener != null) {
                uiProcessListener.onFailure(code);
            }
        }
    }
}
