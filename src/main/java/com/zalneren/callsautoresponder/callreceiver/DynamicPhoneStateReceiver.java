/*
 * Logs each delivery, then calls PhoneStateReceiver.onReceive. That method's body is empty, so
 * logging is the only effect.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.content.Intent;

import app.logging.Logger;

public class DynamicPhoneStateReceiver extends PhoneStateReceiver {

	@Override
	public void onReceive(Context context, final Intent intent) {
        if (Logger.enabled) {
            Logger.debug("DynamicPhoneStateReceiver", "onReceive");
        }

    	super.onReceive(context, intent);
	}

}
