/*
 * Shows and edits the block list for one status id, which comes from the "status_id" intent extra
 * and defaults to 0. The add button opens a dialog to choose a single number, a number range or a
 * contact. setShowState then shows the matching input panel or opens the contact picker. Every
 * path formats numbers in international form, writes them through the AppDatabase block list
 * table, returns to the main buttons and reloads the list from a fresh cursor. Deletion follows
 * the base class's delete mode: onItemChecked collects ids in selectedIds, and canDeleteSelected
 * removes them from the table.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.data.AbstractGroupData;
import com.zalneren.callsautoresponder.db.AppDatabase;

import java.util.ArrayList;

public class BlockList extends ListSelectedActivity {

    private EditText blockNumberEdit;
    private EditText startRangeEdit;
    private EditText endRangeEdit;

    private Button addButton;
    private Button addNumberButton;
    private Button addRangeButton;
    private Button cancelAddNumberButton;
    private Button cancelAddRangeButton;
    private Button cancelButton5;

    private View addNumberLayout;
    private View addRangeLayout;
    private View mainButtonLayout;
    private ListView blockListView;

    private AppDatabase dbHelper;
    /**
     * Used for every query and insert on this screen, so entries for other statuses are never
     * shown or changed here.
     */
    private int statusId;
    /**
     * Index picked in the range type dialog: 0 means a single number, 1 means a range, and any
     * other value means picking from contacts.
     */
    private int rangeType;

    /**
     * Returns without changes when nothing is checked. Otherwise it deletes all checked ids in one
     * call, resets selectedId to -1 and reloads the list.
     */
    private void deleteSelectedBlocks() {
        if (Logger.DEBUG) Logger.info("BlockList", "deleteBlock");
        if (selectedIds == null || selectedIds.size() == 0)
            return;

        dbHelper.getBlockListTable().deleteByIds(selectedIds);
        selectedId = -1;

        refreshList(null);
    }

    private void setupListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.info("BlockList", "onClick addToBlockList");
                showRangeTypeDialog();
            }
        });

        cancelButton5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        addNumberButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.info("BlockList", "onClick addNumber");
                addNumber();
            }
        });

        addRangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.info("BlockList", "onClick addRange");
                addBlockRange();
            }
        });

        cancelAddNumberButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.info("BlockList", "onClick cancelAddNumber");
                // Cancelling either add panel returns to the main buttons and closes the keyboard
                // that the panel's field opened.
                setShowState(1);
                hideKeyboard(blockNumberEdit.getWindowToken());
            }
        });

        cancelAddRangeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Logger.DEBUG) Logger.info("BlockList", "onClick cancelAddRange");
                setShowState(1);
                hideKeyboard(endRangeEdit.getWindowToken());
            }
        });
    }

    /**
     * Hands the saved state and a new cursor for statusId to restoreItems in the base class.
     * Reloads after edits pass null, because there is no saved state to restore.
     */
    private void refreshList(Bundle icicle) {
        restoreItems(icicle, dbHelper.getBlockListCursor(statusId));
        adapter.notifyDataSetChanged();
    }

    // States: 1 = main buttons, 2 = add number, 3 = add range, 4 = pick from contacts
    private void setShowState(int state) {
        // State 4 leaves the layouts as they are and only opens the contact picker. Any other
        // number outside 1 to 4 changes nothing.
        if (Logger.DEBUG) Logger.info("BlockList", "setShowState : " + state);
        switch (state) {
            case 1:
                addNumberLayout.setVisibility(View.GONE);
                addRangeLayout.setVisibility(View.GONE);
                mainButtonLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                addNumberLayout.setVisibility(View.VISIBLE);
                addRangeLayout.setVisibility(View.GONE);
                mainButtonLayout.setVisibility(View.GONE);
                break;
            case 3:
                addNumberLayout.setVisibility(View.GONE);
                addRangeLayout.setVisibility(View.VISIBLE);
                mainButtonLayout.setVisibility(View.GONE);
                break;
            case 4:
                pickFromContacts();
                break;
        }
    }

    /**
     * rangeType is set back to 0 before the dialog opens, because item 0 is pre-checked. Without
     * the reset, pressing OK without tapping an item would reuse the previous choice; for example,
     * a stale 1 would open the range panel.
     */
    private void showRangeTypeDialog() {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        alertDialog.setTitle(R.string.choose_range_type);
        rangeType = 0;

        alertDialog.setSingleChoiceItems(
                R.array.range_types, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final ListView lw = ((AlertDialog) dialog).getListView();

                        // Reads the checked row from the dialog's list, so rangeType always
                        // matches the radio button shown.
                        rangeType = lw.getCheckedItemPosition();
                        if (Logger.DEBUG) Logger.info("BlockList", "Coosed show state : " + rangeType);
                    }
                });

        alertDialog.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final int showState;
                // Maps the choice to a panel: 0 gives state 2, 1 gives state 3, and 2 gives state
                // 4, which opens the contact picker.
                if (rangeType == 0) {
                    showState = 2;
                } else if (rangeType == 1) {
                    showState = 3;
                } else {
                    showState = 4;
                }

                setShowState(showState);
            }
        });

        alertDialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setShowState(1);
            }
        });

        alertDialog.create().show();
    }

    /**
     * Reads the text, then clears the field before saving, so the panel is empty the next time it
     * opens.
     */
    private void addNumber() {
        String blockNumber = blockNumberEdit.getText().toString();

        blockNumberEdit.setText("");

        addBlockNumber(blockNumber);
        hideKeyboard(blockNumberEdit.getWindowToken());
    }

    /**
     * Shared by manual entry and the contact picker. It formats the number in international form
     * before storing it, then returns to the main buttons and reloads the list so the new row
     * appears.
     */
    private void addBlockNumber(String number) {
        String formatedNum = CallsAutoresponderApplication.formatPhoneNumber(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        if (Logger.DEBUG) Logger.info("BlockList", "Add Block formatted number: " + formatedNum);

        dbHelper.getBlockListTable().addNumber(statusId, formatedNum);
        setShowState(1);
        refreshList(null);
    }

    /**
     * Formats each end of the range on its own and stores both under statusId. It clears the
     * fields first, so they are empty the next time the range panel opens.
     */
    private void addBlockRange() {
        String start = startRangeEdit.getText().toString();
        String end = endRangeEdit.getText().toString();

        startRangeEdit.setText("");
        endRangeEdit.setText("");

        String formattedStart = CallsAutoresponderApplication.formatPhoneNumber(start, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        String formattedEnd = CallsAutoresponderApplication.formatPhoneNumber(end, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        if (Logger.DEBUG) Logger.info("BlockList", "Add Block formatted range: " + formattedStart +
                " - " + formattedEnd);

        dbHelper.getBlockListTable().addRange(statusId, formattedStart, formattedEnd);
        setShowState(1);
        refreshList(null);
        hideKeyboard(endRangeEdit.getWindowToken());
    }

    /**
     * Asks ContactsPickerActivity for a single phone number with the pickContactNumber extra. The
     * request code 10009 must match the check in onActivityResult.
     */
    private void pickFromContacts() {
        if (Logger.DEBUG) Logger.info("BlockList", "pickFromContacts");
        final Intent serviceIntent = new Intent(context, ContactsPickerActivity.class);
        serviceIntent.putExtra("pickContactNumber", true);
        startActivityForResult(serviceIntent, 10009);
    }

    @Override
    protected void onDeleteModeChanged() {
        refreshList(null);
    }

    @Override
    protected ArrayList<Long> getSelectedIds() {
        if (Logger.DEBUG) Logger.info("BlockList", "getSelectedAllIds ");
        return dbHelper.getBlockListTable().getIdsByStatus(statusId);
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        // Must be set before refreshList below, which reads the block list cursor through it.
        dbHelper = AppDatabase.getInstance(context);

        setContentView(R.layout.block_list);
        initToolBarDefault(R.string.block_list, DrawableIds.ic_home_white, true);

        statusId = getIntent().getIntExtra("status_id", 0);

        blockListView = (ListView) findViewById(ViewIds.block_list);
        blockNumberEdit = (EditText) findViewById(ViewIds.block_number);
        startRangeEdit = (EditText) findViewById(ViewIds.start_block_range);
        endRangeEdit = (EditText) findViewById(ViewIds.end_block_range);

        addButton = (Button) findViewById(ViewIds.add_btn);
        addNumberButton = (Button) findViewById(ViewIds.add_block_number);
        addRangeButton = (Button) findViewById(ViewIds.add_block_range);
        cancelAddNumberButton = (Button) findViewById(ViewIds.cancel_add_btn);
        cancelAddRangeButton = (Button) findViewById(ViewIds.cancel_add_range_btn);
        cancelButton5 = (Button) findViewById(ViewIds.cancel_Button);

        addNumberLayout = findViewById(ViewIds.add_block_number_layout);
        addRangeLayout = findViewById(ViewIds.add_block_range_layout);
        mainButtonLayout = findViewById(ViewIds.main_button_layout);

        // The adapter and item click listener come from the base class. setItemsCanFocus lets
        // controls inside each row take focus.
        adapter = new ItemAdapter(this, R.layout.simple_deleted_list_item);
        blockListView.setAdapter(adapter);
        blockListView.setEnabled(true);
        blockListView.setSelector(DrawableIds.contacts_selector);
        blockListView.setOnItemClickListener(new ItemClickListener());
        blockListView.setItemsCanFocus(true);

        // The list loads before listeners and the starting state are set. super.initContent runs
        // last, after the views and adapter it may use exist.
        refreshList(savedInstanceState);
        setupListeners();
        setShowState(1);

        super.initContent(savedInstanceState);
        return true;
    }


    @Override
    protected int getItemLayoutRes() {
        return R.layout.simple_deleted_list_item;
    }

    @Override
    protected void onCursorLoaded() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info("BlockList", "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
        // Only RESULT_OK adds the returned contactPhoneNumber. Other result codes for 10009 are
        // ignored, and other request codes go to the base class.
        if (requestCode == 10009) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    String contactPhoneNumber = data.getStringExtra("contactPhoneNumber");
                    Logger.info("BlockList", "onActivityResult contactPhoneNumber=" + contactPhoneNumber);

                    addBlockNumber(contactPhoneNumber);
                    break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onItemSelected(AbstractGroupData groupData) {

    }

    @Override
    protected void onDeleteModeToggled(boolean toOn) {
        super.onDeleteModeToggled(toOn);

        if (Logger.DEBUG) Logger.info("BlockList", "onTurnDeleteMode toOn=" + toOn);
        // Entering delete mode first closes any open add panel through state 1, then hides the
        // main buttons as well. Leaving delete mode shows only the main buttons again.
        if (toOn) {
            setShowState(1);
            mainButtonLayout.setVisibility(View.GONE);
        } else {
            mainButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean canDeleteSelected() {
        if (Logger.DEBUG) Logger.info("BlockList", "processDelete");

        // Deletion happens at once and true is always returned.
        deleteSelectedBlocks();

        return true;
    }

    @Override
    protected void onItemChecked(int position, boolean isChecked) {
        if (Logger.DEBUG) Logger.info("BlockList", "checkDeleteItem position=" + position + " isChecked=" + isChecked);
        long itemId = adapter.getItemId(position);
        // Rows whose adapter id is negative have no stored entry, so they are never added to the
        // selection.
        if ((itemId < 0)) {
            if (Logger.DEBUG) Logger.info("BlockList", "checkDeleteItem null item");
            return;
        }

        if (Logger.DEBUG)
            Logger.info("BlockList", "checkDeleteItem isChecked=" + isChecked + " position=" + position + " itemId=" + itemId);

        // The contains check keeps each id in the list at most once. itemId is boxed to Long, so
        // remove takes the remove(Object) overload and deletes by value, not by index.
        if (isChecked) {
            if (!selectedIds.contains(itemId))
                selectedIds.add(itemId);
        } else {
            selectedIds.remove(itemId);
        }
    }

    @Override
    protected boolean isSkipAllowed() {
        return true;
    }
}
