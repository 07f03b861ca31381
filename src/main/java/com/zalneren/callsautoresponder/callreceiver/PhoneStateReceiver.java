package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * onReceive is empty, so it does nothing unless a subclass overrides it.
 */
public class PhoneStateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, final Intent intent) {
    }
}
