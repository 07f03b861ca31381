/*
 * Serializable value holder for one attachment row; getPath and getUrl return the same url field,
 * and getName and getFileName return the same file name.
 */
package com.zalneren.callsautoresponder.data;

import android.webkit.MimeTypeMap;

import java.io.Serializable;

/** One row of the attachments table: a file sent with a message. */
public class Attachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String url;
	private String fileName;
	private int type;

	public Attachment(int id, String url, String fileName, int type) {
		this.id = id;
		this.url = url;
		this.fileName = fileName;
		this.type = type;
	}

	public int getId() { return id; }
	public int getType() { return type; }
	public String getUrl() { return url; }
	public String getPath() { return url; }
	public String getFileName() { return fileName; }
	public String getName() { return fileName; }

	public static String getExtensionFromMimeType(String mimeType) {
		// Looks up the extension in the platform MIME map, so "image/jpeg" gives "jpg"; unknown
		// types give null.
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}

	@Override
	public String toString() {
		return "Attachment id=" + id + " type=" + type + " fileName=" + fileName + " url=" + url;
	}
}
