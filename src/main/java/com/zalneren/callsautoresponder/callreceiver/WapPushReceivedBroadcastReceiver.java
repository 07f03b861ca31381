/*
 * A broadcast receiver whose onReceive is empty, so any broadcast delivered to it is accepted and
 * ignored.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WapPushReceivedBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive (Context context, Intent intent ) {

	}
}
