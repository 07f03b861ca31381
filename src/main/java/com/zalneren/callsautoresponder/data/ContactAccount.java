package com.zalneren.callsautoresponder.data;

/** An account (type and name) that contacts and groups can be stored in. */
public class ContactAccount {

	private final String type;
	private final String name;

	public ContactAccount(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() { return type; }
	public String getName() { return name; }

	@Override
	public String toString() {
		// Returns the name, so lists and spinners built from these show the account name.
		return name;
	}
}
