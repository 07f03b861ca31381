/*
 * Handles what the contact and group pickers return to a status list screen. It passes the picked
 * ids to AddContactGroupIntentService, together with the status id and list type taken from the
 * intent that opened this screen. Before each call it registers a ReloadListener, whose text
 * callback redraws the list. Request codes other than the two picker codes go to the parent
 * screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.AbstractGroupData;
import com.zalneren.callsautoresponder.service.AddContactGroupIntentService;
import com.zalneren.callsautoresponder.service.TextCallback;

/**
 * A contact list of one status (extras status_id and list_type: 1 emergency, 3 send list). Picked
 * contacts and groups are added without a message of their own.
 */
public class EditContactList extends PersonalizedContactList {

    @Override
    protected int getTitleResId() {
        return R.string.edit_list;
    }

    @Override
    protected void onItemSelected(AbstractGroupData item) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A missing extra reads as 0 for both values.
        int statusId = getIntent().getIntExtra("status_id", 0);
        int listType = getIntent().getIntExtra("list_type", 0);
        // Code 431 brings an array of contact ids and 432 brings one group id and name. A
        // cancelled or empty result for either code is dropped, because the last branch only
        // forwards other codes.
        if (requestCode == 431 && resultCode == RESULT_OK && data != null) {
            AddContactGroupIntentService.setListener(new ReloadListener());
            AddContactGroupIntentService.insertContactsToStatusList(context, statusId, listType, data.getStringArrayExtra("contactsIds"));
        } else if (requestCode == 432 && resultCode == RESULT_OK && data != null) {
            AddContactGroupIntentService.setListener(new ReloadListener());
            AddContactGroupIntentService.loadContacts(context, data.getLongExtra("GroupId", -1), data.getStringExtra("GroupName"), null, statusId, listType);
        } else if (requestCode != 431 && requestCode != 432) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class ReloadListener implements TextCallback {
        @Override
        public void onText(int code, String text) {
            // onDeleteModeChanged works on the views, so it is posted to the UI thread rather than
            // run on the callback's thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDeleteModeChanged();
                }
            });
        }

        @Override
        public void onResult(int code) {
        }
    }
}
