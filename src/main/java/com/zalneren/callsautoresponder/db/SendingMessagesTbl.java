/*
 * Keeps one row per recipient in the sending_mms_v2 table, and feeds both the sending work and the
 * reports built from it. Rows are inserted with status 1 and error_type -1. getSendingMessages
 * reads back exactly that pair. The status and error updates move rows on, and the resend helpers
 * put them back to that pair. Finished rows (error_type 0) are grouped by run for the statistics
 * and detail reads and for the two CSV exports. Each export validates the name, opens a writer,
 * writes a header and rows, and reports progress and the outcome through the TextCallback. The
 * context and database passed to the constructor are the only state the methods share.
 */
package com.zalneren.callsautoresponder.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.SentData;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.screen.ReportsDetailList;
import com.zalneren.callsautoresponder.service.TextCallback;
import com.zalneren.callsautoresponder.utils.FileUtils;

import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Works on a database handle it is given and never opens or closes it. Most methods catch and log
 * exceptions and return -1, 0, null, false or nothing. setNotFinishedSentMessagesToError and
 * getSendingMessages do not catch, so database exceptions reach their callers.
 */
public class SendingMessagesTbl {
	private static final String TAG = "SendingMessagesTbl";

	/**
	 * The order matters. getMessageErrorType reads error_type by its position, 8, and
	 * getSendingMessageById passes a cursor with exactly these columns to SendingMmsMessage.
	 */
	public static final String[] ALL_COLUMNS = new String[] {
		"_id", 
		"profile_id", 
		"lookup", 
		"phone_number", 
		"send_type",
		"message", 
		"retry_index", 
		"due_time", 
		"error_type", 
		"status", 
		"multipart_sent", 
		"run_id", 
		"sending_time",
		"status_name",
		"status_type",
		"is_test_message",
		"keywords",
		"display_name",
		"contact_bitmap"
	};
	
	public static final String[] ID_PROFILE_PROJECTION =
	{
		"_id", 
		"profile_id",
	};	
	public static final String[] ID_SEND_TYPE_PROJECTION =
	{
		"_id", 
		"send_type"
	};

	private static final String[] ID_PROJECTION =
	{
		"_id", 
	};
	
	private static final String[] MULTIPART_PROJECTION =
	{
		"multipart_sent", 
	};
	
	private static final String[] PROFILE_PROJECTION =
	{
		"profile_id", 
	};
	
	/**
	 * countErrorRecipients reads these by index: 0 send_type, 1 phone_number, 2 status, 3
	 * error_type.
	 */
	private static final String[] ERROR_PROJECTION =
	{
		"send_type",
		"phone_number",
		"status",
		"error_type",		
	};	
	
	
	/**
	 * Counts one run's rows with error_type 0, one result row per send_type. status_name and _id
	 * are not aggregated, so each comes from some row of its group.
	 */
	String statsSql = "select count(_id), send_type, status_name, min(sending_time) as start_time, max(sending_time) as end_time, _id from sending_mms_v2 where profile_id=? and run_id=? and error_type=0 GROUP BY send_type ORDER BY sending_time desc";
	/**
	 * Lists one run's rows with error_type 0, newest first. appendDetailRow and
	 * AppDatabase.readSentDetailData read its columns by position, so keep the select list in this
	 * order.
	 */
	String detailSql = "select _id, profile_id, run_id, sending_time, status, lookup, phone_number, message, keywords, display_name, contact_bitmap, send_type from sending_mms_v2 where profile_id=? AND run_id=? and error_type=0 ORDER BY sending_time desc";
	
	private Context context;
	private SQLiteDatabase database;
	
	/**
	 * The database is stored as given; its lifetime belongs to the caller.
	 */
	public SendingMessagesTbl(Context context, SQLiteDatabase database) {
		this.database = database;
		this.context = context;
	}
	
	/**
	 * Deletes the single row whose _id matches; a missing id deletes 0 rows and only logs.
	 */
	public void deleteSentMessages(long sentId) {
		try {
			final int count = database.delete("sending_mms_v2", "_id=?",
					new String[] { String.valueOf(sentId) });
			Logger.d(TAG, "deleteSentMessages delete " + count + " rows for id " + sentId);
		} catch (Exception e) {
			Logger.warn(TAG, "deleteSentMessages exception : " + e.toString());
		}
	}
	
	/**
	 * Same delete by _id as deleteSentMessages, with an extra log line before it.
	 */
	public void deleteSentMessagesById(long recordId) {
		Logger.d(TAG, "deleteSentMessagesById id="+recordId);
		
		try {
			final int count = database.delete("sending_mms_v2", "_id=?",
					new String[]{ String.valueOf(recordId)});
			Logger.d(TAG, "deleteSentMessagesById delete " + count + " rows");
		} catch (Exception e) {
			Logger.warn(TAG, "deleteSentMessagesById exception : "+e.toString());
		}
	}
	
	/**
	 * Removes every row of one run of one profile, whatever its status or error_type.
	 */
	public void deleteSentMessagesByRun(long profileId, int runId)
	{
		try {
			String selection = "profile_id=? AND run_id=?";
			final int count = database.delete("sending_mms_v2", selection,
				new String[]{ String.valueOf(profileId), String.valueOf(runId)});
			Logger.d(TAG, "deleteSentMessages delete " + count + " rows");
		} catch (Exception e) {
			Logger.warn(TAG, "deleteSentMessages exception : "+e.toString());
		}
		
	}
	
