/*
 * Records the sent status of one outgoing SMS part, named by the "messageid" and "messagePartId"
 * extras, in the sending-messages table. Each arriving part is marked sent first. A success or
 * unrecognised result code then goes to handleSmsSent, which acts only once all parts of the
 * message are recorded. It then sets the final status, updates the widget and calls
 * ResponseHandler.finishSending. Error codes fall through to one shared branch that either flags
 * the message with an error type while parts are still outstanding or marks the whole message
 * failed at once.
 */
package com.zalneren.callsautoresponder.response;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;

import com.zalneren.callsautoresponder.callreceiver.ResponseHandler;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.SendingMmsMessage;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.screen.Diagnostic;

/**
 * Methods of BroadcastReceiver are called on the main application thread and
 * must not perform lengthy operations. They must also not start interruptible
 * or long-running threads.
 */
public class SmsSentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // These defaults stay in place if reading the result code or the extras throws: a part id
        // of -1 skips part marking below, and a sending id of -1 is what the table calls then
        // receive.
        int resultCode = 0;
        long sendingId = -1;
        int messagePartId=-1;
        try {
            resultCode = getResultCode();
            // The sending id is read as a long but narrowed with (int) casts for every table call
            // below.
            sendingId = intent.getLongExtra("messageid", -1);
            messagePartId = intent.getIntExtra("messagePartId", -1);
        } catch (Exception ex) {
            if (Logger.enabled) {
                Logger.error("SmsSentReceiver", "onReceive Exception " + ex.getMessage(), ex);
            }
        }
        if (Logger.enabled) {
            String msg  = "onReceive result " + resultCode + " sending id=" + sendingId
                            + " partId=" + messagePartId;
            Logger.debug("SmsSentReceiver", msg);           
        }
        AppDatabase db = AppDatabase.getInstance(context);
        SendingMessagesTbl tbl = db.sendingMessages();
        // A missing part id (-1) skips marking, so isSentAllParts afterwards reflects only the
        // parts recorded by earlier broadcasts.
        if (messagePartId >= 0) {
            tbl.markAsSentMessagePart((int) sendingId, messagePartId);
        }
        switch (resultCode) {
	        case Activity.RESULT_OK:
	        	try {
                    // Exceptions from the bookkeeping are only logged, so a failure here ends the
                    // broadcast quietly instead of propagating.
                    handleSmsSent(context, sendingId, tbl, (int) sendingId);
	        		if (Logger.enabled) {
	        			Logger.debug("SmsSentReceiver", "Sms sent. RESULT_OK");
	        		}
	        	} catch (Exception e) {
	        		if (Logger.enabled) {
	        			Logger.debug("SmsSentReceiver", "Sms sent ERROR: " + e.getMessage());
	        		}
	        	}
	            return;

	        // all error codes fall through to the shared error handling below
	        case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                // This label is logged without the Logger.enabled guard, and control then falls
                // through the next cases; each later case logs only when resultCode is its own
                // code. For example, RESULT_ERROR_NO_SERVICE enters at the next case, logs once,
                // and passes the NULL_PDU and RADIO_OFF checks silently before reaching the shared
                // handling.
                Logger.debug("SmsSentReceiver", "onReceive RESULT_ERROR_GENERIC_FAILURE");

	        case SmsManager.RESULT_ERROR_NO_SERVICE:
                if (resultCode == SmsManager.RESULT_ERROR_NO_SERVICE) {
                    Logger.debug("SmsSentReceiver", "onReceive RESULT_ERROR_NO_SERVICE");
                }

	        case SmsManager.RESULT_ERROR_NULL_PDU:
                if (resultCode == SmsManager.RESULT_ERROR_NULL_PDU) {
                    Logger.debug("SmsSentReceiver", "onReceive RESULT_ERROR_NULL_PDU");
                }

	        case SmsManager.RESULT_ERROR_RADIO_OFF:
                if (resultCode == SmsManager.RESULT_ERROR_RADIO_OFF) {
                    Logger.debug("SmsSentReceiver", "onReceive RESULT_ERROR_RADIO_OFF");
                }
	        	// While other parts of a multipart message are still outstanding, only error type
	        	// 1 is stored. When the last part later succeeds, handleSmsSent sees that flag and
	        	// marks the message failed. Otherwise the message is set straight to status 3 with
	        	// error 1.
	        	if (messagePartId >= 0 && !tbl.isSentAllParts((int) sendingId)) {
	        		tbl.updateMessageErrorType((int) sendingId, 1);
	        	} else {
                    tbl.updateMessageStatus((int) sendingId, 3, 1);
                    SendingMmsMessage smsMsg = tbl.getSendingMessageById(sendingId);
                    // The profile-finished notice goes out only when the message has status type 2
                    // and the database reports that the contact has already been responded to.
                    if (smsMsg != null
                            && smsMsg.getStatusType() == 2
                            && db.isContactResponded(smsMsg.getProfileId(), smsMsg.getContactId())) {
                        // send notify profile stopped
                        StatusHandlerUtils
                                .sendFinishedProfile(false, context, smsMsg.getProfileId(), 2);
                    }
	        	}
	            return;

	        // An unknown result is handled like RESULT_OK, but without the try/catch, so an
	        // exception from handleSmsSent leaves onReceive.
	        default:
                if (Logger.enabled) {
                    Logger.debug("SmsSentReceiver", "Unknown sms sent status received. Treat us sucessfull.");
                }
                handleSmsSent(context, sendingId, tbl, (int) sendingId);
	            return;
        }
    }

    /**
     * Both callers pass the same id as sendingId and messageId. The method does nothing until
     * every part of the message is recorded as sent, so for a three-part SMS only the third
     * broadcast reaches the code below.
     */
    private void handleSmsSent(Context context, long sendingId, SendingMessagesTbl tbl, int messageId) {
        Logger.debug("SmsSentReceiver", "handleSmsSentSucessfull id=" + sendingId);
        if (tbl.isSentAllParts((int) messageId)) {
            SendingMmsMessage smsMsg = tbl.getSendingMessageById(sendingId);
            if (smsMsg == null) {
                return;
            }

            Message response = AppDatabase.getInstance(context).messageDao().getMessage(smsMsg.getMessageId());
            String smsText = null;
            String sendTo = null;
            if (response != null) {
                // The prefixed text is used only for the native-save notification. It stays null
                // when the message row has no matching response text.
                smsText = context.getString(R.string.save_to_native_prefix) + response.getText();
            }
            if (UiConst.isSaveSmsInNative(context)) {
                sendTo = smsMsg.getPhoneNumber();
            }

            // a sent diagnostic test message is reported to the diagnostic screen
            if (Diagnostic.isActive() && response != null && response.getText() != null) {
                // When the diagnostic screen is active and the sent text equals the diagnostic
                // test string, the test is reported and sending finishes without touching the
                // status or the widget.
                String diagMsg = context.getResources().getString(R.string.diagnostic_test_message);
                if (response.getText().equals(diagMsg)) {
                    Diagnostic.notifyTestSent();
                    ResponseHandler.finishSending(context, smsMsg);
                    return;
                }
            }

            // Error type 1, left by an earlier failed part, turns the whole message into a failure
            // (status 3, error 1). Otherwise it gets status 2 and the widget counter is
            // incremented. With native saving on, the table status is not written here and only
            // showSmsNotification is called, with flag 64 or 0.
            if (tbl.getMessageErrorType((int) messageId) != 1) {
                if (UiConst.isSaveSmsInNative(context)) {
                    //Just show the notification but don't update the DB
                    showSmsNotification(context, sendTo, smsText, 64);
                } else {
                    tbl.updateMessageStatus((int) messageId, 2, 0);
                }
                StatusHandlerUtils.incrementAndUpdateWidget(context, sendingId);
            } else {
                if (UiConst.isSaveSmsInNative(context)) {
                    //Just show the notification but don't update the DB
                    showSmsNotification(context, sendTo, smsText, 0);
                } else {
                    tbl.updateMessageStatus((int) messageId, 3, 1);
                }
            }
            // Runs after both the success and the failure outcome, but only once all parts have
            // been sent.
            ResponseHandler.finishSending(context, smsMsg);
        }
    }

    private void showSmsNotification(Context context, String sendTo, String smsText, int flags) {
    }
}
