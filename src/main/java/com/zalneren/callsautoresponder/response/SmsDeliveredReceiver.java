package com.zalneren.callsautoresponder.response;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Methods of BroadcastReceiver are called on the main application thread and
 * must not perform lengthy operations. They must also not start interruptible
 * or long-running threads.
 */
public class SmsDeliveredReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The result code is read but neither stored nor acted on, so a delivery report changes no
		// state.
		int resultCode = getResultCode();
		String msg  = "onReceive result " + resultCode;
	}
}
