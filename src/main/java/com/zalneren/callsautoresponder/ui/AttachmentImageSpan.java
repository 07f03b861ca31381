/*
 * An ImageSpan that also carries an attachment's kind, index, label and uri, and can be sent
 * through a Parcel. Callers build it from a bitmap or a drawable resource and fill the fields with
 * the setters. writeToParcel stores only the four fields, and CREATOR rebuilds a span from them
 * whose image comes from Uri.EMPTY, not from the original picture.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.ImageSpan;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import app.logging.Logger;

public class AttachmentImageSpan extends ImageSpan implements Parcelable {

    /**
     * No setter exists here, so this stays 0 unless it is read back from a parcel.
     */
    private int kind;
    private int index;
    private String label;
    private Uri uri;

    public String getLabel() {
        return label;
    }

    public int getIndex() {
        return index;
    }

    public Uri getUri() {
        return uri;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public static final Creator<AttachmentImageSpan> CREATOR = new Creator<AttachmentImageSpan>() {
        public AttachmentImageSpan createFromParcel(Parcel in) {
            return new AttachmentImageSpan(in);
        }

        public AttachmentImageSpan[] newArray(int size) {
            return new AttachmentImageSpan[size];
        }
    };

    @Override
    public int describeContents() {
        return (uri + label + kind).hashCode();
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        if (Logger.DEBUG) {
            Logger.debug("AttachmentImageSpan", "writeToParcel");
        }
        // The write order kind, index, label, uri must match the read order in the Parcel
        // constructor. uri must be set before this runs, since toString is called on it.
        parcel.writeInt(kind);
        parcel.writeInt(index);
        parcel.writeString(label);
        parcel.writeString(uri.toString());
    }

    public AttachmentImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public AttachmentImageSpan(Context context, int resourceId) {
        super(context, resourceId);
    }

    private AttachmentImageSpan(Parcel parcel) {
        // A Parcel holds no Context or bitmap, so the super constructor gets the application
        // context and Uri.EMPTY.
        super(CallsAutoresponderApplication.getAppContext(), Uri.EMPTY);
        kind = parcel.readInt();
        index = parcel.readInt();
        label = parcel.readString();
        uri = Uri.parse(parcel.readString());
        if (Logger.DEBUG) {
            Logger.debug("AttachmentImageSpan", "AttachmentImageSpan CTOR");
        }
    }
}
