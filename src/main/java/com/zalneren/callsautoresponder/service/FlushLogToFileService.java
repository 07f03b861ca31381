/*
 * Writes buffered log data out in the background: enqueueFlush queues an empty work intent under
 * job id 1008, and onHandleWork calls the database's log flusher.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.zalneren.callsautoresponder.db.AppDatabase;

public class FlushLogToFileService extends JobIntentService {

	protected AppDatabase database;

	public FlushLogToFileService() {
		super();
	}

	public static void enqueueFlush(Context context) {
		Intent work = new Intent();
		JobIntentService.enqueueWork(context, FlushLogToFileService.class, 1008, work);
	}

	@Override
	protected void onHandleWork(Intent intent) {
		database.getLogFlusher().flush();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before onHandleWork, so database is set when flush is called.
		database = AppDatabase.getInstance(this.getApplicationContext());
	}

}
