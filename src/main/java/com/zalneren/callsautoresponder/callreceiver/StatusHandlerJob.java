/*
 * JobIntentService that passes each enqueued intent to StatusHandlerUtils.handleAction on its
 * worker thread. enqueueWork submits work under job id 1004, and every enqueue for this class must
 * use that same id. onCreate builds the controller before any work is handled.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.logging.Logger;

public class StatusHandlerJob extends JobIntentService {

    private StatusHandlerUtils callResponseController;
    private Context context;

    public static void enqueueWork(Context context, Intent intent) {
        JobIntentService.enqueueWork(context, StatusHandlerJob.class, 1004, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Logger.debug("StatusHandlerJob", "onHandleWork");

        callResponseController.handleAction(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.debug("StatusHandlerJob", "onCreate");

        context = getApplicationContext();
        callResponseController = new StatusHandlerUtils(context);
    }
}
