/*
 * Schedules and handles one-shot update alarms. setUpdateAlarm and setShowSaleExpirationAlarm
 * build a broadcast back to this receiver that carries an update_type extra, and hand it to
 * AlarmReceiver.scheduleAlarm for now plus the interval. onReceive then acts on that type. Type 1
 * requests a menu update. Type 2 runs an update check and reschedules itself. Type 3 may show a
 * sale notice depending on subscriptions. Types 4 and 5 show an expiry notice, and type 5 first
 * deactivates the current profile and clears the status table.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.KeywordBillingData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.service.DynamicMenuService;
import com.zalneren.callsautoresponder.service.UpdateService;

import java.util.Date;

public class UpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "UpdateReceiver";

    /**
     * Each known type gets its own request code, so pending alarms of different types do not match
     * or replace one another. Any unknown type gets -1.
     */
    private static int requestCodeForType(int updateType) {
        switch (updateType) {
            case 1:
                return 3000;
            case 2:
                return 4000;
            case 3:
                return 6000;
            case 4:
                return 7000;
            case 5:
                return 8000;
        }
        return -1;
    }

    public static void setUpdateAlarm(Context context, long updateIntervalMillisec, int type) {
        Intent intent = new Intent(context, UpdateReceiver.class);
        intent.putExtra("update_type", type);
        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCodeForType(type), intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmReceiver.scheduleAlarm(context,
                pIntent,
                System.currentTimeMillis() + updateIntervalMillisec);

        Logger.d(TAG, "setUpdateAlarm for update type " + type + " in " + updateIntervalMillisec + " millisec");
    }

    /**
     * Works the same as setUpdateAlarm, except that it keeps the absolute trigger time so the log
     * can print it as a date.
     */
    public static void setShowSaleExpirationAlarm(Context context, long updateIntervalMillisec, int type) {
        Intent intent = new Intent(context, UpdateReceiver.class);
        intent.putExtra("update_type", type);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, requestCodeForType(type), intent, PendingIntent.FLAG_ONE_SHOT);
        long date = System.currentTimeMillis() + updateIntervalMillisec;
        AlarmReceiver.scheduleAlarm(context,
                pIntent,
                date);
        if (Logger.enabled) {
            Logger.d(TAG, "setShowSaleExpirationAlarm for update type " + type + " date=" + new Date(date).toString() + " in " + updateIntervalMillisec + " millisec");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle intentBundle = intent.getExtras();
        // A bundle without update_type reads as 0, which no branch handles.
        int updateType = intentBundle.getInt("update_type");

        Logger.d(TAG, " Receive Update broadcast type " + updateType);

        if (updateType == 1) {
            DynamicMenuService.requestMenuUpdate(context, 1);
        } else if (updateType == 2) {
            // Type 2 schedules the next type 2 alarm each time it runs, so the check keeps
            // recurring as long as these alarms fire.
            UpdateService.checkUpdate(context);
            // Check again in 28 days
            setUpdateAlarm(context, 2419200000L, 2);
        } else if (updateType == 3) {

            // Looks up the billing row by a fixed product id and shows the sale-expiration
            // notification only when no subscription with that billing id exists.
            if (UiConst.hasKeywords(context)) {
                KeywordBillingData keywordBillingData = AppDatabase.getInstance(context).getBillingDataTable().getBillingData("keywordmarketingautoresponder.12month.unlimited.intro.v2");
                boolean hasKeywordSaleSabscription = AppDatabase.getInstance(context).getSubscriptionsTable().hasSubscription(keywordBillingData.getBillingId());
                Logger.d(TAG, "hasKeywordSaleSabscription=" + hasKeywordSaleSabscription);
                if (!hasKeywordSaleSabscription) {
                    NotificationHandler.getInstance(context).showKeywordSaleExpirationNotification();
                }
            }
        } else if (updateType == 4
                || updateType == 5) {
            // Types 4 and 5 act only when this UiConst check passes. Both show the same
            // notification, with a flag that is true only for type 5.
            if (UiConst.isWhatsappResponderOnly(context)) {
                Logger.d(TAG, "updateType=" + updateType);
                boolean isTrialExpiration = updateType == 5;

                if (isTrialExpiration) {
                    // A current profile, meaning an id above -1, is deactivated first. The status
                    // table is then cleared whether or not a profile was active.
                    int lastProfileId = StatusHandlerUtils.getCurrentProfileId(context);
                    if (lastProfileId > -1) {
                        StatusHandlerUtils.sendDeactivateProfile(true, context, lastProfileId);
                    }

                    AppDatabase.getInstance(context).getStatusTable().clearAll();
                }

                NotificationHandler.getInstance(context).showWhatsappTrailExpirationNotification(isTrialExpiration);
            }
        }
    }
}
