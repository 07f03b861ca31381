/*
 * Shows the contact groups from ContactHelper in a list screen built on ListSelectedActivity,
 * working in one of two modes chosen from the launching intent. In management mode (status_id and
 * list_type both 0) the add button opens AddGroupDialog, tapping a group opens
 * GroupContactsActivity, and groups can be deleted. In picker mode the add button returns the
 * selected group's id and name to the caller. Groups load only once READ_CONTACTS is granted,
 * either directly in initContent or later in onRequestPermissionsResult. Most changes (delete
 * mode, resume, a new group) reload the list from the database without saved state.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.data.AbstractGroupData;
import com.zalneren.callsautoresponder.data.ContactGroupData;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.screen.dialog.AddGroupDialog;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import app.logging.Logger;

import java.util.ArrayList;

public class GroupChooser extends ListSelectedActivity{

    private static final String TAG = "GroupChooser";

    /**
     * True when both status_id and list_type extras are 0 or absent; selects management mode over
     * picker mode.
     */
    private boolean isGeneral;
    /**
     * Set by initContent so the onResume that follows creation doesn't reload the groups a second
     * time; cleared after every onResume.
     */
    private boolean skipResume = false;

    private Button addButton;
    private Button addGroupButton;
    private View topButtons;

    private ListView contactList;

    private ContactHelper groupDao;

    /**
     * Fetches the groups for the current mode and passes them, with any saved state, to
     * restoreItems before refreshing the adapter. Callers pass null when reloading fresh data.
     */
    private void loadGroups(Bundle savedInstanceState) {
        restoreItems(savedInstanceState, groupDao.getContactGroups(isGeneral));
        adapter.notifyDataSetChanged();
    }

    private void pickGroupAndClose() {
        if (Logger.enabled) {
            Logger.debug(TAG, "pickGroupAndClose");
        }
        // If selectedId matches no item in the adapter, the picker returns RESULT_CANCELED with no
        // extras.
        ContactGroupData contactGroup = (ContactGroupData) adapter.findItemById(selectedId);
        if (contactGroup != null) {
            // Reuses the launching intent as the result, so its original extras go back together
            // with GroupId and GroupName.
            Intent result = getIntent();
            result.putExtra("GroupId", selectedId);
            result.putExtra("GroupName", contactGroup.getGroupName());
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDeleteModeChanged() {
        loadGroups(null);
    }

    @Override
    protected ArrayList<Long> getSelectedIds() {
        return groupDao.getContactGroupIds(isGeneral);
    }

    @Override
    protected int getItemLayoutRes() {
        if (isGeneral) {
            return R.layout.simple_deleted_list_title_item;
        } else {
            return R.layout.group_item;
        }
    }

    @Override
    protected ViewHolder createViewHolder() {
        return new GroupHolder();
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        skipResume = true;
        setContentView(R.layout.contact_list);
        groupDao = ContactHelper.getInstance(context);

        Intent intent = getIntent();
        int statusId = intent.getIntExtra("status_id", 0);
        int listTypeId = intent.getIntExtra("list_type", 0);

        // Example: status_id=3 and list_type=0 give isGeneral=false, so the screen acts as a
        // picker with the contact group title.
        isGeneral = statusId == 0 && listTypeId == 0;
        initToolBarDefault(isGeneral ? R.string.group_management_title : R.string.contact_group_title, DrawableIds.ic_home_white, isGeneral);

        contactList = findViewById(ViewIds.contact_list);
        addButton = findViewById(ViewIds.adds_btn);
        addGroupButton = findViewById(ViewIds.add_group);
        topButtons = findViewById(ViewIds.top_buttons);

        if (isGeneral) {
            addButton.setText(R.string.btn_add_group);
        } else {
            addButton.setText(R.string.btn_add);
        }

        // The separate add-group button stays hidden in both modes; addButton does that job in
        // management mode.
        addGroupButton.setVisibility(View.GONE);

        adapter = new ItemAdapter(this, R.layout.group_item);
        contactList.setAdapter(adapter);
        contactList.setEnabled(true);
        contactList.setOnItemClickListener(new ItemClickListener());
        contactList.setItemsCanFocus(false);

        // Request code 15 ties this request to the case in onRequestPermissionsResult. When this
        // returns true the groups load now; otherwise loading waits for that callback.
        if (requestPermissionsIfNeeded(15, new String[] {Manifest.permission.READ_CONTACTS}, true)) {
            loadGroups(savedInstanceState);
        }

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Logger.enabled) {
                    Logger.debug(TAG, "Click On Add Group button. isGeneral=" + isGeneral + " selectedItemId=" + selectedId);
                }

                // The same button creates a group in management mode and confirms the current
                // selection in picker mode.
                if (isGeneral) {
                    new AddGroupDialog().show(getSupportFragmentManager(), "addgroupdialog");
                } else {
                    pickGroupAndClose();
                }
            }
        });

        super.initContent(savedInstanceState);
        return true;
    }

    @Override
    protected boolean isHighlightSelected() {
        // Selection highlighting is used only in picker mode.
        return !isGeneral;
    }

    @Override
    protected void onItemSelected(AbstractGroupData data) {
        // Only management mode navigates on a tap; the group's id, name and account details go to
        // GroupContactsActivity as extras.
        if (isGeneral) {
            ContactGroupData contactGroup = (ContactGroupData)data;
            Intent i = new Intent(context, GroupContactsActivity.class);
            i.putExtra("groupId", selectedId);
            i.putExtra("groupName", contactGroup.getGroupName());
            i.putExtra("accountName", contactGroup.getAccountName());
            i.putExtra("accountType", contactGroup.getAccountType());
            startActivity(i);
        }
    }

    @Override
    public void onBindItem(ViewHolder holder, AbstractGroupData data) {
        if (Logger.enabled) {
            Logger.debug(TAG, "showCustomData isGeneral=" + isGeneral + " data=" + data.toString());
        }

        GroupHolder ch = (GroupHolder) holder;
        // Items flagged to show the group name get a visible account header with label and name;
        // for the others that header is hidden.
        if (data.isShowGroupName()) {
            ContactGroupData contactGroup = (ContactGroupData)data;
            ch.accountLabel.setText(contactGroup.getAccountLabelString());
            ch.accountName.setText(contactGroup.getAccountName());
            ch.titleLayout.setVisibility(View.VISIBLE);
        } else {
            ch.titleLayout.setVisibility(View.GONE);
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (Logger.enabled) {
            Logger.debug(TAG, "onRequestPermissionsResult requestCode=" + requestCode);
        }
        switch(requestCode) {
            case 15:
                // Granted: load without saved state. Denied, or an empty result array, shows a
                // snackbar and leaves the list unloaded.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    loadGroups(null);
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.read_contacts_denied, Snackbar.LENGTH_LONG).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!skipResume) {
            onDeleteModeChanged();
        }
        skipResume = false;
    }

    public void createGroup(String groupName, String groupAccountName, String groupAccountType) {
        boolean result;

        // An existing group with this name blocks creation: dialog 48 is shown and nothing is
        // written.
        if (groupDao.hasGroupWithName(groupName)) {
            showInfoDialog(48, R.string.warning_title, R.string.err_same_group_exist);
            return;
        }

        // ContactHelper takes the account type before the account name, unlike this method's
        // parameters.
        result = groupDao.addNewContactGroup(groupName, groupAccountType, groupAccountName);

        if (Logger.enabled) {
            Logger.debug(TAG, "result=" + result);
        }

        if (result) {
            // A successful insert reloads the list so the new group appears; a failed one shows
            // dialog 49.
            loadGroups(null);
        } else {
            showInfoDialog(49, R.string.warning_title, R.string.err_create_group);
        }
    }

    @Override
    protected void onCursorLoaded() {

    }

    @Override
    protected void onDeleteModeToggled(boolean isDeleteMode) {
        super.onDeleteModeToggled(isDeleteMode);
        if (isDeleteMode) {
            // The add buttons are hidden while delete mode is on and shown again when it ends.
            topButtons.setVisibility(View.GONE);
        } else {
            topButtons.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean canDeleteSelected() {
        // Deletes every group whose id is in selectedIds and always returns true.
        ContactHelper.getInstance(context).deleteGroups(selectedIds);
        return true;
    }

    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        AbstractGroupData item = null;
        try {
            // A position the adapter can't resolve, whether it throws or returns null, is logged
            // and the check is ignored.
            item = adapter.getItem(position);
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.debug(TAG, "checkDeleteItem exception : " + e.getMessage());
            }
        }
        if (item == null) {
            if (Logger.enabled) {
                Logger.debug(TAG, "checkDeleteItem null item");
            }
            return;
        }
        if (Logger.enabled) {
            Logger.debug(TAG, "checkDeleteItem isChecked=" + isChecked + " position=" + position + " item=" + item);
        }
        // Checking adds the id only if it is absent, so selectedIds holds no duplicates;
        // unchecking removes it.
        if (isChecked) {
            if (!selectedIds.contains(item.getId())) {
                selectedIds.add(item.getId());
            }
        } else {
            selectedIds.remove(item.getId());
        }
    }

    @Override
    protected boolean isSkipAllowed() {
        // Skipping is allowed only in management mode; the picker requires a choice.
        if (isGeneral) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Adds the account header views used by onBindItem to the base holder.
     */
    class GroupHolder extends ViewHolder {
        public View titleLayout;
        public TextView accountLabel;
        public TextView accountName;
    }

    @Override
    protected ViewHolder initViewHolder(LayoutInflater inflater, View convertView, ViewGroup parent) {
        // The cast requires the base holder to be a GroupHolder, which createViewHolder returns
        // here.
        GroupHolder holder = (GroupHolder) super.initViewHolder(inflater, convertView, parent);
        holder.titleLayout = convertView.findViewById(ViewIds.title_layout);
        holder.accountLabel = (TextView) convertView.findViewById(ViewIds.account_label);
        holder.accountName = (TextView) convertView.findViewById(ViewIds.account_name);
        holder.bindViews(convertView);
        return holder;
    }
}
