/*
 * Serializable list entry for one contact of a status list, keyed by the inherited id and a lookup
 * key. The optional own reply is attached after construction through setMessageId and
 * setMessageText, and getText and getMessage both return that text.
 */
package com.zalneren.callsautoresponder.data;

import java.io.Serializable;

/** One row of contact_lists_2: a contact on a status's list, with its own message if it has one. */
public class ContactData extends AbstractGroupData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String lookup;
	private String displayName;
	private long contactId;
	/**
	 * Stays -1 until setMessageId is called; contactId likewise stays 0 until setContactId.
	 */
	private int messageId = -1;
	private String messageText;

	public ContactData(int id, String lookup, String displayName) {
		this.id = id;
		this.lookup = lookup;
		this.displayName = displayName;
	}

	public String getLookup() { return lookup; }
	public String getDisplayName() { return displayName; }
	public String getName() { return displayName; }
	public long getContactId() { return contactId; }
	public void setContactId(long contactId) { this.contactId = contactId; }
	public int getMessageId() { return messageId; }
	public void setMessageId(int messageId) { this.messageId = messageId; }
	public String getText() { return messageText; }
	public String getMessage() { return messageText; }
	public void setMessageText(String messageText) { this.messageText = messageText; }

	public String toShortString() {
		return "messageId=" + messageId + " text=" + messageText;
	}

	public String describe() {
		return "ContactData id=" + id + " lookup=" + lookup + " displayName=" + displayName + " contactId=" + contactId
				+ " " + toShortString();
	}

	@Override
	public String toString() {
		// Returns the display name alone, so lists of these objects show contact names.
		return displayName;
	}
}
