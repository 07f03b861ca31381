/*
 * Lists the contacts that carry a personalized message for one status id and list type, both read
 * from the launching intent. It lets the user add contacts or a group and assign them a message.
 * Picked contacts come back from ContactsPickerActivity and picked groups from GroupChooser as
 * activity results, and each result opens AssignPersonilizedMessageDialog. The public
 * setContactsMessage, setGroupMessage and assignGroupToContact methods write a message off the
 * main thread and reload the list when they finish. Checking and deleting rows follow the
 * ListSelectedActivity base, with selectedIds kept by onItemChecked. Every change ends in
 * loadList, which reads the list again from the database.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.AbstractGroupData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.dialog.AssignPersonilizedMessageDialog;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.TextCallback;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * List of personalized contacts.
 *
 */
public class PersonalizedContactList extends ListSelectedActivity {

    /**
     * statusId and listType both default to 0 and are passed to every contact query, the message
     * writes and GroupChooser.
     */
    private int statusId;

    private Button addContactsButton;
    private Button cancelButton7;
    private Button addGroupButton;

    private ListView contactListView;

    /**
     * This is set first in initContent, before any step that queries the list.
     */
    private AppDatabase contactsDatabase;

    private int listType;

    /**
     * Callers pass null when they only want to reload after a change; only initContent passes the
     * saved state.
     */
    private void loadList(Bundle savedInstanceState) {
        Logger.info("PersonalizedContactList", "initList");
        restoreItems(savedInstanceState, contactsDatabase.getPersonalizedContacts(statusId, listType));
    }

