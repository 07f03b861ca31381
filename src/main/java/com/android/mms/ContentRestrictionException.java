package com.android.mms;

/**
 * A message content breaks a restriction (size, resolution, content type); the base of the three
 * content restriction exceptions.
 */
public class ContentRestrictionException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ContentRestrictionException() {
        super();
    }

    public ContentRestrictionException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * Keeps the given exception as the cause, so its stack trace travels with this unchecked one.
     */
    public ContentRestrictionException(Exception e) {
        super(e);
    }
}
