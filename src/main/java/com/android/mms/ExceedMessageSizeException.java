/*
 * A final ContentRestrictionException subtype with no state of its own; its constructors hand
 * nothing, a message, or a cause to the parent.
 */
package com.android.mms;

public final class ExceedMessageSizeException extends ContentRestrictionException {
    private static final long serialVersionUID = 6647713416796190850L;

    public ExceedMessageSizeException() {
        super();
    }

    public ExceedMessageSizeException(String detailMessage) {
        super(detailMessage);
    }

    public ExceedMessageSizeException(Exception e) {
        super(e);
    }

}
