/*
 * Schedules exact wake-up alarms in wall-clock time, using the alarm call that suits the device's
 * OS level. When a broadcast with the send-SMS action arrives, it reads a profile id and an on/off
 * flag from the extras. It then asks StatusHandlerUtils to either activate that profile or finish
 * it.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.logging.Logger;

public class AlarmReceiver extends BroadcastReceiver {
    public static String sendSmsActionName = "ACTION_START_SEND_SMS";

    /**
     * triggerAtTime is an RTC_WAKEUP time, in milliseconds of wall-clock time, and the alarm wakes
     * the device. Each OS level falls into exactly one branch. Below API 19 the code uses set,
     * which is exact on those levels. API 19 to 22 uses setExact. API 23 and up uses
     * setExactAndAllowWhileIdle, so the alarm also fires while the device is idle.
     */
    public static void scheduleAlarm(Context context, PendingIntent alarmIntent, long triggerAtTime) {
        int deviceOsVersion = Build.VERSION.SDK_INT;
        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (deviceOsVersion < Build.VERSION_CODES.KITKAT) {
            am.set(AlarmManager.RTC_WAKEUP, triggerAtTime, alarmIntent);
        } else {
            if (Build.VERSION_CODES.KITKAT <= deviceOsVersion && deviceOsVersion < Build.VERSION_CODES.M) {
                am.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, alarmIntent);
            } else if (deviceOsVersion >= Build.VERSION_CODES.M) {
                setExactAlarmWhileIdle(am, alarmIntent, triggerAtTime);
            }

        }
    }

    /**
     * Set an exact alarm for Android 6.0 and later that is also delivered while the device is idle.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void setExactAlarmWhileIdle(AlarmManager am, PendingIntent alarmIntent, long triggerAtTime) {
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, alarmIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        Logger.debug("AlarmReceiver", "onReceive action=" + action);
        // Any other action is only logged.
        if (AlarmReceiver.sendSmsActionName.equals(action)) {
            Bundle extras = intent.getExtras();
            // A missing profile_id becomes -1 and a missing turn_on becomes false.
            final int profileId = extras.getInt("profile_id", -1);
            final boolean turn_on = extras.getBoolean("turn_on", false);
            if (Logger.enabled) {
                Logger.debug("AlarmReceiver", "receive Alarm : profileId=" + profileId + " turn on is " + turn_on);
            }
            
            // When turn_on is false or absent, the code ends the profile instead of activating it.
            if (turn_on) {
         	   StatusHandlerUtils.sendActivateProfile(true, context, profileId);
            } else {
         	   StatusHandlerUtils.sendFinishedProfile(true, context, profileId, 1);
            }
        }
    }
}
