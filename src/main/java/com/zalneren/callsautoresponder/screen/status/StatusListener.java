/*
 * Callbacks for a status of a given type being checked, unchecked or removed.
 */
package com.zalneren.callsautoresponder.screen.status;

public interface StatusListener {
	void onStatusChecked(int type, boolean isDropCheapter);
	void onStatusUnchecked(int type, boolean isDropCheapter);
	void onStatusRemoved(int type);
}
