package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.database.Cursor;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.screen.ReportsList;

public class ResponseHandler {
    private static final String TAG = "ResponseHadler";

    /**
     * A null message is logged first and then ignored.
     */
    public static void finishSending(Context context, SendingMmsMessage message) {
        if (Logger.enabled) {
            Logger.d(TAG, "finishSending msg " + message);
        }
        if (message == null) {
            return;
        }
        AppDatabase dbHelper = AppDatabase.getInstance(context);
        // A sent message refreshes the profile status and is removed from the sending queue. The
        // early return skips the report refresh.
        if (message.isSent()) {
            dbHelper.getStatusTable().update(context, message.getProfileId());
            dbHelper.getSendingMessagesTable().deleteMessage(message.getId());
            return;
        }
        // The profile moves to state 2 only when this message has send status 2 and the run still
        // holds failed messages.
        if (message.getSendStatus() == 2 && dbHelper.hasFailedMessages(message.getProfileId(), message.getRunId())) {
            StatusHandlerUtils.updateProfileState(true, context, message.getProfileId(), 2);
        }
        ReportsList.refreshList();
    }

    public static void send(Context context, final int sentType, final int id) {

    }

    public static void resendMessage(final Context context, final int messageId) {
        AppDatabase dbHelper = AppDatabase.getInstance(context);
        SendingMmsMessage message = dbHelper.getSendingMessagesTable().getSendingMessageById(messageId);
        // Throws if no message has this id. The message is handed to send(), whose body is empty.
        send(context, message.getSentType(), message.getId());
    }

    public static void notifySent(Context context, long profileId) {

    }

    public static void resendMessages(final Context context, final long profileId, final int runId) {
        if (Logger.enabled) {
            Logger.d(TAG, "resend profileId=" + profileId + " runId=" + runId);
        }
        Cursor sendingMessagesCursor = null;
        try {
            AppDatabase dbHelper = AppDatabase.getInstance(context);

            sendingMessagesCursor = dbHelper
                    .getSendingMessagesTable()
                    .getSendingMessages(
                            SendingMessagesTbl.ID_SEND_TYPE_PROJECTION,
                            profileId, runId);

            // A null cursor is only logged. The loop below then throws NullPointerException, and
            // the catch block logs it.
            if (sendingMessagesCursor == null) {
                if (Logger.enabled) {
                    Logger.d(TAG, "No messages to resend. Cursor is NULL.");
                }
            }

            while (sendingMessagesCursor.moveToNext()) {
                // Column order comes from ID_SEND_TYPE_PROJECTION: id at 0, send type at 1.
                int id = sendingMessagesCursor.getInt(0);
                int sentType = sendingMessagesCursor.getInt(1);

                send(context, sentType, id);
            }

        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.e(TAG, "resend Exception=" + e.getMessage(), e);
            }
        } finally {
            if (sendingMessagesCursor != null) {
                sendingMessagesCursor.close();
            }
        }
    }

    public static void onRunFinished(final Context context, int runId) {

    }

}
