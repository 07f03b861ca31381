/*
 * Runs log exports to a file in the background and passes progress to one static UI listener.
 * exportGeneralLogs and exportDetailLogs pack their arguments into an intent with an action.
 * onHandleWork reads them back and calls the log table's general or detail export with a
 * ProgressListenerImpl. That listener forwards percents and text to whichever listener is
 * registered at that moment. onDestroy clears both the context and the listener, so a UI must
 * register again before later exports.
 */
package com.zalneren.callsautoresponder.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.logging.Logger;

import com.zalneren.callsautoresponder.db.AppDatabase;

/**
 * This Service is for exporting sent logs in background way.
 */
public class ExportLogsIntentService extends JobIntentService {

	private Context context;

	/**
	 * Because it is static, it outlives the service instance and holds at most one listener; each
	 * call to addUiProgressListener replaces the previous one.
	 */
	private static TextCallback progressListener;

	public static void addUiProgressListener(TextCallback listener) {
		if (Logger.enabled) {
			Logger.d("ExportLogsIntentService", "addUiProgressListener listener=" + listener);
		}
		ExportLogsIntentService.progressListener = listener;
	}

	private static void enqueueWork(Context context, Intent work) {
		JobIntentService.enqueueWork(context, ExportLogsIntentService.class, 1009, work);
	}

	/**
	 * period travels under the key runId, which onHandleWork reads back with -1 as the default.
	 */
	public static void exportDetailLogs(Context context, String fileName, boolean isIncome, long profileId, int period) {
		if (Logger.enabled) {
			Logger.d("ExportLogsIntentService", "exportGeneralLogs");
		}

		Intent intent = new Intent();
		intent.putExtra("fileName", fileName);
		intent.putExtra("isDetailLog", isIncome);
		intent.putExtra("profileId", profileId);
		intent.putExtra("runId", period);
		intent.setAction("export_detail_log");
		enqueueWork(context, intent);
	}

	public static void exportGeneralLogs(Context context, String fileName, boolean isIncome, long profileId, int period) {
		if (Logger.enabled) {
			Logger.d("ExportLogsIntentService", "exportGeneralLogs");
		}

		Intent intent = new Intent();
		intent.putExtra("fileName", fileName);
		intent.putExtra("isDetailLog", isIncome);
		intent.putExtra("profileId", profileId);
		intent.putExtra("runId", period);
		intent.setAction("export_general_log");
		enqueueWork(context, intent);
	}

	private void notifyProgress(int persents) {
		// The static field is copied first, so a clear from onDestroy between the check and the
		// call cannot lead to a call on null.
		TextCallback listener = progressListener;
		if (listener != null) {
			listener.onResult(persents);
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();

		Logger.d("ExportLogsIntentService", "onHandleIntent action=" + action);

		if ("export_general_log".equals(action)) {
			String fileName = intent.getStringExtra("fileName");
			Logger.d("ExportLogsIntentService", "exportSentListLogs fileName=" + fileName);
			// context is the application context set in onCreate.
			AppDatabase db = AppDatabase.getInstance(context);
			db.getLogTable().exportGeneral(fileName, new ProgressListenerImpl());
			Logger.d("ExportLogsIntentService", "exportSentLogs finished.");
		} else if ("export_detail_log".equals(action)) {
			String fileName = intent.getStringExtra("fileName");
			long profileId = intent.getLongExtra("profileId", -1);
			int period = intent.getIntExtra("runId", -1);
			Logger.d("ExportLogsIntentService", "exportSentLogs fileName=" + fileName + " profileId=" + profileId
					+ " runId=" + period);
			AppDatabase db = AppDatabase.getInstance(context);

			db.getLogTable().exportDetail(fileName, profileId, period, new ProgressListenerImpl());

			if (Logger.enabled) {
				Logger.d("ExportLogsIntentService", "exportSentLogs finished.");
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this.getApplicationContext();
	}

	@Override
	public void onDestroy() {
		// Clearing the static listener here drops the UI reference once the service ends.
		context = null;
		progressListener = null;
		super.onDestroy();
	}

	/**
	 * Each export gets a new instance; it holds no state and always routes to the current static
	 * listener.
	 */
	public class ProgressListenerImpl implements TextCallback {

		@Override
		public void onResult(int persent) {
			if (Logger.enabled) {
				Logger.d("ExportLogsIntentService", "ProgressListener onProgress persent=" + persent);
			}
			notifyProgress(persent);
		}

		@Override
		public void onText(int resultResId, String text) {
			if (progressListener != null) {
				progressListener.onText(resultResId, text);
			}

		}

	}

}
