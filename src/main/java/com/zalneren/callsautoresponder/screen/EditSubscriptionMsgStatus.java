package com.zalneren.callsautoresponder.screen;

/**
 * Edits the subscription message statuses (type 4).
 */
public class EditSubscriptionMsgStatus extends EditStatus {

    @Override
    protected int getScreenType() {
        return 4;
    }

    /**
     * Statuses of this type carry a message that can be edited.
     */
    @Override
    protected boolean canEditMessage() {
        return true;
    }
}
