/*
 * Stores log strings in the app database off the main thread. enqueueLog wraps a string in an
 * intent and starts this IntentService, whose worker inserts it through the log DAO. On Android O
 * and later the service is started as a foreground service, so the handler promotes itself with
 * the debug notification when one exists.
 */
package com.zalneren.callsautoresponder.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

import com.zalneren.callsautoresponder.callreceiver.NotificationHandler;
import com.zalneren.callsautoresponder.callreceiver.NotificationInfo;
import com.zalneren.callsautoresponder.db.AppDatabase;

public class WriteLogService extends IntentService {

   private static final String ACTION_SEND_LOG = "send_log";
   private static final String EXTRA_LOG_STRING = "log_string";
   private Context context;
   protected AppDatabase database;
   protected NotificationHandler callReceiverHelper;

   public WriteLogService() {
        super("WriteLogService");
    }

   public static void enqueueLog(Context context, @NonNull String logString) {
       // A null context makes the call a silent no-op.
       if (context == null) return;
       Intent action = new Intent(context, WriteLogService.class);
       action.setAction(ACTION_SEND_LOG);
       action.putExtra(EXTRA_LOG_STRING, logString);
       WriteLogService.startServiceCompat(context, action);
  }

    @TargetApi(value= Build.VERSION_CODES.O)
    public static void startServiceCompat(@NonNull Context context, @NonNull Intent intent) {
        // A service started with startForegroundService must call startForeground soon afterwards,
        // which is why onHandleIntent posts the debug notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // The database and the notification helper are fetched once per service instance and
        // reused for each intent.
        database = AppDatabase.getInstance(context);
        callReceiverHelper = NotificationHandler.getInstance(context);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_SEND_LOG.equals(action)) {
            NotificationInfo debugNotification = callReceiverHelper.getDebugNotification();
            if (debugNotification != null) {
                startForeground(debugNotification.getNotificationId(), debugNotification.getNotification());
            }
            final String log = intent.getStringExtra(EXTRA_LOG_STRING);
            database.logDao().insert(log);
        }
    }

}
