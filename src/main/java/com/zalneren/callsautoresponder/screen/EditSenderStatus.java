/*
 * Gives the shared EditStatus screen status type 2 and allows its message to be edited.
 */
package com.zalneren.callsautoresponder.screen;

/**
 * Edits the sender statuses (type 2).
 */
public class EditSenderStatus extends EditStatus {

    @Override
    protected int getScreenType() {
        return 2;
    }

    @Override
    protected boolean canEditMessage() {
        return true;
    }
}