    private void initButtons() {
        addContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without contact permission, the request uses code 4311, and
                // onRequestPermissionsResult opens the picker once permission is granted.
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS}, 4311);
                } else {
                    pickFromContacts();
                }
            }
        });
        addGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFromGroups();
            }
        });
        cancelButton7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void pickFromContacts() {
        if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "pickFromContacts");
        startActivityForResult(new Intent(context, ContactsPickerActivity.class), 431);
    }

    private void pickFromGroups() {
        if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "pickFromGroups");
        Intent intent = new Intent(context, GroupChooser.class);
        intent.putExtra("status_id", statusId);
        intent.putExtra("list_type", listType);
        // Request code 432 is matched in onActivityResult. The status and list type are forwarded
        // so that GroupChooser works on the same list.
        startActivityForResult(intent, 432);
    }

    /**
     * Deletes the checked rows by id, clears the single selection to -1, reloads the list, then
     * refreshes the status for the current profile with statusId.
     */
    private void deleteSelectedContacts() {
        contactsDatabase.getContactsTable().deleteByIds(selectedIds);
        selectedId = -1L;
        loadList(null);
        StatusHandlerUtils.updateStatusForCurrentProfile(false, context, statusId);
    }

    protected int getTitleResId() {
        return R.string.personalized_list;
    }

    @Override
    protected void onDeleteModeChanged() {
        loadList(null);
    }

    /**
     * Returns every contact id for this status and list type from the database, not only the rows
     * that are checked.
     */
    @Override
    protected ArrayList<Long> getSelectedIds() {
        if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "getSelectedAllIds ");
        return contactsDatabase.getContactsTable().getAllIds(statusId, listType);
    }

    /**
     * The intent extras and the database are read before the layout is built. The base initContent
     * runs last, once the adapter, the list and the buttons exist.
     */
    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        contactsDatabase = AppDatabase.getInstance(context);
        Intent intent = getIntent();
        statusId = intent.getIntExtra("status_id", 0);
        listType = intent.getIntExtra("list_type", 0);
        setContentView(R.layout.contact_list);
        initToolBarDefault(getTitleResId(), R.drawable.ic_home_white, true);
        contactListView = findViewById(R.id.contact_list);
        addContactsButton = findViewById(R.id.adds_btn);
        addGroupButton = findViewById(R.id.add_group);
        cancelButton7 = findViewById(R.id.cancel_Button);
        contactListView.requestFocus();

        adapter = new ItemAdapter(this, R.layout.simple_deleted_list_item);
        contactListView.setAdapter(adapter);
        contactListView.setEnabled(true);

        contactListView.setOnItemClickListener(new ItemClickListener());
        contactListView.setItemsCanFocus(true);
        loadList(savedInstanceState);
        initButtons();

        super.initContent(savedInstanceState);
        return true;
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.simple_deleted_list_item;
    }

    /**
     * Tapping a row opens the dialog filled with the contact's id, name, message id and message; a
     * null item is ignored.
     */
    @Override
    protected void onItemSelected(AbstractGroupData contactData) {
        if (contactData != null) {
            ContactData cd = (ContactData) contactData;
            AssignPersonilizedMessageDialog fragment =
                    AssignPersonilizedMessageDialog.newContactInstance(cd.getContactId(), cd.getName(), cd.getMessageId(), cd.getMessage());
            androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(fragment, null);
            ft.commit();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.DEBUG) {
            Logger.debug("PersonalizedContactList", "onActivityResult requestCode=" + requestCode
                    + " resultCode=" + resultCode + " data=" + data);
        }
        // A null data intent opens no dialog and skips the base handler, but the list is still
        // reloaded below.
        if (data != null) {
            switch (requestCode) {
                case 431:
                    AssignPersonilizedMessageDialog fragment =
                            AssignPersonilizedMessageDialog.newContactsInstance(data.getStringArrayExtra("contactsIds"));
                    androidx.fragment.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    ft.add(fragment, null);
                    ft.commit();
                    break;
                case 432:
                    if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "onActivityResult PICK_GROUP");
                    // Only RESULT_OK is handled; any other result code falls through to the
                    // reload.
                    switch (resultCode) {
                        case RESULT_OK:
                            // GroupId defaults to -1, so the dialog opens only when a real id came
                            // back.
                            long groupId = data.getLongExtra("GroupId", -1);
                            String groupName = data.getStringExtra("GroupName");
                            if (groupId > -1) {
                                AssignPersonilizedMessageDialog fragGroup =
                                        AssignPersonilizedMessageDialog.newGroupInstance(groupId, groupName);
                                androidx.fragment.app.FragmentTransaction ftGroup = getSupportFragmentManager().beginTransaction();
                                ftGroup.add(fragGroup, null);
                                ftGroup.commit();
                            } else {
                                if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "Don't return groupId.");
                            }
                            break;
                    }
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
        loadList(null);
    }

    @Override
    public void onBackPressed() {
        if (deleteModeOn) {
            super.onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "onRequestPermissionsResult requestCode=" + requestCode);
        switch (requestCode) {
            case 4311:
                // An empty result array counts as a denial and shows the snackbar.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickFromContacts();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.read_contacts_denied, Snackbar.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onDeleteModeToggled(boolean toOn) {
        // In delete mode, the add-contacts and cancel buttons are hidden, while the add-group
        // button stays visible.
        if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "onTurnDeleteMode toOn=" + toOn);
        super.onDeleteModeToggled(toOn);
        if (toOn) {
            addContactsButton.setVisibility(View.GONE);
            cancelButton7.setVisibility(View.GONE);
        } else {
            addContactsButton.setVisibility(View.VISIBLE);
            cancelButton7.setVisibility(View.VISIBLE);
        }
    }

    public void setContactsMessage(String[] phoneNumbers, String message) {
        if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "doDialogSetContactsMessageClick");
        AssignMessageTask asyncTask = new AssignMessageTask(this, statusId, phoneNumbers, message);
        asyncTask.execute();
    }

    /**
     * Holds the activity through a weak reference so the running task does not keep a closed
     * screen alive. onPostExecute reloads only when the task was not cancelled and the activity
     * still exists and is not finishing.
     */
    private static class AssignMessageTask extends AsyncTask<Void, Void, Boolean> {

        private WeakReference<PersonalizedContactList> listRef;
        private String[] phoneNumbers;
        private String message;
        private int statusId;

        public AssignMessageTask(PersonalizedContactList activity, int statusId, String[] phoneNumbers, String message) {
            this.listRef = new WeakReference<>(activity);
            this.statusId = statusId;
            this.phoneNumbers = phoneNumbers;
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "AssignMessageAsyncTask.doInBackground");
            PersonalizedContactList activity = listRef.get();
            AppDatabase contactsDatabase = AppDatabase.getInstance(activity);
            // The same constant 2 is passed to AddContactGroupIntentService.startAssignMessage in
            // setGroupMessage.
            contactsDatabase.getContactsTable().assignMessage(statusId, 2,
                    phoneNumbers, message, null);
            StatusHandlerUtils.updateStatusForCurrentProfile(false, activity, statusId);
            if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "AssignMessageAsyncTask.doInBackground done");
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled()) {
                PersonalizedContactList activity = listRef.get();
                if (activity != null && !activity.isFinishing()) {
                    activity.loadList(null);
                }
            }
        }

    }

    /**
     * Shows a progress dialog, starts the service work, then registers a static listener. onText
     * dismisses the dialog and reloads on the UI thread, since the callback may arrive on another
     * thread.
     */
    public void setGroupMessage(long groupId, String message) {
        Logger.debug("PersonalizedContactList", "doDialogSetGroupMessageClick");
        showProgressDialog(1, R.string.please_wait_title);
        AddContactGroupIntentService.startAssignMessage(this, groupId, statusId, 2, message);
        AddContactGroupIntentService.setListener(new TextCallback() {
            @Override
            public void onText(int statusCode, String extra) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        // Here onDeleteModeChanged only reloads the list.
                        onDeleteModeChanged();
                    }
                });
            }

            @Override
            public void onResult(int persent) {
                Logger.debug("PersonalizedContactList", "onProgress persent=" + persent);
            }
        });
    }

    /**
     * Deletes the checked contacts at once and always reports success to the base class.
     */
    @Override
    protected boolean canDeleteSelected() {
        if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "processDelete");
        deleteSelectedContacts();
        return true;
    }

    /**
     * Updates the message row by messageId with the constant 1 on a plain thread. It then returns
     * to the UI thread to dismiss the progress dialog and reload, because views may only be
     * touched there.
     */
    public void assignGroupToContact(int messageId, String message) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                contactsDatabase.getMessagesTable().updateMessage(messageId, 1, message);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                        onDeleteModeChanged();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onCursorLoaded() {

    }

    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (Logger.DEBUG) {
            Logger.debug("PersonalizedContactList", "checkDeleteItem position=" + position
                    + " isChecked=" + isChecked);
        }
        // A negative adapter id means there is no item at this position, so the check is ignored.
        long itemId = adapter.getItemId(position);
        if (itemId < 0) {
            if (Logger.DEBUG) Logger.debug("PersonalizedContactList", "checkDeleteItem null item");
            return;
        }
        if (Logger.DEBUG) {
            Logger.debug("PersonalizedContactList", "checkDeleteItem isChecked=" + isChecked
                    + " position=" + position
                    + " itemId=" + itemId);
        }
        if (isChecked) {
            // The contains check keeps each id in the list only once, even if the same row is
            // checked again.
            if (!selectedIds.contains(itemId)) {
                selectedIds.add(itemId);
            }
        } else {
            // Because itemId is a long, remove boxes it and removes by value, not by index.
            selectedIds.remove(itemId);
        }
    }

    @Override
    protected boolean isSkipAllowed() {
        return true;
    }

}
