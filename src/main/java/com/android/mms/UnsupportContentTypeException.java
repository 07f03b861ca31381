/*
 * A final subtype of ContentRestrictionException with no added behaviour; the constructors pass
 * nothing, a detail message, or a wrapped exception to the parent.
 */
package com.android.mms;

public final class UnsupportContentTypeException extends ContentRestrictionException {
    private static final long serialVersionUID = 2684128059358484321L;

    public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String detailMessage) {
        super(detailMessage);
    }

    public UnsupportContentTypeException(Exception e) {
        super(e);
    }

}
