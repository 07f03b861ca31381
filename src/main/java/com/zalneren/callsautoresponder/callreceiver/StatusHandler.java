package com.zalneren.callsautoresponder.callreceiver;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Process;

import app.logging.Logger;

/**
 * IntentService front end that hands every intent to StatusHandlerUtils on its worker thread.
 */
public class StatusHandler extends IntentService {
    private StatusHandlerUtils callResponseController;

    /**
     * A constructor is required, and must call the super IntentService(String) constructor with a name for the worker
     * thread.
     */
    public StatusHandler() {
        super("StatusHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Logger.enabled) {
            Logger.debug("StatusHandler", "onCreate");
        }
        // This thread is started but never used; IntentService already runs onHandleIntent on its
        // own worker thread.
        HandlerThread thread = new HandlerThread("StatusHandler", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        Context context = getApplicationContext();
        // One controller per service instance, created before any intent is handled.
        callResponseController = new StatusHandlerUtils(context);

        final NotificationHandler notificationHelper = NotificationHandler.getInstance(context);
        final NotificationInfo foregroundInfo = notificationHelper.showRefreshNotification();
        if(foregroundInfo != null) {
            startForeground(foregroundInfo.getNotificationId(), foregroundInfo.getNotification());
        }
    }

    @Override
    public void onDestroy() {
    	Logger.debug("StatusHandler", "onDestroy");
    	
        super.onDestroy();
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
        Logger.debug("StatusHandler", "onHandleIntent");
        callResponseController.handleAction(intent);
    }
}
