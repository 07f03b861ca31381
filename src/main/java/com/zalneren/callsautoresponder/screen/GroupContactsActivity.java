/*
 * Shows the contacts that belong to one contacts-provider group, with buttons to add contacts,
 * export the group, and a delete mode. The group comes from intent extras, and its members are
 * loaded through a query handler into a cursor adapter. The list is queried again after adds,
 * imports, exports and deletes. Long add, import and export jobs run in
 * AddContactGroupIntentService; the screen shows a progress dialog and registers ImportListener or
 * ExportListener for progress and results, detaching on pause and reattaching on resume according
 * to the service's operation type. Deletion runs in DeleteContactsTask over selectedIds, which
 * holds contact ids read from the cursor.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

import com.zalneren.callsautoresponder.data.AbstractGroupData;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.screen.dialog.ChooseAddContactTypeDialog;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.ResultCallback2;
import com.zalneren.callsautoresponder.service.TextCallback;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GroupContactsActivity extends ListSelectedActivity {
    private static final String TAG = "GroupContactsActivity";
    /**
     * Row id of the group being shown, from the "groupId" extra, or -1 when the extra is missing.
     * It feeds the membership query and every service and delete call.
     */
    private long groupId = -1;
    private String groupName;
    private String accountName;
    private String accountType;
    private String groupSourceId;
    private ListView contactListView;
    private ListQueryHandler queryHandler;
    private ContactsAdapter contactsAdapter;
    /**
     * Shared ContactHelper instance; DeleteContactsTask calls it from a background thread.
     */
    private ContactHelper contactDao;
    private Button addContactsButton;
    private Button exportContactsButton;
    private View topButtons;
    private View bottomButtons;
    /**
     * Labels shown by the delete chooser, from the delete_contacts_types array. The chosen entry
     * is matched by text against the three labels below to pick a delete type.
     */
    private String[] deleteTypes;
    private String deleteFromOneGroupLabel;
    private String deleteFromAllGroupsLabel;
    private String deleteFromContactListLabel;
    /**
     * File name reported by the export service, stored before the success dialog is built so the
     * message can include it.
     */
    private String exportFileName;

    /**
     * Row indices reported by the import service for bad data, duplicates and errors.
     * ImportListener.onResults sets them, buildImportResultMessage reads them and onDestroy clears
     * them; they stay null until the first import finishes.
     */
    ArrayList<Integer> badDataIndices;
    ArrayList<Integer> duplicateIndices;
    ArrayList<Integer> errorIndices;

    /**
     * Number of rows the last import added; only a positive value adds the success line to the
     * result message.
     */
    int importSuccessCount = 0;


    /**
     * Builds the import summary from up to four localized messages, appended with no separator
     * between them. The success message takes the count, and each non-empty index list is joined
     * with commas into its message's "%s" slot. For example, a count of 3 and bad-data indices [2,
     * 5], with no duplicates or errors, give the ok message with "3" followed by the bad-data
     * message with "2,5". String.replace swaps every "%s" in a message, not only the first.
     */
    private StringBuilder buildImportResultMessage() {
        StringBuilder builder = new StringBuilder();
        // One scratch buffer serves all three lists; it is emptied after each section so one list
        // does not run into the next.
        StringBuilder sb = new StringBuilder();
        if (importSuccessCount > 0) {
            builder.append(getString(R.string.import_file_result_msg_ok).replace("%s", String.valueOf(importSuccessCount)));
        }
        if (badDataIndices != null && badDataIndices.size() > 0) {
            String badDataMsg = getString(R.string.import_file_result_msg_bad_data);

            for (int i = 0; i < badDataIndices.size(); i++) {
                sb.append(badDataIndices.get(i));
                // A comma follows every index except the last.
                if (i < (badDataIndices.size() - 1)) {
                    sb.append(",");
                }
            }
            builder.append(badDataMsg.replace("%s", sb.toString()));
            sb.delete(0, sb.length());
        }
        if (duplicateIndices != null && duplicateIndices.size() > 0) {
            String duplicateMsg = getString(R.string.import_file_result_msg_duplicate);
            for (int i = 0; i < duplicateIndices.size(); i++) {
                sb.append(duplicateIndices.get(i));
                if (i < (duplicateIndices.size() - 1)) {
                    sb.append(",");
                }
            }
            builder.append(duplicateMsg.replace("%s", sb.toString()));
            sb.delete(0, sb.length());
        }

        if (errorIndices != null && errorIndices.size() > 0) {
            String errorStrMsg = getString(R.string.import_file_result_msg_error);

            for (int i = 0; i < errorIndices.size(); i++) {
                sb.append(errorIndices.get(i));
                if (i < (errorIndices.size() - 1)) {
                    sb.append(",");
                }
            }
            builder.append(errorStrMsg.replace("%s", sb.toString()));
            sb.delete(0, sb.length());
        }
        if (Logger.enabled) {
            Logger.debug(TAG, "import result message : " + builder);
        }

        return builder;
    }


    /**
     * Starts the export in the service, then attaches a listener with request type 20, the only
     * type for which ExportListener shows a result dialog. The progress dialog stays open until
     * the listener reports the end of the job.
     */
    private void exportContacts() {
        if (Logger.enabled) {
            Logger.debug(TAG, "exportContacts groupId=" + groupId + " groupName=" + groupName);
        }
        AddContactGroupIntentService.exportGroupContacts(context, groupId, groupName, accountName, accountType);
        AddContactGroupIntentService.addUiProgressListener(new ExportListener(20));
        showProgressDialog(1, R.string.adding_contacts_to_group_process);
    }

    /**
     * For group-membership rows in the Data table, data1 holds the group row id, so this filter
     * selects this group's membership rows among visible groups. Results return through the query
     * handler under token 1, sorted by name regardless of case.
     */
    private void queryGroupContacts() {
        final String where = Phone.DATA1 + "=" + groupId + " AND " + GroupMembership.MIMETYPE + "='" +
                GroupMembership.CONTENT_ITEM_TYPE + "' AND " + ContactsContract.Data.IN_VISIBLE_GROUP + "=1";

        // Column order matters: the adapter reads display_name at index 1 and contact_id at index
        // 2.
        final String[] projectionGroupContacts = new String[]{"_id", "display_name", "contact_id"};
        queryHandler.startQuery(1, null, Data.CONTENT_URI, projectionGroupContacts, where, null, "Upper(display_name) COLLATE LOCALIZED ASC");
    }

    private void showAddContactTypeDialog() {
        new ChooseAddContactTypeDialog(accountName, accountType, groupId).show(getSupportFragmentManager(), "chooseaddcontacttypedialog");
    }

    /**
     * Lists the delete types; picking one opens a progress dialog and starts DeleteContactsTask
     * with type 1, 2 or 3. Labels are compared by text, so the array entries must equal the three
     * label strings loaded in initContent.
     */
    private void showDeleteTypeDialog() {
        if (Logger.enabled) {
            Logger.debug(TAG, "showChooseDeleteTypeDialog");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(deleteTypes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The progress dialog opens before the task starts and is closed when the task
                // finishes. onFinishDeleting runs only when the delete reports success.
                showProgressDialog(0, -1);
                String deleteType = deleteTypes[which];
                if (deleteType.equals(deleteFromOneGroupLabel)) {
                    new DeleteContactsTask((GroupContactsActivity) activity).execute(1);
                } else if (deleteType.equals(deleteFromAllGroupsLabel)) {
                    new DeleteContactsTask((GroupContactsActivity) activity).execute(2);
                } else if (deleteType.equals(deleteFromContactListLabel)) {
                    new DeleteContactsTask((GroupContactsActivity) activity).execute(3);
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens a dialog with the summary from buildImportResultMessage; its close button only cancels
     * the dialog.
     */
    private void showImportResultDialog() {
        StringBuilder builder = buildImportResultMessage();
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.import_file_result_title);
        dialog.setMessage(builder.toString());
        dialog.setPositiveButton(R.string.btn_close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.cancel();
                }
            }
        });
        dialog.create().show();
    }

    /**
     * Posts its work to the UI thread, since the delete task may call it from elsewhere. The
     * selection is cleared before delete mode ends, and onDeleteModeChanged then reloads the list
     * so removed contacts disappear.
     */
    protected void onFinishDeleting() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Logger.enabled) {
                    Logger.debug(TAG, "onFinishDeleting");
                }
                selectedIds.clear();
                setDeleteMode(false);
                onDeleteModeChanged();
                dismissProgressDialog();
            }
        });
    }

    /**
     * Membership changes end here, so the list is reloaded from the provider instead of being
     * edited in place.
     */
    @Override
    protected void onDeleteModeChanged() {
        queryGroupContacts();
    }

    /**
     * Gives the parent the contact ids that ContactHelper finds for this group, not the ids the
     * user checked.
     */
    @Override
    protected ArrayList<Long> getSelectedIds() {
        return contactDao.getContactIdsOfGroup(groupId);
    }

    /**
     * Reads the group from the intent extras, wires the two top buttons and loads the delete
     * labels. It then sets up the query handler, adapter and ContactHelper. super.initContent runs
     * only after the views and adapter exist, and the first query is issued last.
     */
    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        // The listeners and the delete task check this field before touching the screen; onDestroy
        // sets it back to null.
        this.activity = this;
        setContentView(R.layout.contact_list);
        final Intent intent = getIntent();
        this.groupId = intent.getLongExtra("groupId", -1);
        this.groupName = intent.getStringExtra("groupName");
        this.accountName = intent.getStringExtra("accountName");
        this.accountType = intent.getStringExtra("accountType");

        initToolBarWithTitle(groupName, R.drawable.ic_home_white, true);

        if (Logger.enabled) {
            Logger.debug(TAG, "initialization groupId=" + groupId + " groupName=" + groupName + " groupSourceId=" + groupSourceId);
        }
        // mBottomButtons and bottomButtons refer to the same view; the bottom bar stays hidden
        // until delete mode is switched on.
        final View mBottomButtons = findViewById(R.id.bottom_buttons);
        addContactsButton = (Button) findViewById(R.id.adds_btn);
        // The button with id add_group is reused here as the export button.
        exportContactsButton = (Button) findViewById(R.id.add_group);
        topButtons = findViewById(R.id.top_buttons);
        bottomButtons = findViewById(R.id.bottom_buttons);
        mBottomButtons.setVisibility(View.GONE);
        addContactsButton.setText(R.string.btn_add_contacts);
        exportContactsButton.setText(R.string.btn_export_contacts);

        addContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddContactTypeDialog();
            }
        });

        exportContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportContacts();
            }
        });
        deleteTypes = getResources().getStringArray(R.array.delete_contacts_types);
        deleteFromOneGroupLabel = getResources().getString(R.string.delete_type_from_one_group);
        deleteFromAllGroupsLabel = getResources().getString(R.string.delete_types_from_all_groups);
        deleteFromContactListLabel = getResources().getString(R.string.delete_types_from_contact_list);

        queryHandler = new ListQueryHandler(context, this);
        contactListView = (ListView) findViewById(R.id.contact_list);
        contactsAdapter = new ContactsAdapter(context);
        contactListView.setAdapter(contactsAdapter);
        contactDao = ContactHelper.getInstance(context);

        contactListView.setOnItemClickListener(new ContactItemClickListener());
        contactListView.setItemsCanFocus(false);

        super.initContent(savedInstanceState);
        queryGroupContacts();
        return true;
    }

    /**
     * Only logs the selected id; selecting an item has no other effect on this screen.
     */
    @Override
    protected void onItemSelected(AbstractGroupData item) {
        if (Logger.enabled) {
            Logger.debug(TAG, "onListItemClick selectedItemId=" + selectedId);
        }
    }

    /**
     * Receives import results from the service and copies them into the activity's fields before
     * the UI-thread runnable reads them through buildImportResultMessage. Once the activity is
     * gone or finishing, results are ignored.
     */
    protected class ImportListener implements ResultCallback2 {

        @Override
        public void onResults(final int successResult, final ArrayList<Integer> badDataIndices,
                              final ArrayList<Integer> duplicateIndices, final ArrayList<Integer> errorIndices) {
            if (Logger.enabled) {
                Logger.debug("CustomProcessListener", "onFinish");
            }
            final Activity activity = GroupContactsActivity.this.activity;
            if (activity != null && !activity.isFinishing()) {
                importSuccessCount = successResult;
                GroupContactsActivity.this.badDataIndices = badDataIndices;
                GroupContactsActivity.this.duplicateIndices = duplicateIndices;
                GroupContactsActivity.this.errorIndices = errorIndices;
                GroupContactsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The progress dialog closes before the summary opens, and the list is
                        // queried again so imported contacts appear.
                        dismissProgressDialog();
                        showImportResultDialog();
                        onDeleteModeChanged();
                    }
                });
            }
        }

        @Override
        public void onFailure(int errorType) {
            if (Logger.enabled) {
                Logger.debug("CustomProcessListener", "onError errorCode=" + errorType);
            }
            final Activity activity = GroupContactsActivity.this.activity;
            if (activity != null && !activity.isFinishing()) {
                // Only error type 1 shows a dialog. Any other error type is only logged, and the
                // progress dialog is left as it is.
                if (errorType == 1) {
                    GroupContactsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgressDialog();
                            showInfoDialog(25, R.string.error, R.string.err_file_import_exception);
                        }
                    });
                }
            }
        }
    }

    /**
     * Receives progress and the final result for exporting and for adding picked contacts. The
     * request type given at creation decides the outcome: 20 shows a result dialog, while 10 only
     * closes the progress dialog and reloads the list.
     */
    protected class ExportListener implements TextCallback {
        private int requestType;

        ExportListener(int requestType) {
            this.requestType = requestType;
        }

        @Override
        public void onText(final int result, final String fileName) {
            if (Logger.enabled) {
                Logger.debug("CustomProgressListener", "onFinish");
            }
            final Activity activity = GroupContactsActivity.this.activity;
            if (activity != null && !activity.isFinishing()) {
                dismissProgressDialog();
                onDeleteModeChanged();
                if (requestType == 20) {
                    GroupContactsActivity.this.exportFileName = fileName;
                    GroupContactsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Result 1 shows the success dialog with the file name in place of
                            // "%s", result 2 shows the error dialog, and any other value shows
                            // nothing.
                            if (result == 1) {
                                final String message = GroupContactsActivity.this.
                                        context.getResources().getString(R.string.export_contacts_sucessfully).
                                        replace("%s", GroupContactsActivity.this.exportFileName);
                                AlertDialogFragment alertDialog = AlertDialogFragment.factory.
                                        create(30, R.string.info_title,
                                                message, R.string.btn_close);
                                // The success dialog, id 30, reports back to this activity as its
                                // listener.
                                alertDialog.setListener(GroupContactsActivity.this);
                                alertDialog.show(getSupportFragmentManager(), "alertdialog");
                            } else if (result == 2) {
                                GroupContactsActivity.this.showInfoDialog(31, R.string.error, R.string.export_contacts_error);
                            }
                        }
                    });
                }
            }
        }

        /**
         * Passes the percentage to the progress dialog when one is open. After onPause the dialog
         * is null, so updates are dropped.
         */
        @Override
        public void onResult(final int persent) {
            if (Logger.enabled) {
                Logger.debug("CustomProgressListener", "onProgress persent=" + persent);
            }
            final Activity activity = GroupContactsActivity.this.activity;
            if (activity != null && !activity.isFinishing()) {
                if (GroupContactsActivity.this.progressDialog != null) {
                    GroupContactsActivity.this.progressDialog.setProgress(persent);
                }
            }
        }
    }

    /**
     * Swaps in the cursor the parent holds once the query completes; changeCursor also closes the
     * previous cursor.
     */
    @Override
    protected void onCursorLoaded() {
        contactsAdapter.changeCursor(cursor);
    }

    /**
     * Request 1 only logs. Request 2 hands the picked contact ids to the service and returns
     * before the requery; ExportListener reloads the list when the service reports back. Request 3
     * imports the chosen file only if it looks like a CSV. All other paths, including a canceled
     * result, end in a requery.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.enabled) {
            Logger.debug(TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        }
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 1) {
                if (Logger.enabled) {
                    Logger.debug(TAG, "Contact added sucessfully");
                }
            } else if (requestCode == 2) {
                String[] selectedItems = data.getStringArrayExtra("contactsIds");
                AddContactGroupIntentService.loadContactsToGroup(context, groupId, groupName, accountName, accountType, selectedItems);
                AddContactGroupIntentService.addUiProgressListener(new ExportListener(10));
                showProgressDialogFragment(1, R.string.adding_contacts_to_group_process);
                return;
            } else if (requestCode == 3) {
                Uri fileUri = data.getData();
                if (Logger.enabled) {
                    Logger.debug(TAG, "REQUEST_CODE_IMPORT_CONTACT fileUri=" + fileUri.toString());
                }
                final String fileName = ProfileTimeUtils.getFileNameFromUri(context, fileUri);
                // The helper returns the extension, or the display name for a document URI. Anything
                // else than a CSV gets the wrong-file-type dialog.
                if ("csv".equals(fileName) || (fileName != null && fileName.endsWith(".csv"))) {
                    if (Logger.enabled) {
                        Logger.debug(TAG, "fileUri=" + fileUri);
                    }
                    AddContactGroupIntentService.importContactsToGroup(context, accountName, accountType, groupId, groupName, fileUri);
                    AddContactGroupIntentService.addUiProcessListener(new ImportListener());
                    showProgressDialogFragment(0, R.string.adding_contacts_to_group_process);
                } else {
                    showInfoDialog(26, R.string.error, R.string.err_wrong_file_type);
                }
            }
        }
        onDeleteModeChanged();
    }

    /**
     * Clearing activity makes pending listeners and the delete task skip their UI work; the import
     * result lists are dropped along with it.
     */
    @Override
    protected void onDestroy() {
        this.activity = null;
        badDataIndices = null;
        duplicateIndices = null;
        errorIndices = null;
        super.onDestroy();
    }

    /**
     * An open progress dialog means a service job is attached. Here the listener is detached and
     * the dialog closed; onResume reattaches both according to the service's operation type.
     */
    @Override
    protected void onPause() {
        if (Logger.enabled) {
            Logger.debug(TAG, "onPause");
        }
        if (progressDialog != null) {
            AddContactGroupIntentService.removeUiProgressListener();
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onPause();
    }

    /**
     * Reattaches to a running service job. Type 4 gets an ExportListener with request type 10, as
     * used after adding picked contacts. Type 6 gets request type 20, as used by exportContacts.
     * Type 5 gets an ImportListener. Type 1 only clears the service notification, and any other
     * type does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int processType = AddContactGroupIntentService.getOperationType();
        if (Logger.enabled) {
            Logger.debug(TAG, "onResume processType=" + processType);
        }
        if (processType == 1) {
            AddContactGroupIntentService.cancelNotification(context);
            if (Logger.enabled) {
                Logger.debug(TAG, "No background process. Remove notification.");
            }

        } else if (processType == 4) {
            AddContactGroupIntentService.addUiProgressListener(new ExportListener(10));
            showProgressDialog(1, R.string.adding_contacts_to_group_process);
        } else if (processType == 6) {
            AddContactGroupIntentService.addUiProgressListener(new ExportListener(20));
            showProgressDialog(1, R.string.adding_contacts_to_group_process);
        } else if (processType == 5) {
            AddContactGroupIntentService.addUiProcessListener(new ImportListener());
            showProgressDialog(0, R.string.please_wait_title);
        }
    }

    /**
     * Delete mode swaps the top button bar for the bottom one, and leaving it swaps them back.
     */
    @Override
    protected void onDeleteModeToggled(boolean isDeleteMode) {
        super.onDeleteModeToggled(isDeleteMode);
        if (isDeleteMode) {
            topButtons.setVisibility(View.GONE);
            bottomButtons.setVisibility(View.VISIBLE);
        } else {
            topButtons.setVisibility(View.VISIBLE);
            bottomButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the delete-type chooser and returns false; the deletion itself is done by the
     * DeleteContactsTask that the chooser starts.
     */
    @Override
    protected boolean canDeleteSelected() {
        showDeleteTypeDialog();
        return false;
    }

    /**
     * Adds or removes the contact id at this list position. A negative id means getItemId could
     * not read the cursor, so the click is ignored.
     */
    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (Logger.enabled) {
            Logger.debug(TAG, "checkDeleteItem position=" + position + " isChecked=" + isChecked);
        }
        long itemId = contactsAdapter.getItemId(position);
        if (itemId < 0) {
            if (Logger.enabled) {
                Logger.debug(TAG, "checkDeleteItem null item");
            }
            return;
        }
        if (Logger.enabled) {
            Logger.debug(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position + " itemId=" + itemId);
        }
        if (isChecked) {
            // The contains check keeps each contact id in the list only once, even if the same row
            // is checked twice.
            if (!selectedIds.contains(itemId)) {
                selectedIds.add(itemId);
            }
        } else {
            selectedIds.remove(itemId);
        }
    }

    /**
     * Starts with no cursor and no auto-requery; rows arrive only when onCursorLoaded calls
     * changeCursor.
     */
    private class ContactsAdapter extends CursorAdapter {
        LayoutInflater inflater;

        ContactsAdapter(Context context) {
            super(context, null, false);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final int position = cursor.getPosition();
            final ContactViewHolder holder = (ContactViewHolder) view.getTag();

            final String name = cursor.getString(1);
            holder.nameView.setText(name);
            // The checked state is set only when updateCheckBox reports the checkbox is in use. It
            // is keyed by contact id, matching how onItemChecked stores selections.
            if (updateCheckBox(position, holder)) {
                long contactId = cursor.getLong(2);
                boolean isChecked = selectedIds.contains(contactId);
                holder.checkBox.setChecked(isChecked);
            }

        }

        /**
         * Returns the contact_id column rather than the Data row _id, so selections and the view
         * intent both work with contact ids. Any failure reading the cursor is logged and gives
         * -1; this includes having no cursor yet or a position past the end.
         */
        @Override
        public long getItemId(int position) {
            try {
                Cursor c = getCursor();
                c.moveToPosition(position);
                return c.getLong(2);
            } catch (Exception e) {
                if (Logger.enabled) {
                    Logger.warn(TAG, e.getMessage());
                }
            }
            return -1;
        }

        /**
         * Each row view carries a holder with its name view, checkbox and divider, so bindView
         * reaches them without new lookups.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = inflater.inflate(R.layout.simple_deleted_list_item, parent, false);
            final ContactViewHolder holder = new ContactViewHolder();
            holder.nameView = (TextView) view.findViewById(R.id.text);
            holder.checkBox = (CheckBox) view.findViewById(R.id.delete_id);
            holder.divider = view.findViewById(R.id.checkbox_delim);
            view.setTag(holder);
            return view;
        }
    }

    protected class ContactViewHolder extends CheckBoxHolder {
        TextView nameView;
    }

    /**
     * Opens the contact in whichever app handles ACTION_VIEW for a contact URI built from the
     * contact id. For id 42, that is the Contacts content URI with "/42" appended. If no app
     * handles it, the error is only logged.
     */
    protected class ContactItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
            if (Logger.enabled) {
                Logger.debug(TAG, "onItemClick position=" + position);
            }
            long itemId = contactsAdapter.getItemId(position);
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(itemId)));
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                if (Logger.enabled) {
                    Logger.error(TAG, "onItemClick ActivityNotFoundException=" + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Deletes the selected contacts off the UI thread. The activity is held through a
     * WeakReference so it can be collected if it goes away while the task runs. Every access
     * checks that the activity is still present and not finishing.
     */
    class DeleteContactsTask extends AsyncTask<Integer, Void, Boolean> {
        private final WeakReference<GroupContactsActivity> activityRef;

        public DeleteContactsTask(GroupContactsActivity activity) {
            this.activityRef = new WeakReference<GroupContactsActivity>(activity);
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            if (Logger.enabled) {
                Logger.debug("DeleteContactsAsyncTask", "doInBackground");
            }
            final GroupContactsActivity activity = activityRef.get();
            boolean result = false;
            if (activity != null && !activity.isFinishing()) {
                // Exactly one parameter is required; any other count, or an unknown type, leaves
                // the result false.
                if (params != null && params.length == 1) {
                    int deleteRequestType = params[0];
                    // 1: from this group only, 2: from all groups, 3: from the contact list
                    switch (deleteRequestType) {
                        case 1:
                            result = activity.contactDao.deleteContactFromGroup(activity.groupId, activity.selectedIds);
                            break;
                        case 2:
                            result = activity.contactDao.deleteContactsFromAllGroups(activity.selectedIds);
                            break;
                        case 3:
                            result = activity.contactDao.deleteContacts(activity.selectedIds);
                            break;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (Logger.enabled) {
                Logger.debug("DeleteContactsAsyncTask", "onPostExecute result=" + result);
            }
            if (!isCancelled()) {
                // On a false result onFinishDeleting is not called; only the progress dialog is
                // closed and the selection is kept.
                if (result) {
                    GroupContactsActivity activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {
                        activity.onFinishDeleting();
                    }
                } else {
                    GroupContactsActivity activity = activityRef.get();
                    if (activity != null && !activity.isFinishing()) {
                        activity.dismissProgressDialog();
                    }
                }
            }
        }
    }
}
