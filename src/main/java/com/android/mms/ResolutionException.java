/*
 * A final ContentRestrictionException subtype that adds no fields; each of its three constructors
 * just forwards to the parent.
 */
package com.android.mms;

public final class ResolutionException extends ContentRestrictionException {
    private static final long serialVersionUID = 5509925632215500520L;

    public ResolutionException() {
        super();
    }

    public ResolutionException(String detailMessage) {
        super(detailMessage);
    }

    public ResolutionException(Exception e) {
        super(e);
    }

}
