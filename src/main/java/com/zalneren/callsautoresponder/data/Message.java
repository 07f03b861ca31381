/*
 * Serializable holder for one reply message; the no-argument constructor leaves id, type and
 * statusId at 0 and the text null for the setters to fill.
 */
package com.zalneren.callsautoresponder.data;

import java.io.Serializable;

/** One row of the messages table: a reply text of a status (type 1 text). */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private int type;
	private String message;
	/**
	 * Id of the status this text belongs to.
	 */
	private int statusId;

	public Message() {
	}

	public Message(int id, int type, String message, int statusId) {
		this.id = id;
		this.type = type;
		this.message = message;
		this.statusId = statusId;
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
	public String getMessage() { return message; }
	/**
	 * Reads the same field as getMessage.
	 */
	public String getText() { return message; }
	public void setMessage(String message) { this.message = message; }
	public int getStatusId() { return statusId; }
	public void setStatusId(int statusId) { this.statusId = statusId; }

	@Override
	public String toString() {
		return "Message id=" + id + " type=" + type + " statusId=" + statusId + " text=" + message;
	}
}
