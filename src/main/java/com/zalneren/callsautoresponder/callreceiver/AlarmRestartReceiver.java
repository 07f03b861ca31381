/*
 * Sends a custom package-replaced broadcast on request. On any delivered broadcast it logs the
 * boot state and asks StatusHandlerUtils to refresh everything.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.logging.Logger;

public class AlarmRestartReceiver extends BroadcastReceiver {

    /**
     * The intent names no package or component, so it reaches any receiver registered for this
     * action string.
     */
    public static void sendUpgradeEvent(Context context) {
        if (Logger.enabled) {
            Logger.debug("AlarmRestartReceiver", "sendUpgradeEvent");
        }
        Intent upgradeIntent = new Intent();
        upgradeIntent.setAction("com.zalneren.intent.action.ACTION_PACKAGE_REPLACED");
        context.sendBroadcast(upgradeIntent);
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

        if (Logger.enabled) {
            // The unlocked state is read only for the log line.
            boolean userUnlocked = androidx.core.os.UserManagerCompat.isUserUnlocked(context);
            Logger.debug("AlarmRestartReceiver", "BOOT/Upgrade Received. action=" + action + ", user unlocked: " + userUnlocked);
        }
        if (androidx.core.os.BuildCompat.isAtLeastN()) {
            boolean isBoot =  Intent.ACTION_LOCKED_BOOT_COMPLETED.equals(action);
        } else { // old Android version
            boolean isBoot =  Intent.ACTION_BOOT_COMPLETED.equals(action);
        }

        // The refresh is requested for every action this receiver gets, whether it is a boot
        // action or not.
        StatusHandlerUtils.sendRefreshAllIntent(true, context);
	}
}
