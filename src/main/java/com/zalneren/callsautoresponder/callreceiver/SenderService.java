/*
 * IntentService that handles auto-reply sending on its worker thread, one intent at a time. The
 * static helpers build "resend" and "resend_one" intents and start the service through
 * startSendService. onHandleIntent also handles "send" for a profile id: it loads the profile, its
 * status and the message from AppDatabase, records the sent rows, and hands them to
 * ResponseHandler. onCreate posts a sending notification and goes to the foreground before any
 * intent is handled.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.ReportsList;

import app.logging.Logger;

public class SenderService extends IntentService {
    /**
     * Application context, set in initDependencies.
     */
    private Context context;

    private AppDatabase smsDatabase;
    private NotificationHandler notificationHelper;

    /**
     * A constructor is required, and must call the super IntentService(String) constructor with a name for the worker
     * thread.
     */
    public SenderService() {
        super("SenderService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the first onHandleIntent, so smsDatabase and notificationHelper are ready
        // for every action.
        initDependencies();
    }

    private void initDependencies() {
        context = getApplicationContext();

        smsDatabase = AppDatabase.getInstance(context);
        notificationHelper = NotificationHandler.getInstance(context);

        // On API 26 and up the service is started with startForegroundService, so startForeground
        // is called here. The call is skipped when no notification is returned.
        final NotificationInfo foregroundInfo = notificationHelper.showSendingNotification();
        if(foregroundInfo != null) {
            startForeground(foregroundInfo.getNotificationId(), foregroundInfo.getNotification());
        }
    }

    /**
     * The failed sent record with this id is reset and then sent again.
     */
    public static void resendErrorMessage(final Context context, int sentId) {
        if (Logger.enabled) {
            Logger.debug("SenderService", "resendErrorMessages sentId " + sentId);
        }

        final Intent intent = new Intent(context, SenderService.class);
        intent.setAction("resend_one");
        intent.putExtra("sent_id", sentId);
        startSendService(context, intent);
    }

    /**
     * "resend" reads profile_id as a long, while "send" reads it as an int. An extra stored with
     * the other type reads back as the default of -1.
     */
    public static void resendErrorMessages(final Context context, long profileId, int runId) {
        if (Logger.enabled) {
            Logger.debug("SenderService", "resendErrorMessages profile " + profileId);
        }

        final Intent intent = new Intent(context, SenderService.class);
        intent.setAction("resend");
        intent.putExtra("profile_id", profileId);
        intent.putExtra("run_id", runId);
        startSendService(context, intent);
    }

    /**
     * Uses startForegroundService on API 26 and up and startService below.
     */
    public static void startSendService(Context context, Intent intent) {
        Logger.info("SenderService", "#### SendSmsService.startIt");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The IntentService calls this method from the default worker thread with the intent that started the service. When
     * this method returns, IntentService stops the service, as appropriate.
     * 
     * @param intent
     *            - Intent with parameters.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        if (Logger.enabled) {
            Logger.debug("SenderService", "onHandleIntent : " + action);
        }

        // A missing profile_id gives -1.
        if ("send".equals(action)) {
            final int profileId = intent.getIntExtra("profile_id", -1);
            
            if (Logger.enabled) {
                Logger.debug("SenderService", "profileId profileId=" + profileId);
            }

            // If the profile, its status or the message is null, the method returns quietly and
            // nothing is inserted or sent.
            final Profile profile = smsDatabase.getProfile(profileId, false);
            if (profile == null) {
                return;
            }

            final Status status = profile.getStatus();
            if (status == null) {
                return;
            }

            // The message attached to the status is used first. Otherwise the message is loaded by
            // the status's message id.
            Message message = status.getMessage();
            if (message == null) {
                message = smsDatabase.getMessageTable().getMessage(status.getMsgId());
            }
            
            if (message == null) {
                return;
            }

            // The sent records are inserted and sent before onRunFinished and the notification, so
            // both see the new rows.
            smsDatabase.insertSentMessage(profile.getId(), profile.getName(), status.getId(), status.getName(), profile.getRunDays(), message.getText(), message.getType());
            ResponseHandler.resendMessages(context, profile.getId(), profile.getRunDays());
            
            // After sending, the run-finished handling receives the message type, and a
            // notification shows the status name.
            ResponseHandler.onRunFinished(context, message.getType());
            notificationHelper.showSenderNotification(status.getName());
        } else if ("resend".equals(action)) {
            final long profileId = intent.getLongExtra("profile_id", -1L);
            final int runId = intent.getIntExtra("run_id", -1);

            // Error records are reset before resending, so the resend picks up the reset rows.
            smsDatabase.resetErrorMessages(profileId, runId);
            ReportsList.initCompanion();
            ResponseHandler.resendMessages(context, profileId, runId);
        } else if ("resend_one".equals(action)) {
            // A missing sent_id gives -1.
            final int sentId = intent.getIntExtra("sent_id", -1);

            smsDatabase.resetErrorMessage(sentId);
            ReportsList.initCompanion();
            ResponseHandler.resendMessage(context, sentId);
        }
    }
}
