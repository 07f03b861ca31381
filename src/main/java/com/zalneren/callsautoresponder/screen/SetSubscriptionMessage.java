/*
 * Same single-moment editor as SetSenderStatus, but with its own title and status type 4; saving
 * is never refused because of an empty contact list.
 */
package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.Status;

public class SetSubscriptionMessage extends SetSenderStatus {

    @Override
    protected int getTitleResId() {
        return R.string.set_subscription_message_title;
    }

    @Override
    protected boolean canSaveStatus(Status status) {
        return true;
    }

    @Override
    protected int getStatusType() {
        return 4;
    }
}
