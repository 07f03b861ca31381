/*
 * Gives the shared EditStatus screen status type 1 and allows its message to be edited.
 */
package com.zalneren.callsautoresponder.screen;

/**
 * Edits the responder statuses (type 1).
 */
public class EditResponderStatus extends EditStatus {

    @Override
    protected int getScreenType() {
        return 1;
    }

    @Override
    protected boolean canEditMessage() {
        return true;
    }
}
