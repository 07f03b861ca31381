package com.zalneren.callsautoresponder.screen;

/**
 * Edits the keyword responder statuses (type 3).
 */
public class EditKeywordRespStatus extends EditStatus {

    @Override
    protected int getScreenType() {
        return 3;
    }

    /**
     * Statuses of this type carry a message that can be edited.
     */
    @Override
    protected boolean canEditMessage() {
        return true;
    }
}
