/*
 * Sends queued replies that are stored in the sending-messages table. send loads a queued row and
 * its Message text, fills in contact placeholders and hands the text to SmsManager, either whole
 * or split into parts, with pending intents that route each part's result to SmsSentReceiver and
 * SmsDeliveredReceiver. resendMessage, notifySent and resendMessages all call send, starting from
 * one id or from a profile and run query. finishSending settles a row once its outcome is known,
 * and onRunFinished refreshes the reports list and both widget types. The class keeps no state of
 * its own; everything lives in AppDatabase tables.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.ContactPlaceholders;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.response.SmsDeliveredReceiver;
import com.zalneren.callsautoresponder.response.SmsSentReceiver;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponder.widget.OneStatusWidget;

import java.util.ArrayList;

public class ResponseHandler {
    private static final String TAG = "ResponseHadler";

    /**
     * A null message does nothing. A sent message updates the profile's status row and is deleted
     * from the sending table, and nothing else happens. Otherwise, when its send status is 2 and
     * the database reports failed messages for the same profile and run, the profile state is
     * updated with code 2. Only the path for a message that was not sent refreshes the reports
     * list.
     */
    public static void finishSending(Context context, SendingMmsMessage message) {
        if (Logger.enabled) {
            Logger.d(TAG, "finishSending msg " + message);
        }
        if (message == null) {
            return;
        }
        AppDatabase dbHelper = AppDatabase.getInstance(context);
        if (message.isSent()) {
            dbHelper.getStatusTable().update(context, message.getProfileId());
            dbHelper.getSendingMessagesTable().deleteMessage(message.getId());
            return;
        }
        if (message.getSendStatus() == 2 && dbHelper.hasFailedMessages(message.getProfileId(), message.getRunId())) {
            StatusHandlerUtils.updateProfileState(true, context, message.getProfileId(), 2);
        }
        ReportsList.refreshList();
    }

    /**
     * Sends one queued message by SMS. Each part carries the row id and its part index to
     * SmsSentReceiver and SmsDeliveredReceiver; a single-part message has part index -1.
     */
    public static void send(Context context, final int sentType, final int id) {
        if (Logger.enabled) {
            Logger.d(TAG, "send id=" + id + " sentType=" + sentType);
        }
        AppDatabase dbHelper = AppDatabase.getInstance(context);
        SendingMessagesTbl sendingMessagesTbl = dbHelper.getSendingMessagesTable();
        SendingMmsMessage message = sendingMessagesTbl.getSendingMessageById(id);
        // The response == null test comes first in the check below, so message.getPhoneNumber() is
        // never reached when the row itself is missing. A missing row, a missing Message and an
        // empty number all take the same branch.
        Message response = message == null ? null : dbHelper.getMessageTable().getMessageById(message.getMessageId());
        if (response == null || TextUtils.isEmpty(message.getPhoneNumber())) {
            if (Logger.enabled) {
                Logger.d(TAG, "send nothing to send for id=" + id);
            }
            // The row gets status 3 with second argument 1. The catch block below applies the same
            // update when sending throws.
            sendingMessagesTbl.updateMessageStatus(id, 3, 1);
            return;
        }
        // Placeholders are filled for this recipient's number, so the same Message can give a
        // different text per row.
        String text = ContactPlaceholders.fillPlaceholders(context, response.getText(), message.getPhoneNumber());
        SmsManager smsManager = SmsManager.getDefault();
        try {
            // With use7bitOnly false, calculateLength returns the number of SMS segments at index
            // 0, and more than one segment takes the multipart path. Example: a 200-character GSM
            // 7-bit text needs two segments, so it is split and sent as two parts.
            if (SmsMessage.calculateLength(text, false)[0] > 1) {
                ArrayList<String> parts = smsManager.divideMessage(text);
                StringBuilder pendingParts = new StringBuilder();
                ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                ArrayList<PendingIntent> deliveredIntents = new ArrayList<PendingIntent>();
                for (int i = 0; i < parts.size(); i++) {
                    // The pending-parts string lists each part index followed by a bar, so three
                    // parts give "0|1|2|". It is written to the row before the send call, so it is
                    // stored before any part's result intent can fire.
                    pendingParts.append(i).append("|");
                    sentIntents.add(resultIntent(context, SmsSentReceiver.class, id, i));
                    deliveredIntents.add(resultIntent(context, SmsDeliveredReceiver.class, id, i));
                }
                sendingMessagesTbl.updateMultipartParts(id, pendingParts.toString());
                smsManager.sendMultipartTextMessage(message.getPhoneNumber(), null, parts, sentIntents, deliveredIntents);
            } else {
                // The single-segment path writes no pending-parts string to the row.
                smsManager.sendTextMessage(message.getPhoneNumber(), null, text,
                        resultIntent(context, SmsSentReceiver.class, id, -1),
                        resultIntent(context, SmsDeliveredReceiver.class, id, -1));
            }
        } catch (Exception e) {
            Logger.e(TAG, "send Exception=" + e.getMessage(), e);
            sendingMessagesTbl.updateMessageStatus(id, 3, 1);
        }
    }

    private static PendingIntent resultIntent(Context context, Class<?> receiver, int id, int partId) {
        Intent intent = new Intent(context, receiver);
        intent.setData(Uri.parse("sms-result://" + id + "/" + partId));
        intent.putExtra("messageid", (long) id);
        intent.putExtra("messagePartId", partId);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The row is loaded here only to pass its own sent type and id back into send, which reads the
     * row again.
     */
    public static void resendMessage(final Context context, final int messageId) {
        AppDatabase dbHelper = AppDatabase.getInstance(context);
        SendingMmsMessage message = dbHelper.getSendingMessagesTable().getSendingMessageById(messageId);
        // Throws if no message has this id.
        send(context, message.getSentType(), message.getId());
    }

    /**
     * Sends the queued message with this sending id.
     */
    public static void notifySent(Context context, long sendingId) {
        // When no row has this id, nothing is sent and nothing is logged.
        SendingMmsMessage message = AppDatabase.getInstance(context).getSendingMessagesTable().getSendingMessageById(sendingId);
        if (message != null) {
            send(context, message.getSentType(), message.getId());
        }
    }

    public static void resendMessages(final Context context, final long profileId, final int runId) {
        if (Logger.enabled) {
            Logger.d(TAG, "resend profileId=" + profileId + " runId=" + runId);
        }
        Cursor sendingMessagesCursor = null;
        try {
            AppDatabase dbHelper = AppDatabase.getInstance(context);

            // The loop below reads this projection by position: column 0 is the row id and column
            // 1 is the sent type. The column order of ID_SEND_TYPE_PROJECTION must therefore stay
            // as it is.
            sendingMessagesCursor = dbHelper
                    .getSendingMessagesTable()
                    .getSendingMessages(
                            SendingMessagesTbl.ID_SEND_TYPE_PROJECTION,
                            profileId, runId);

            if (sendingMessagesCursor == null) {
                if (Logger.enabled) {
                    Logger.d(TAG, "No messages to resend. Cursor is NULL.");
                }
            }

            // Rows are sent one at a time. An exception that escapes send ends the loop for the
            // remaining rows, is logged only when logging is enabled, and the cursor is still
            // closed in finally.
            while (sendingMessagesCursor.moveToNext()) {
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

    /**
     * A finished run is shown in the reports and the widgets.
     */
    public static void onRunFinished(final Context context, int runId) {
        // runId appears only in the log line. The refresh covers the reports list and both widget
        // classes, whichever run finished.
        if (Logger.enabled) {
            Logger.d(TAG, "onRunFinished runId=" + runId);
        }
        ReportsList.refreshList();
        CallsAutoresponderWidget.updateWidgets(context);
        OneStatusWidget.updateWidgets(context);
    }

}