	/**
	 * Walks the profile's rows oldest due_time first and keeps a running list of failed numbers. A
	 * failure appends the number, and any later non-failure row for that number removes all its
	 * entries. So A fails, then A succeeds gives 0, while A succeeds, then A fails gives 1. Any
	 * exception returns 0.
	 */
	public int countErrorRecipients(int profileId)
	{
		ArrayList<String> numbers = new ArrayList<String>();
		
		Cursor cursor = null;
		try {
			cursor = database.query("sending_mms_v2", ERROR_PROJECTION, 
					"profile_id=?", new String[]{ String.valueOf(profileId)}, null, null, 
					"due_time asc");
			
			if (cursor == null) {
				return 0;
			}
			while (cursor.moveToNext()) {
				int type = cursor.getInt(0);
				String number = cursor.getString(1);
				int status = cursor.getInt(2);
				int errorType = cursor.getInt(3);
				
				boolean isError = false;
				// For send_type 2 both status 3 and error_type 1 are needed. For send_type 1
				// error_type 1 alone is enough. Any other send_type counts as a non-failure and so
				// clears the number.
				if(type==2)
				{
					isError = status == 3 && errorType == 1;
				}
				else if(type==1)
				{
					isError = errorType == 1;
				}
				
				if(isError)
				{
					if (Logger.enabled) Logger.d(TAG, "error sent to number="+number);
					numbers.add(number);
				}
				else
				{
					// List.remove removes one entry per call, so the loop runs until every
					// duplicate of the number is gone.
					while(numbers.remove(number))
					{
						if (Logger.enabled) Logger.d(TAG, "remove number="+number);
					}
				}
			}
			// Entries are counted, not distinct numbers: A failing twice with no later success
			// counts 2.
			return numbers.size();
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "errorSentMessagesCount exception: " + e.getMessage(), e);
			return 0;
		} finally
		{
			if (cursor != null) {
				cursor.close();
			}				
		}
	}
	
	/**
	 * Writes one CSV line per (profile, run) pair from getRunIds, each built from
	 * getSentDataByRunId. Success ends with onText(1, ""), and any failure path sends onText(2,
	 * message) once.
	 */
	public void exportGeneralLogs(String fileName, TextCallback callback)
	{
		Logger.d(TAG, "exportGeneralListLogs fileName="+fileName);
		// Both isValidFileName and createExportWriter already send the error text to the callback
		// before returning, so these early returns add nothing.
		if (!isValidFileName(fileName, callback)) {
			return;
		}
		OutputStreamWriter writer = createExportWriter(fileName, callback);
		if (writer == null) {
			return;
		}
		try
		{
			StringBuilder sb = new StringBuilder();
			// The same format is used for start and end times; it is created per export because
			// SimpleDateFormat keeps mutable state.
			SimpleDateFormat detailFormat = new SimpleDateFormat("HH:mm dd MMM yy");
			appendHeader(sb);
			ArrayList<Integer[]> runIds = getRunIds();
			int count = 0;			
			for(Integer[] ints : runIds)
			{
				// getSentDataByRunId returns null when a run has no rows with error_type 0;
				// such a run writes no row.
				SentData data = getSentDataByRunId(ints[0], ints[1]);
				if (data != null) {
					appendSentDataRow(data, sb, detailFormat);
					sb.append(UiConst.NEWLINE);
					writer.write(sb.toString());
					// The builder is emptied after each write so only the current run's line is
					// held in memory.
					sb.delete(0, sb.length());
				}
				count++;
				// Progress only reaches 50, by integer division. With 4 runs it reports 12, 25,
				// 37, 50. Runs that wrote no row still advance it.
				callback.onResult(count * 50 / runIds.size());
			}
			Logger.d(TAG,"exportSentLogs finished");
			callback.onText(1, "");
			// Returning here skips the error callback below, while the finally block still closes
			// the writer.
			return;
		} catch (Exception ex) {
			Logger.error(TAG, "exportSentLogs write log exception=" + ex.getMessage(), ex);
		}finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}		
		// Reached only after an exception in the loop or header, once the writer has been closed.
		callback.onText(2, context.getResources().getString(R.string.export_logs_general_error));
	}

	/**
	 * Writes one CSV line per row of detailSql for the given run. Callback and file handling match
	 * exportGeneralLogs.
	 */
	public void exportSentDetailLogs(String fileName, long profileId, int runId, TextCallback callback) {
		Logger.d(TAG, "exportSentDetailLogs fileName="+fileName);
		if(!isValidFileName(fileName, callback))
		{
			return;
		}
		OutputStreamWriter writer = createExportWriter(fileName, callback);
		if(writer==null)
		{
			return;
		}
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat detailFormat = new SimpleDateFormat("HH:mm dd MMM yy");
		
		Cursor cursor = null;
		try {
			appendDetailHeader(sb);
			// The cursor is closed in the finally block.
			cursor = database.rawQuery(detailSql, new String[] { String.valueOf(profileId), String.valueOf(runId) });
			// A null cursor falls through to the general error callback after the finally block.
			if (cursor != null) {
				// When size is 0 the loop body never runs, so the division below is never reached
				// with a zero divisor.
				int size = cursor.getCount(); 
				int count = 0;
				while (cursor.moveToNext()) {
					appendDetailRow(cursor, sb, detailFormat);
					sb.append(UiConst.NEWLINE);
					writer.write(sb.toString());
					sb.delete(0, sb.length());
					count++;
					// With 3 rows progress goes 16, 33, 50; like the general export it stops at
					// 50.
					callback.onResult(count * 50 / size);
				}
				Logger.d(TAG,"exportSentLogs finished");
				callback.onText(1, "");
				return;
			}
		} catch (Exception ex) {
			Logger.error(TAG, "exportSentLogs write log exception=" + ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
		callback.onText(2, context.getResources().getString(R.string.export_logs_general_error));
	}
	
	/**
	 * Fourteen columns, a status and two dates followed by one per send type, each followed by a
	 * comma. appendSentDataRow writes its fields in the same order.
	 */
	protected void appendHeader(StringBuilder sb) 
	{
		Resources resources = context.getResources();
		sb.append(resources.getString(R.string.title_details_log_status));
		sb.append(',');
		sb.append(resources.getString(R.string.title_start_date));
		sb.append(',');
		sb.append(resources.getString(R.string.title_end_date));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_sms_sent));
		sb.append(',');

		sb.append(resources.getString(R.string.title_whatsapp_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_whatsapp_business_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_facebook_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_google_voice_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_hangouts_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_instagram_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_telegram_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_linkedin_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_viber_sent));
		sb.append(',');
		
		sb.append(resources.getString(R.string.title_skype_sent));
		sb.append(',');

		sb.append(UiConst.NEWLINE);
	}
	
	/**
	 * Returns each distinct (profile_id, run_id) pair once, as {profileId, runId}. An exception
	 * yields the pairs read so far, possibly an empty list.
	 */
	public ArrayList<Integer[]> getRunIds()
	{
		ArrayList<Integer[]> number = new ArrayList<Integer[]>();
		Cursor cursor = null;
		try {
			// Grouping by both columns collapses a run's many recipient rows into one result row.
			cursor = database.query("sending_mms_v2", 
					new String[]{ "profile_id", "run_id"}, null, null,
					"profile_id, run_id", null, 
					"sending_time desc");
		
			while (cursor != null && cursor.moveToNext()) {
				int profileId = cursor.getInt(0);
				int runId = cursor.getInt(1);
				Logger.verbose(TAG,"next : "+profileId+" "+runId);
				number.add(new Integer[]{profileId, runId});
			}			
		}
		 catch(Exception e) {
				Logger.error(TAG, "getRunIds exception: " + e.getMessage(), e);
		 } finally {
			 if (cursor != null) {
				 cursor.close();
			 }
		 }
		
		
		return number;
	}
	
	/**
	 * The keyword column is included only when UiConst.hasKeywords is true; appendDetailRow checks
	 * the same flag so header and rows keep the same column count.
	 */
	protected void appendDetailHeader(StringBuilder sb) 
	{
		Resources resources = context.getResources();
		sb.append(resources.getString(R.string.title_date));
		sb.append(',');
		sb.append(resources.getString(R.string.title_contact));
		sb.append(',');
		sb.append(resources.getString(R.string.title_phone));
		sb.append(',');
		if(UiConst.hasKeywords(context))
		{
			sb.append(resources.getString(R.string.title_keyword));
			sb.append(',');
		}
		sb.append(resources.getString(R.string.title_send_type));
			sb.append(',');
		sb.append(resources.getString(R.string.title_status));
			
		sb.append(UiConst.NEWLINE);
	}	
	
	/**
	 * Writes date, contact, phone, optional keywords, send type label and status text, matching
	 * appendDetailHeader.
	 */
	private void appendDetailRow(Cursor cursor, StringBuilder sb, SimpleDateFormat format) {
		// column indexes follow detailSql
		long timeSent = cursor.getLong(3);
		String number = cursor.getString(6);
		String displayName = cursor.getString(9);
		int type = cursor.getInt(11);
			
		String keywords = cursor.getString(8);
		
		// When the row has no stored display name, the name is looked up from the phone number. If
		// that also yields nothing, the contact field is left empty between its commas.
		if(TextUtils.isEmpty(displayName))
		{
			ContactHelper contactHelper = ContactHelper.getInstance(context);
			displayName = contactHelper.getContactDisplayNameByPhoneNumber(context, number);
		}		
		
		int status = cursor.getInt(4);
		
		sb.append(format.format(new Date(timeSent)));
		sb.append(',');
		if (!TextUtils.isEmpty(displayName)) {
			sb.append(displayName);
		}
		sb.append(',');
		sb.append(number);
		sb.append(',');
		if(UiConst.hasKeywords(context))
		{
			sb.append(keywords);
			sb.append(',');
		}		
		// send_type (index 11) chooses the label, and status (index 4) the status text.
		sb.append(context.getString(ReportsDetailList.StatusLabels.getStatusLabel(type)));
		sb.append(',');
		sb.append(UiUtils.getSentStatusText(context, status));
	}	
	
	/**
	 * Every field is followed by a comma, including the last, matching the header's trailing
	 * comma. The first column holds the run's status_name, stored through setProfileName.
	 */
	protected void appendSentDataRow(SentData data, StringBuilder sb, SimpleDateFormat dateFormat)
	{
		sb.append(data.getProfileName());
		sb.append(',');
		sb.append(dateFormat.format(new Date(data.getStartSendingTime())));
		sb.append(',');
		sb.append(dateFormat.format(new Date(data.getSendTime())));
		sb.append(',');
		sb.append(data.getSentCount());
		sb.append(',');
		sb.append(data.getDraftCount());
		sb.append(',');
		sb.append(data.getRetryCount());
		sb.append(',');
		sb.append(data.getQueuedCount());
		sb.append(',');
		sb.append(data.getSkippedCount());
		sb.append(',');
		sb.append(data.getFailedCount());
		sb.append(',');
		sb.append(data.getDeliveredCount());
		sb.append(',');
		sb.append(data.getAttemptCount());
		sb.append(',');
		sb.append(data.getLimitCount());
		sb.append(',');
		sb.append(data.getPriority());
		sb.append(',');
		sb.append(data.getSendingOrder());
		sb.append(',');
	}
	
	/**
	 * Sets status and error_type and stamps due_time with the current time; negative ids are
	 * skipped without touching the table.
	 */
	public void updateMessageStatus(int messageId, int status, int errorState)
	{
		if(messageId < 0)
		{
			Logger.d(TAG, "updateMessageStatus for id < 0 ");
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("status", status);
			values.put("due_time", System.currentTimeMillis());
			values.put("error_type", errorState);
			database.update("sending_mms_v2", values, 
					"_id=?", new String[] { String.valueOf(messageId) });
			Logger.d(TAG, "updateMessageStatus message id "+messageId+" to " + status);
		} catch (Exception e) {
			Logger.warn(TAG, "Add Sending mms exception : " + e.toString());
		}
	}

	/**
	 * Changes only error_type and due_time and leaves status as it is; negative ids are skipped.
	 */
	public void updateMessageErrorType(long messageId, int errorState)
	{
		if(messageId < 0)
		{
			Logger.d(TAG, "updateMessageStatus for id < 0 ");
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("due_time", System.currentTimeMillis());
			values.put("error_type", errorState);
			database.update("sending_mms_v2", values, 
					"_id=?", new String[] { String.valueOf(messageId) });
			Logger.d(TAG, "updateMessageStatus message id "+messageId+" errState" + errorState);
		} catch (Exception e) {
			Logger.warn(TAG, "Add Sending mms exception : " + e.toString());
		}
	}
	
	/**
	 * A run counts as finished when none of its rows still has error_type -1, the value insert and
	 * resend give pending rows. A null or empty cursor returns true; an exception returns false.
	 */
	public boolean isProfileFinished(int profileId, int runId)
	{
		Cursor cursor = null;
		try {
			cursor = database.query("sending_mms_v2", ID_PROJECTION, 
					"profile_id=? AND run_id=? AND error_type=-1", 
					new String[]{ String.valueOf(profileId), String.valueOf(runId)}, null, null, null);
			
			if (cursor == null || !cursor.moveToFirst()) {
				Logger.d(TAG,"ifSenderProfileWorkingFinish profileId="+profileId+" runId="+runId+" return TRUE");
				return true;
			}			
		} catch (Exception e) {
			Logger.error(TAG, "ifSenderProfileWorkingFinish exception: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.d(TAG,"ifSenderProfileWorkingFinish profileId="+profileId+" runId="+runId+" return FALSE");
		return false;
	}
	
	/**
	 * Moves the run's rows still at status 1 to status 3 with error_type 1, which
	 * countErrorRecipients and resetMessagesStatus then treat as failures. It is not wrapped in
	 * try, so a database error propagates.
	 */
	public void setNotFinishedSentMessagesToError(int profileId, int runId)
	{
		if (Logger.enabled) Logger.d(TAG, "setNotFinishedSentMessagesToError profile="+profileId+" runId="+runId);
		
		String where = "profile_id=? AND run_id=? AND status=?";
		String[] whereArgs = new String[]{ String.valueOf(profileId), String.valueOf(runId), String.valueOf(1)};
		
		ContentValues values = new ContentValues();
		values.put("status", 3);
		values.put("error_type", 1);
		values.put("due_time", System.currentTimeMillis());
		
		int count = database.update("sending_mms_v2", values, where, whereArgs);
		if (Logger.enabled) Logger.d(TAG, "setNotFinishedSentMessagesToError count="+count);
	}
	
	/**
	 * Requeues a run's failed rows in two passes, status 3 then status 4, each only where
	 * error_type is 1. The table is logged before and after.
	 */
	public void setResendErrorAndCancelledMessages(long profileId, int runId)
	{
		if (Logger.enabled) Logger.d(TAG, "setResendErrorAndCancelledMessages profileId="+profileId+" runId="+runId);
		printTable("before setResendErrorAndCancelledMessages");
		resetMessagesStatus(profileId, runId, 3);
		resetMessagesStatus(profileId, runId, 4);
		printTable("after setResendErrorAndCancelledMessages");
	}
	
	/**
	 * Requeues one row by _id whatever its current status or error_type.
	 */
	public void setResendErrorMessages(int sentId)
	{
		if (Logger.enabled) Logger.d(TAG, "setResendErrorMessages sentId="+sentId);

		String where = "_id=?";
		String[] whereArgs = new String[]{ String.valueOf(sentId)};
		
		printTable("before setResendErrorMessages");
		try {
			ContentValues values = createResendValues();
			int count = database.update("sending_mms_v2", values, where, whereArgs);
			if (Logger.enabled) Logger.d(TAG, "setResendErrorMessages count="+count);
			printTable("after setResendErrorMessages");
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "setResendErrorMessages update error status exception: " + e.getMessage(), e);
		}
	}	
	
	/**
	 * Resets a row to the same state insertSentMessage writes: status 1, error_type -1,
	 * retry_index 0, due now. That is the state getSendingMessages selects.
	 */
	private ContentValues createResendValues() {
		ContentValues values = new ContentValues();
		values.put("retry_index", 0);
		values.put("status", 1);
		values.put("due_time", System.currentTimeMillis());
		values.put("error_type", -1);
		return values;
	}	
	
	/**
	 * Only rows with this status and error_type 1 are reset, so a row with the status but another
	 * error_type stays as it is.
	 */
	private void resetMessagesStatus(long profileId, int runId, int errorStatus) {
		if (Logger.enabled) Logger.d(TAG, "setResendMessages profileId=" + profileId + " runId=" + runId+" sendingStatus="+errorStatus);
		String where = "status=? AND error_type=? AND profile_id=? AND run_id=?";
		String[] whereArgs = new String[] { String.valueOf(errorStatus), String.valueOf(1), String.valueOf(profileId), String.valueOf(runId)  };

		try {
			ContentValues values = createResendValues();
			int count = database.update("sending_mms_v2", values, where, whereArgs);
			if (Logger.enabled) Logger.d(TAG, "setResendMessages count=" + count);
		} catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "setResendMessages update error status exception: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns the first matching row as a SendingMmsMessage, or null when nothing matches or the
	 * query throws.
	 */
	public SendingMmsMessage getSendingMessageById(long id) {
		Cursor cursor = null;
		try {
			cursor = database.query("sending_mms_v2", ALL_COLUMNS, 
					 "_id=?", new String[]{ String.valueOf(id)}, null, null, null);
			if (cursor != null && cursor.moveToNext()) {
				SendingMmsMessage message = new SendingMmsMessage(cursor);
				return message;
			}
		} catch (Exception ex) {
			Logger.error(TAG, "Error getSendingMmsMessageById :", ex);
		}finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Logger.warn(TAG, "SendingMmsMessageById " + id + " not found.");
		return null;
	}	
	
	/**
	 * Returns the row's error_type. A missing row or an exception gives -1, which is also the
	 * value stored for pending rows, so the result alone does not tell the two apart.
	 */
	public int getMessageErrorType(int sentId) {
		Cursor cursor = null;
		try {
			cursor = database.query("sending_mms_v2", ALL_COLUMNS, 
					 "_id=?", new String[]{ String.valueOf(sentId)}, null, null, null);
			if (cursor == null || !cursor.moveToFirst()) {
				return -1;
			}
			int errorState = cursor.getInt(8);//ERROR_TYPE
			return errorState;
		} catch (Exception ex) {
			Logger.error(TAG, "getNotFinishedSentMessagesCount exception: " + ex.getMessage(), ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}	
	
	
	/**
	 * Returns the row's profile_id, or -1 when the id is not found or the query fails.
	 */
	public int getProfileIdById(long messageId) {
		Cursor cursor = null;
		try {
			cursor = database.query("sending_mms_v2", PROFILE_PROJECTION, 
					 "_id=?", new String[] { String.valueOf(messageId) }, null, null, 
					 null );
			if (cursor != null && cursor.moveToNext()) {
				int id = cursor.getInt(0);				
				return id;
			}
		} catch (Exception ex) {
			if (Logger.enabled) Logger.error(TAG, "Error getSendingMmsMessageById :", ex);
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return -1;
	}
	
	/**
	 * Runs with rows of several send_types give one grouped row each; the last row read supplies
	 * status name and id, while the start and end times span all groups.
	 */
	public SentData getSentDataByRunId(int profileId, int runId)
	{
		Cursor cursor = null;
		try {
			Logger.verbose(TAG, "getSentDataByRunId sql="+statsSql);
			SentData sentData = new SentData();
			//count(_id), send_type, status_name, min(sending_time) as start_time, max(sending_time) as end_time"
			cursor = database.rawQuery(statsSql, new String[]{String.valueOf(profileId), String.valueOf(runId)});
			// A run with no rows having error_type 0 gives an empty cursor and null here, which
			// exportGeneralLogs uses to skip it.
			if(cursor == null || cursor.getCount()==0)
			{
				return null;
			}
			// Status name and id keep the final row's values; times take the earliest start and latest end.
			String statusName = null;
			long startTime = -1;
			long endTime = -1;
			int id = -1;
			while(cursor.moveToNext())
			{
				int count = cursor.getInt(0);
				int type = cursor.getInt(1);
				statusName = cursor.getString(2);
				long rowStart = cursor.getLong(3);
				long rowEnd = cursor.getLong(4);
				if (startTime == -1 || rowStart < startTime) startTime = rowStart;
				if (rowEnd > endTime) endTime = rowEnd;
				id = cursor.getInt(5);
				Logger.verbose(TAG, "next count="+count+" sentType="+type);
				// Each grouped row fills the counter for its send_type. Because the query groups
				// by send_type, each counter is set at most once per run.
				setSentCount(sentData, count, type);
			}
			sentData.setId(id);
			sentData.setProfileId(profileId);
			sentData.setRunId(runId);
			sentData.setProfileName(statusName);
			sentData.setStartSendingTime(startTime);
			sentData.setSendTime(endTime);
			return sentData;
		} catch (Exception e) {
			Logger.error(TAG, "getSentDataByRunId exception: " + e.getMessage(), e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}
	
	/**
	 * Builds one SentData per detailSql row through AppDatabase.readSentDetailData. A run with no
	 * matching rows gives an empty list.
	 */
	public ArrayList<SentData> getSentDetailedDataByRunId(long profileId, int runId)
	{
		ArrayList<SentData> dataList = new ArrayList<SentData>();
		AppDatabase db = AppDatabase.getInstance(context);
		Cursor sentCursor = null;
		try {
			Logger.verbose(TAG, "getSentDetailedDataByRunId sql="+detailSql);

			sentCursor = database.rawQuery(detailSql, new String[]{String.valueOf(profileId), String.valueOf(runId)});
			while(sentCursor != null && sentCursor.moveToNext())
			{
				SentData data = db.readSentDetailData(sentCursor);
				Logger.verbose(TAG, "next ="+data.toString());
				dataList.add(data);				
			}
		} catch (Exception e) {
			Logger.error(TAG, "sentDetailsDataList exception: " + e.getMessage(), e);
			// An exception discards the partial list, so callers get null rather than an
			// incomplete result.
			dataList = null;
		} finally {
			if (sentCursor != null) {
				sentCursor.close();
			}				
		}						
		
		return dataList;
	}

	/**
	 * Maps a send_type value to the SentData counter for it.
	 */
	private void setSentCount(SentData sentData, int count, int type) {
		// Each send type has its column, in the order of appendHeader and the reports list:
		// draft WhatsApp, retry WhatsApp Business, queued Facebook, skipped Google Voice, failed
		// Hangouts, delivered Instagram, attempt Telegram, limit LinkedIn, priority Viber, order Skype.
		switch(type)
		{
		case 1:
			sentData.setSentCount(count);
			break;
		case 3:
			sentData.setDraftCount(count);
			break;
		case 4:
			sentData.setRetryCount(count);
			break;
		case 5:
			sentData.setQueuedCount(count);
			break;
		case 6:
			sentData.setSkippedCount(count);
			break;
		case 7:
			sentData.setFailedCount(count);
			break;
		case 8:
			sentData.setDeliveredCount(count);
			break;
		case 9:
			sentData.setAttemptCount(count);
			break;
		case 10:
			sentData.setLimitCount(count);
			break;
		case 11:
			sentData.setPriority(count);
			break;
		case 12:
			sentData.setSendingOrder(count);
			break;
		// send_type 2 and any value outside 1 and 3 to 12 land here and are not counted in the
		// statistics.
		default:
			break;
		}
	}

	/**
	 * Same as addForSendingWithKeywords with keywords "", so those rows store an empty keywords
	 * value rather than leaving it out.
	 */
	public void addForSending(int profileId, int runId, int statusId, int type, String profileName, 
			int messageId, int categoryId, List<ContactData> contacts) {
		addForSendingWithKeywords(profileId, runId, statusId, type, profileName, messageId, categoryId, contacts, "");
	}

	/**
	 * Inserts one row per contact, with the phone number resolved from the contact's lookup key. A
	 * failure for one contact is logged and the loop goes on with the rest. A null or empty list
	 * inserts nothing.
	 */
	public void addForSendingWithKeywords(int profileId, int runId, int statusId, int type, String profileName, 
			int messageId, int categoryId, List<ContactData> contacts, String keywords) {
		if (Logger.enabled) Logger.d(TAG, "addForSending profileId="+profileId+" statusId="+statusId+" messageId="+messageId+" contacts="+(contacts==null?"null":contacts.size()));
		if (contacts == null || contacts.size() == 0) {
			return;
		}
		ContactHelper contactHelper = ContactHelper.getInstance(context);		
		for(ContactData data : contacts) {
			try {
				if (Logger.enabled) Logger.d(TAG, "next contact "+data.getDisplayName());
				final String contactNumber = contactHelper.getContactPhoneNumberByLookup(data.getLookup());
				// A return of -1 here means insertSentMessage rejected the message id or the
				// insert failed; it is only logged.
				long id = addForContact(profileId, runId, type, profileName, data.getLookup(), categoryId, contactNumber, messageId, keywords);
				if (Logger.enabled) Logger.d(TAG, "addForSending add nextId="+id);
			} catch (Exception e) {
				if (Logger.enabled) Logger.warn(TAG, "addArrForSending exception: "+e.getMessage());
			}
		}
	}
	
	/**
	 * Inserts without a lookup key or keywords; the stored display name and bitmap take the place
	 * of a contacts lookup.
	 */
	public long addWithBitmap(int profileId, int runId, int type, String profileName, int categoryId, String contactNumber, int messageId, String contactName, byte[] bitmap)
	{
		return insertSentMessage(profileId, runId, type, profileName, null, categoryId, contactNumber, messageId, false, null, contactName, bitmap);				
	}	

	/**
	 * Inserts with a lookup key and keywords but no display name or bitmap, so appendDetailRow
	 * later resolves the name from the phone number.
	 */
	public long addForContact(int profileId, int runId, int type, String profileName, String contactLookup, int categoryId, String contactNumber, int messageId, String keywords) {
		return insertSentMessage(profileId, runId, type, profileName, contactLookup, categoryId, contactNumber, messageId, false, keywords, null, null);		
	}

	public long addForContactWithBitmap(int profileId, int runId, int type, String profileName, String contactLookup, int categoryId, String contactNumber, int messageId, String keywords, String contactName, byte[] bitmap)
	{
		return insertSentMessage(profileId, runId, type, profileName, contactLookup, categoryId, contactNumber, messageId, false, keywords, contactName, bitmap);				
	}
		
	/**
	 * Creates one pending row (status 1, error_type -1, retry_index 0) due now. It returns the new
	 * row id, or -1 when messageId is negative or the insert throws. Android's insert also returns
	 * -1 on failure.
	 */
	public long insertSentMessage(int profileId, int runId, int type, String profileName, String contactLookup, int categoryId, String contactNumber, int messageId, boolean isTest, String keywords, String contactName, byte[] bitmap) {
		if (Logger.enabled) Logger.d(TAG, "addForSending profileId="+profileId+" runId="+runId+" statusType="+type+" contactLookup="+contactLookup+" type="+categoryId+" contactNumber="+contactNumber+" displayName="+contactName+" message_id="+messageId+" isTest="+isTest);
		if (messageId < 0) {
			return -1;
		}
		try {
			ContentValues values = new ContentValues();
			values.put("profile_id", profileId);
			// Null optional values are left out of the insert so their columns keep the table
			// defaults instead of being set to NULL explicitly.
			if(contactLookup!=null) {
				values.put("lookup", contactLookup);
			}
			if(contactNumber!=null) {
				values.put("phone_number", contactNumber);
			}
			// categoryId goes into send_type, which statistics and labels group on. The type
			// argument goes into status_type.
			values.put("send_type", categoryId);
			values.put("message", messageId);
			values.put("retry_index", 0);
			values.put("status", 1);
			values.put("due_time", System.currentTimeMillis());
			values.put("error_type", -1);
			values.put("run_id", runId);
			values.put("sending_time", System.currentTimeMillis());
			values.put("status_name", profileName);
			values.put("status_type", type);
			values.put("is_test_message", isTest);
			if (keywords != null) {
				values.put("keywords", keywords);
			}
			if (contactName != null) {
				values.put("display_name", contactName);
			}
			if (bitmap != null) {
				values.put("contact_bitmap", bitmap);
			}
			long recordId = database.insert("sending_mms_v2", null, values);
			if (Logger.enabled) Logger.d(TAG, "add sending mms message : id=" + recordId + " recipient=" + contactNumber + " message id=" + messageId + " type="+categoryId + " statusType="+type);
			return recordId;
		} catch (Exception e) {
			if (Logger.enabled) Logger.warn(TAG, "Add Sending mms exception : "+e.toString());
		}
		return -1;		
	}	
	
	/**
	 * Inserts a row flagged is_test_message with empty keywords; otherwise it is queued like any
	 * other.
	 */
	public long addTestMessage(int profileId, int runId, int type, String profileName, String contactLookup, int categoryId, String contactNumber, int messageId) {
		return insertSentMessage(profileId, runId, type, profileName, contactLookup, categoryId, contactNumber, messageId, true, "", null, null);
	}	

	
	/**
	 * True when multipart_sent is null or empty. A missing row also reads as null, so an unknown
	 * id counts as fully sent.
	 */
	public boolean isSentAllParts(int messageId)
	{
		String multiparts = getMessageParts(messageId);
		if (Logger.enabled) Logger.d(TAG, "isSentAllParts : id="+messageId+" messageParts=" + multiparts);
		
		if(TextUtils.isEmpty(multiparts))
			return true;
		
		return false;
	}

	/**
	 * Returns the row's multipart_sent string, or null when the row is missing or the query fails.
	 */
	private String getMessageParts(int messageId) {
		Cursor cursor = null;
		try {
			cursor = database.query("sending_mms_v2", MULTIPART_PROJECTION, 
					 "_id=?", new String[] { String.valueOf(messageId) }, null, null, 
					 null );
			if (cursor == null || !cursor.moveToFirst()) { return null; }
			
			String multiparts = cursor.getString(0);
			return multiparts;
		}catch (Exception e) {
			if (Logger.enabled) Logger.error(TAG, "Error getMessageParts for message " + messageId + " : "+e.getMessage(), e);
		}finally {
			if (cursor != null) { cursor.close(); }
		}		
		return null;
	}

	/**
	 * Removes part i from the row's pending-part list. With nothing stored it writes nothing, so
	 * isSentAllParts already reports true.
	 */
	public void markAsSentMessagePart(int id, int i) {
		if (Logger.enabled) Logger.d(TAG, "markAsSentMessagePart id="+id+" part="+i);
		String multiparts = getMessageParts(id);
		if (!TextUtils.isEmpty(multiparts)) {
			updateMultipartParts(id, removePart(multiparts, i));
		} 
	}

	/**
	 * Overwrites multipart_sent for one row; an empty string marks all parts sent for
	 * isSentAllParts.
	 */
	public void updateMultipartParts(int id, String multiparts) {
		try
		{
			ContentValues values = new ContentValues();
			values.put("multipart_sent", multiparts);
			database.update("sending_mms_v2", values, 
					"_id=?", new String[] { String.valueOf(id) });
			if (Logger.enabled) Logger.d(TAG, "UpdateMultipartParts for message id="+id+" parts="+multiparts);
		} catch (Exception e)
		{
			if (Logger.enabled) Logger.warn(TAG, "UpdateMultipartParts : "+e.toString());
		}
	}

	/**
	 * Rebuilds the list without every part equal to i, keeping a trailing bar. For example,
	 * "0|1|2" with i = 1 gives "0|2|", and "1|" with i = 1 gives "". A part that is not an integer
	 * throws NumberFormatException to the caller.
	 */
	private String removePart(String multiparts, int i) {
		if (TextUtils.isEmpty(multiparts))
			return "";
		StringBuilder builder = new StringBuilder();
		for(String str : multiparts.split("\\|"))
		{
			if(Integer.parseInt(str)!=i){
				builder.append(str);
				builder.append("|");
			}
		}
		return builder.toString();
	}	
	
	/**
	 * Returns an open UTF-8 writer on a new .csv file under export/stat; the caller must close it.
	 * On any failure it has already sent onText(2, ...) and returns null.
	 */
	private OutputStreamWriter createExportWriter(String fileName, TextCallback callback) {
		OutputStreamWriter writer = null;
		try {
			// isValidFileName checked the same name with ".csv" added, so the checked and created
			// names match.
			fileName = fileName + ".csv";
			File exportDirectory = FileUtils.getExportDirectory("export/stat", -1);
			if (!exportDirectory.exists()) {
				// mkdir creates only the last directory level, so the parent must already exist.
				exportDirectory.mkdir();
			}
			Logger.d(TAG,"output directory path="+exportDirectory.getPath().toString());
			File saveFile = new File(exportDirectory != null ? exportDirectory : new File("/mnt/sdcard"), fileName);
			// An existing file is never overwritten; the user gets the duplicate-name message
			// instead.
			if(saveFile.exists())
			{
				Logger.d(TAG,"exportSentLogs duplicate file name. return error.");
				callback.onText(2, context.getResources().getString(R.string.export_logs_file_name_duplicate));
				return null;
			}
			boolean isSuccess = saveFile.createNewFile();
			Logger.d(TAG,"createNewFile created="+isSuccess);
			FileOutputStream outputStream = new FileOutputStream(saveFile);
			writer = new OutputStreamWriter(outputStream, "UTF-8");			
		} catch (Exception ex) {
			Logger.error(TAG, "exportSentLogs create FileOutputStream exception=" + ex.getMessage(), ex);
			callback.onText(2, context.getResources().getString(R.string.export_logs_general_error));
		}
		return writer;
	}
	
	/**
	 * Rejects empty names and names that, with ".csv" appended, contain anything but ASCII
	 * letters, digits, dot, underscore or hyphen. It sends onText(2, ...) itself before returning
	 * false.
	 */
	private boolean isValidFileName(String fileName, TextCallback callback)
	{
		if(TextUtils.isEmpty(fileName))
		{
			callback.onText(2, context.getResources().getString(R.string.export_logs_not_valid_file_name));
			return false;
		}
		
		final String csvFileName = fileName + ".csv";
		try
		{
			// matches() must cover the whole string. "report_1" passes as "report_1.csv", while
			// "my report" fails on the space.
			boolean foundMatch = csvFileName.matches("^[a-zA-Z0-9[.][_][-]]+");
			Logger.d(TAG, "exportSentLogs foundMatch="+foundMatch);
			
			if(!foundMatch)
			{
				callback.onText(2, context.getResources().getString(R.string.export_logs_not_valid_file_name));
				return false;
			}		
		}catch(PatternSyntaxException pse)
		{
			Logger.error(TAG,"exportSentLogs PatternSyntaxException="+pse.getMessage(), pse);
		}
		
		return true;
	}

	/**
	 * Logs every row of the table through AppDatabase.printTable; used around the resend updates
	 * to show their effect.
	 */
	public void printTable(String tag) {
		Logger.d(TAG, "\n #### start print table "+tag);
		AppDatabase.printTable(database, "sending_mms_v2");
		Logger.d(TAG, "#### end print table\n");
	}

	/**
	 * Returns an open cursor on the run's pending rows (status 1, error_type -1), the state both
	 * insert and resend produce; the caller must close it. Exceptions are not caught here.
	 */
	public Cursor getSendingMessages(String[] projection, long profileId, int runId) {
		if (Logger.enabled) Logger.d(TAG, "getSendingMessages profileId="+profileId+" runId="+runId);
		
		String selection = "status=? AND error_type=? AND profile_id=? AND run_id=?";
		String[] selectionArgs = { 
			String.valueOf(1), 
			String.valueOf(-1), 
			String.valueOf(profileId),
			String.valueOf(runId)
		};
					
		return database.query("sending_mms_v2", projection, selection, selectionArgs, null, null, null, null);
	}

	/**
	 * Plain delegate to addWithBitmap, so no lookup key or keywords are stored.
	 */
	public long addResponseWithBitmap(int profileId, int runId, int type, String profileName, int categoryId, String contactNumber, int messageId, String contactName, byte[] bitmap) {
		return addWithBitmap(profileId, runId, type, profileName, categoryId, contactNumber, messageId, contactName, bitmap);
	}
	/**
	 * Short-name delegate to exportGeneralLogs.
	 */
	public void exportGeneral(String fileName, TextCallback callback) { exportGeneralLogs(fileName, callback); }
	/**
	 * Short-name delegate to exportSentDetailLogs.
	 */
	public void exportDetail(String fileName, long profileId, int runId, TextCallback callback) { exportSentDetailLogs(fileName, profileId, runId, callback); }
	/**
	 * Short-name delegate to deleteSentMessagesById.
	 */
	public void deleteMessage(long recordId) { deleteSentMessagesById(recordId); }
}
