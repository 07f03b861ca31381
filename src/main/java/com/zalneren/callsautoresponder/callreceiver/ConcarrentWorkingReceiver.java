/*
 * Handles broadcasts that carry another package's name and a type code. It ignores intents with no
 * extras, with no package name, or naming this app's own package. Type 10 triggers
 * sendStopNotRingAction and type 20 a full refresh. Type 30 answers an ordered broadcast with the
 * saved ring and notification volumes and the current ringer mode.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import app.logging.Logger;

public class ConcarrentWorkingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent i) {
        Bundle extras = i.getExtras();
        if (extras == null) return;
        
        String packageName = extras.getString("concurrent_package");
        final String currentPackageName = CallsAutoresponderApplication.getCurrentPackageName(context);
        if (Logger.enabled) {
            Logger.debug("ConcarrentWorkingReceiver", "onReceive currentPackage=" + currentPackageName  + 
                    " concurrentPackage=" + packageName);
        }
        // equals(null) returns false, so a null package name reaches the second test and returns
        // without an exception.
        if (currentPackageName.equals(packageName) || packageName == null) {
            if (Logger.enabled) {
                Logger.debug("ConcarrentWorkingReceiver", "onReceive finish");
            }
            return;
        }

        // A missing concurrent_type reads as 0, which matches no branch, so only the finish line
        // is logged.
        final int action = extras.getInt("concurrent_type");
        if (action == 10) {
            if (Logger.enabled) {
                Logger.debug("ConcarrentWorkingReceiver", "onReceive TYPE_START");
            }
            StatusHandlerUtils.sendStopNotRingAction(true, context);
        } else if (action == 20) {
            if (Logger.enabled) {
                Logger.debug("ConcarrentWorkingReceiver", "onReceive TYPE_STOP");
            }
            StatusHandlerUtils.sendRefreshAllIntent(true, context);
        } else if (action == 30) {
            if (Logger.enabled) {
                Logger.debug("ConcarrentWorkingReceiver", "onReceive TYPE_GET_RINGER");
            }

            // Passing true creates an empty result bundle when none exists yet. Values already set
            // by earlier receivers stay in it.
            Bundle resExt = getResultExtras(true);
            int currentProfileId = StatusHandlerUtils.getCurrentProfileId(context);
            // The code answers only while a profile is current (id above 0). Otherwise the result
            // is left unchanged and the broadcast goes on to the next receiver.
            if (currentProfileId > 0) {
                RingerVolumeControl audioDevice = RingerVolumeControl.getInstance(context);
                int ringerVolume = audioDevice.getSavedVolume(context, AudioManager.STREAM_RING);
                int notifVolume = audioDevice.getSavedVolume(context, AudioManager.STREAM_NOTIFICATION);
                int ringerMode = CallsAutoresponderApplication.getAudioHelper(context).getRingerMode();

                resExt.putInt("ring_volume", ringerVolume);
                resExt.putInt("notif_volume", notifVolume);
                resExt.putInt("ringer_mode", ringerMode);

                if (Logger.enabled) {
                    Logger.debug("ConcarrentWorkingReceiver", "onReceive set return values ringerVolume=" + ringerVolume + 
                            " notifVolume=" + notifVolume + " ringerMode=" + ringerMode);
                }
                setResultExtras(resExt);
                // Aborting keeps lower-priority receivers from replacing the answer. This is only
                // meaningful in an ordered broadcast.
                abortBroadcast();
            }
        }

        if (Logger.enabled) {
            Logger.debug("ConcarrentWorkingReceiver", "onReceive finish");
        }
	}
}
