package com.zalneren.callsautoresponder.callreceiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Patterns;

import androidx.core.content.ContextCompat;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.R;
import app.logging.Logger;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.ActiveProfileTimesData;
import com.zalneren.callsautoresponder.data.BlockData;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.ContactPlaceholders;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.ActiveProfilesNextTimesTable;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.db.KeyToTimeTable;
import com.zalneren.callsautoresponder.db.SendingMessagesTbl;
import com.zalneren.callsautoresponder.screen.AlarmDialog;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;
import com.zalneren.callsautoresponder.utils.SharedPreferenceData;
import com.zalneren.callsautoresponder.widget.CallsAutoresponderWidget;
import com.zalneren.callsautoresponder.widget.OneStatusWidget;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Instances carry the context, database and notification handler used by handleAction and its
 * private instance helpers. Every static method instead fetches AppDatabase, SettingsHandler and
 * NotificationHandler from the context it is given, so static callers need no instance.
 */
public class StatusHandlerUtils {
    /**
     * Single static receiver for the status toast text built by showStatusToast.
     * setMessageListener replaces it and clearMessageListener empties it; while it is null the
     * text is dropped.
     */
    private static MessageListener messageListener;
    private AppDatabase database;
    private Context context;
    private NotificationHandler notificationHelper;
    /**
     * Group 1 takes everything before the last parenthesised run of one to three digits, because
     * the leading .+ is greedy. removeUnreadIncomingSmsNumber applies it to contact names only.
     */
    private static final Pattern bracketedNumberPattern = Pattern.compile("(.+)\\(\\d?\\d?\\d\\)");


    /**
     * Monitor shared by getConcurrentRingerNotifVolume, which waits on it, and that method's
     * result receiver, which notifies it once the reported volumes are stored.
     */
    public static Object lock = new Object();

    //ringer and notification volumes reported by a concurrent responder app
    private static int concurrentRingerVolume = -1;
    /**
     * A value of -1 means nothing was reported. setRingerAndVibrationByProfile uses these values
     * only when one is above 0, and resetConcurrentVolumes puts all three back to -1 after each
     * use, so one activation cannot pick up another's reply.
     */
    private static int concurrentNotifVolume = -1;
    private static int concurrentRingerMode = -1;

    /**
     * initialize fills the instance fields here, so handleAction and the other instance methods
     * can rely on database, context and notificationHelper being set.
     */
    public StatusHandlerUtils(Context context) {
        initialize(context);
    }

    /**
     * Hands the finished sentence and the speech rate to TextToSpeachService.startSpeaking.
     * speakMessage builds the sentence, so this method only logs and forwards.
     */
    private static void startTextToSpeech(Context context, float speechRate, String message) {
		Logger.debug("StatusHandlerUtils", "startTextToSpeachService message=" + message);
		TextToSpeachService.startSpeaking(context, speechRate, message);
	}


    /**
     * Resolves a sender into {number, name}. A number-like phoneNumber wins; otherwise a
     * number-like contactNameOrPhone is used as the number, or else the number is looked up by
     * display name. The name is looked up by number when contactNameOrPhone is number-like, and is
     * taken as given otherwise. When phoneNumber is not number-like and contactNameOrPhone is
     * "Ann(2)", the name becomes "Ann" and the number comes from the display-name lookup for
     * "Ann".
     */
    private static String[] getPhoneNumberAndContactName(Context context, String phoneNumber, String contactNameOrPhone) {
        boolean phoneNumberIsNumber = CallsAutoresponderApplication.isPhoneNumber(phoneNumber);
        boolean contactNameIsNumber = CallsAutoresponderApplication.isPhoneNumber(contactNameOrPhone);


        // Only names have a bracketed count stripped. Number-like values stay as they are, so the
        // lookups below see the raw number.
        if (!contactNameIsNumber) {
            contactNameOrPhone = removeUnreadIncomingSmsNumber(contactNameOrPhone.trim());
        }

        String number = "";

        if (!phoneNumberIsNumber) {
            if (contactNameIsNumber) {
                number = contactNameOrPhone;
            } else {
                number = ContactHelper.getContactPhoneByDisplName(context, contactNameOrPhone);
            }
        } else {
            number = phoneNumber;
        }

        String contactName = "";
        if (contactNameIsNumber) {
            contactName = ContactHelper.getContactDisplayNameByPhoneNumber(context, contactNameOrPhone);
        } else {
            contactName = contactNameOrPhone;
        }

        // Either lookup may yield null. Both results are turned into empty strings, so
        // trimBidiMarks and the callers' isEmpty checks and key building always get a String.
        if (contactName == null) {
            contactName = "";
        }
        if (number == null) {
            number = "";
        }
        Logger.info("StatusHandlerUtils", "getPhoneNumberAndContactName return phone=" + number + " contactName=" + contactName);
        // Isolate marks are cut from both values, so one sender yields the same keys and lookups
        // whether or not its text carried them.
        return new String[]{trimBidiMarks(number), trimBidiMarks(contactName)};
    }

    /**
     * Lighter variant used by the keyword path. A single isPhoneNumber test picks which side is
     * looked up, with no bracket stripping, null defaulting or isolate trimming. Number-like input
     * gives {input, name lookup}; any other input gives {phone lookup, input}.
     */
    private static String[] getPhoneAndContactName(Context context, String contactNameOrPhoneNumber) {
        boolean isPhone = CallsAutoresponderApplication.isPhoneNumber(contactNameOrPhoneNumber);
        return new String[]{
                isPhone ? contactNameOrPhoneNumber : ContactHelper.getContactPhoneByDisplName(context, contactNameOrPhoneNumber),
                isPhone ? ContactHelper.getContactDisplayNameByPhoneNumber(context, contactNameOrPhoneNumber) : contactNameOrPhoneNumber};
    }

    /**
     * Builds the per-sender key that isTimeDifferenceValid matches and insertKeysToTimeTable
     * writes: action "A" and key "P" give "A;P". trim acts on the whole joined string, so it
     * removes whitespace only at the two ends.
     */
    private static String buildActionPhoneKey(String actionOnKeyword, String key) {
        return (actionOnKeyword + ";" + key).trim();
    }

    /**
     * Builds the per-sender-and-text key: "A", "P" and "hi" give "A;P;hi". The checks in
     * isTimeDifferenceValid and mustMessageRespond and the write in insertKeysToTimeTable all go
     * through this builder. A change here must stay identical on every side, or the checks stop
     * finding earlier replies.
     */
    private static String buildActionPhoneTextKey(String actionOnKeyword, String phone, String text) {
        return new StringBuilder(actionOnKeyword).
                append(";")
                .append(phone)
                .append(";")
                .append(text)
                .toString()
                .trim();
    }


    /**
     * Rejects an event that repeats a recent one and returns false on the first match. Two windows
     * are checked against KeyToTimeTable. First, the action-and-sender key within 2000 ms, so any
     * two events from one sender on one channel closer than that count as one. Second, the action,
     * sender and text key within a longer window. getMessageResponse and getKeywordProfileResponse
     * both call this before any other filter.
     */
    private static boolean isTimeDifferenceValid(SharedPreferenceData settingsData, KeyToTimeTable keyToTimeTable, long timeOfReceiving, String actionOnKeyword, String phone, String text) {
        Logger.debug("StatusHandlerUtils", "isTimeDiffrenceValid action=" + actionOnKeyword + " key=" + phone + " text=" + text);
        final long timeDiff = 2000L;
        String phoneByActionKey = buildActionPhoneKey(actionOnKeyword, phone);


        if (keyToTimeTable.isRespondedWithin(phoneByActionKey, timeOfReceiving, timeDiff)) {
            Logger.debug("StatusHandlerUtils", "isTimeDiffrenceValid phoneByActionKey=" + phoneByActionKey + " was answerd before. Time difference less than 2000 ms");
            return false;
        }


        String phoneAndTextByActionKey = buildActionPhoneTextKey(actionOnKeyword, phone, text);
        // With a reply delay the text window grows by that delay: respondDelaySeconds 5 gives 5 *
        // 1000 + 20000 = 25000 ms. Without a delay the window stays at 20000 ms.
        int diffTime = (settingsData.respondHasDelay ?
                (settingsData.respondDelaySeconds * 1000 + 20000)
                    :
                 20000);
        if (keyToTimeTable.isRespondedWithin(phoneAndTextByActionKey, timeOfReceiving, diffTime)) {
            Logger.debug("StatusHandlerUtils", "isTimeDiffrenceValid phoneAndTextByActionKey=" + phoneAndTextByActionKey + " was answerd before. Time difference less than 20000 ms");
            return false;
        }


        Logger.debug("StatusHandlerUtils", "isTimeDiffrenceValid return true");
        return true;
    }

    /**
     * Queues ACTION_OFF for profileId, which handleAction routes to deactivateProfileAction. The
     * send* methods all build an Intent for StatusHandler carrying an action string matched in
     * handleAction, then hand it to runJob.
     */
    public static void sendDeactivateProfile(boolean appInBackground, Context context, int profileId) {
        Logger.debug("StatusHandlerUtils", "remove Profile " + profileId);

        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_OFF");
        intent.putExtra("profile_id", profileId);

        runJob(appInBackground, context, intent);
    }

    /**
     * Returns the concurrent-app fields to the -1 "nothing reported" state once they have been
     * applied.
     */
    private static void resetConcurrentVolumes() {
        concurrentRingerVolume = -1;
        concurrentNotifVolume = -1;
        concurrentRingerMode = -1;
    }

    /**
     * Puts the status name into the template by plain replacement of "%s", so any other format
     * specifier in the template stays as literal text. With no listener registered, the text goes
     * nowhere.
     */
    private void showStatusToast(int profileId, int stringResource) {
        Profile statusProfile = database.getProfile(profileId, false);
        Status status = statusProfile.getStatus();
        String message = context.getString(stringResource).replace("%s", status.getName());

        if(messageListener != null) {
            messageListener.onMessageReady(message);
        }

    }

    /**
     * Turns off every active profile of statusType, deactivating each one and cancelling its
     * alarms. Ringer restoration and the stop broadcast run once after the loop, and only if at
     * least one stopped profile was in silent mode. Type 3 then drops the application-active and
     * keyword notifications, type 1 recomputes the application-active notification, and other
     * types leave notifications alone.
     */
    private void actionAllOff(int statusType) {
        Logger.debug("StatusHandlerUtils", "actionAllOff type=" + statusType);

        ArrayList<Profile> allRuningNow = database.getProfilesTbl().getActiveProfilesByType(statusType);
        boolean needRestore = false;
        SharedPreferenceData tData = new SharedPreferenceData(context);

        for (Profile nextProfile : allRuningNow) {
            deactivateProfile(context, nextProfile.getId(), true);

            if (nextProfile.isSilentMode()) {
                needRestore = true;
            }

            // For run mode 2 profiles, the unfinished sending rows for their current run days are
            // marked as errors through setNotFinishedSentMessagesToError.
            if (nextProfile.getRunMode() == 2) {
                database.getSendingMessagesTbl().setNotFinishedSentMessagesToError(nextProfile.getId(), nextProfile.getRunDays());
            }
        }
        if (needRestore) {
            restoreRingerAndVibration(context, tData.turnOffVibration, tData.turnOffRinger);
            sendStopProfileWorking(context);
        }
        if (statusType == 3) {
            notificationHelper.deleteApplicationActiveNotification();
            notificationHelper.removeKeywordNotification();
        } else if (statusType == 1) {
            refreshApplicationActiveNotification(context);
        }
    }


    private static boolean isEmailAddress(String emailAddr) {
        return Patterns.EMAIL_ADDRESS.matcher(emailAddr).matches();
    }

    /**
     * Reads the stored respond counter, or 0 if it was never saved. incrementRespondCount raises
     * it, cleanCurrentStatus zeroes it, and refreshAllProfiles may write back an earlier value.
     */
    public static int getRespondCounter(Context context) {
        SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
        int counter = settingsHandler.getInt("respond_counter", 0);
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "getRespondCounter " + counter);
        }
        return counter;
    }


    /**
     * Queues turn_off_debug, which handleAction answers by stopping the debug notification and
     * debug mode.
     */
    public static void sendTurnOffDebug(boolean appInBackground, Context context) {
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("turn_off_debug");

        runJob(appInBackground, context, intent);
    }

    /**
     * Records three rows for the profile at nowTime: the raw key, the action;sender key and the
     * action;sender;text key. The last two are exactly what isTimeDifferenceValid looks up. After
     * this call, the same sender on the same channel is held off for 2000 ms, and the same text
     * for the longer text window.
     */
    public static void insertKeysToTimeTable(String text, long nowTime, KeyToTimeTable keyToTimeTable, Profile profile, String key, String formattedNumberOrContactName, String actionOnKeyword) {
        Logger.info("StatusHandlerUtils", "insertKeysToTimeTable text=" + text + " key=" + key + " formattedNumberOrContactName=" + formattedNumberOrContactName + " actionOnKeyword=" + actionOnKeyword);
        keyToTimeTable.insertData(profile.getId(), key, nowTime);

        String phoneKey = buildActionPhoneKey(actionOnKeyword, formattedNumberOrContactName);
        keyToTimeTable.insertData(profile.getId(), phoneKey, nowTime);

        String textKey = buildActionPhoneTextKey(actionOnKeyword, formattedNumberOrContactName, text);
        keyToTimeTable.insertData(profile.getId(), textKey, nowTime);

    }

    /**
     * Public entry for recording a reply that was made. The sender is resolved as in
     * getMessageResponse and formatted as an international number unless it is a group. When no
     * number is found it falls back to the contact name, so the stored keys match the ones the
     * response path checks.
     */
    public static synchronized void insertResponseToTimeTable(Context context, int messageType, String phoneNumber, String contactNameOrPhoneNumber, String text, Profile profile, boolean isGroup, long nowTime) {
        KeyToTimeTable keyToTimeTable = AppDatabase.getInstance(context).getKeyToTimeTable();
        String[] phoneAndContactName = getPhoneNumberAndContactName(context, phoneNumber, contactNameOrPhoneNumber);
        String formattedNumber = phoneAndContactName[0];
        String contactName = phoneAndContactName[1];
        if (!isGroup) {
            formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(formattedNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        String contactNameKey = TextUtils.isEmpty(contactName) ? "" : contactName;
        insertResponseDataToTimeTbl(keyToTimeTable, messageType, profile, TextUtils.isEmpty(formattedNumber) ? contactNameKey : formattedNumber, text, nowTime);
    }

    /**
     * Passes text both as the raw key and as the text part. The three rows are therefore the text
     * itself, action;sender and action;sender;text, with the action chosen by
     * actionForMessageType.
     */
    private static void insertResponseDataToTimeTbl(KeyToTimeTable keyToTimeTable, int messageType, Profile profile, String formattedNumberOrContactName, String text, long nowTime) {
        Logger.debug("StatusHandlerUtils", "insertResponseDataToTimeTbl");
        insertKeysToTimeTable(text, nowTime, keyToTimeTable, profile, text, formattedNumberOrContactName, actionForMessageType(messageType));
    }


    /**
     * Queues ACTION_ALL_OFF carrying statusType, which handleAction passes to actionAllOff.
     */
    public static void sendRemoveAllProfiles(boolean appInBackground, Context context, int statusType) {
        Logger.debug("StatusHandlerUtils", "removeAllProfiles");

        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_ALL_OFF");
        intent.putExtra("status_type", statusType);

        runJob(appInBackground, context, intent);
    }

    /**
     * Decides whether a keyword profile may answer this sender. WhatsApp (3) and WhatsApp Business
     * (4) first need the status flag for that channel. Then a respond-once setting refuses any
     * sender whose keyByProfileId is already stored, and a reply within the last minTimeDiff
     * minutes also refuses. Other channels are filtered earlier, by doesProfileRespondToType.
     */
    private static boolean mustKeywordRespond(KeyToTimeTable keyToTimeTable, final long timeOfReceiving, boolean respondOnce, int minTimeDiff, int messageType, Profile profile, String formattedNumberOrContactName, String keyByProfileId, String keyword) {
        if (messageType == 3 && !profile.getStatus().isRespondOnWhatsapp()) {
            Logger.debug("StatusHandlerUtils", "Status not respondon Whatsapp. Return.");
            return false;
        }

        if (messageType == 4 && !profile.getStatus().isRespondOnWhatsappBusiness()) {
            Logger.debug("StatusHandlerUtils", "Status not respondon WhatsappBusiness. Return.");
            return false;
        }

        if (respondOnce && keyToTimeTable.containsKey(keyByProfileId)) {
            Logger.debug("StatusHandlerUtils", "Phone=" + formattedNumberOrContactName + " received answer on keyword=" + keyword + " before. Only once ON. Not need send.");
            return false;
        }
        // minTimeDiff is in minutes: 10 becomes 1000 * 60 * 10 = 600000 ms. A value of 0 gives a
        // zero-length window.
        if (keyToTimeTable.isRespondedWithin(keyByProfileId, timeOfReceiving, 1000 * 60 * minTimeDiff)) {
            Logger.debug("StatusHandlerUtils", "Phone=" + formattedNumberOrContactName + " received answer on keyword=" + keyword + " before. MinTimeDiff. Not need send.");
            return false;
        }

        Logger.debug("StatusHandlerUtils", "mustKeywordRespond return true");

        return true;
    }

    /**
     * Runs the responder's filters in a fixed order and returns true only if none of them rejects.
     * The order is: channel group settings, block list, personalized list, respond-once, a
     * 20-second repeat of the same text, the minimum minutes between replies to one sender,
     * contacts-only or non-contacts-only, short and long number limits, and e-mail senders. Every
     * branch is a read-only query that rejects, so reordering them changes which log line explains
     * a refusal but not the result.
     */
    private static boolean mustMessageRespond(Context context, SharedPreferenceData settingsData, long nowTime, int messageType, String formattedNumber, String contactName, String text, Profile profile, boolean isGroup) {
        boolean mustRespond = false;
        String phoneAndText;
        String contactNameKey = TextUtils.isEmpty(contactName) ? "" : contactName;
        // The sender key is the formatted number, or the contact name when no number was resolved.
        // getMessageResponse makes the same choice when it stores the key after replying, which is
        // how the respond-once and minimum-interval checks below find it.
        String contactNameOrPhoneNumber = TextUtils.isEmpty(formattedNumber) ? contactNameKey : formattedNumber;
        phoneAndText = buildActionPhoneTextKey(actionForMessageType(messageType), contactNameOrPhoneNumber, text);


        ContactHelper contactsHandler = ContactHelper.getInstance(context);
        KeyToTimeTable keyToTimeTable = AppDatabase.getInstance(context).getKeyToTimeTable();

        Logger.debug("StatusHandlerUtils", "mustMessageRespond messageType=" + messageType + " " + settingsData.toString());

        // Group messages are refused per channel: WhatsApp (3), WhatsApp Business (4) and Facebook
        // (5) each have their own group setting. Groups on other channels pass this step.
        if (isGroup && !settingsData.respondToWhatsappGroup && messageType == 3) {
            Logger.debug("StatusHandlerUtils", "This profile don't respond to whatsapp group. Do nothink.");
        } else if (isGroup && !settingsData.respondToWhatsappBusinessGroup && messageType == 4) {
            Logger.debug("StatusHandlerUtils", "This profile don't respond to whatsapp business business group. Do nothink.");
        } else if (isGroup && !settingsData.respondToFacebookGroup && messageType == 5) {
            Logger.debug("StatusHandlerUtils", "This profile don't respond to facebook group. Do nothink.");
        } else if (numberIsBlocked(formattedNumber, profile)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "This number is blocked. Do nothink.");
            }
        } else if (settingsData.respondToPersonalizedList && !isNumberInPersonalizedList(contactsHandler, formattedNumber, profile)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "This number not in personilisez list. Respond Only on personilized. Do nothink.");
            }
        } else if (settingsData.respondOnce && keyToTimeTable.containsKey(contactNameOrPhoneNumber)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "This number was responded before. Do nothink.");
            }
        } else if (keyToTimeTable.isRespondedWithin(phoneAndText, nowTime, 20000L)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "This number was responded with time difference < min.");
            }
        } else if (keyToTimeTable.isRespondedWithin(contactNameOrPhoneNumber, nowTime, settingsData.respondAfterMinutes * 60000)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "This number was responded with time difference < min.");
            }
        } else if (!isGroup && settingsData.respondToContactsOnly && !settingsData.respondToNonContactsOnly && !contactsHandler.isContactExistByPhone(formattedNumber)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "This number isn't in the contacts. REplay on Contacts only. Do nothink.");
            }
        } else if (!isGroup && settingsData.respondToNonContactsOnly && !settingsData.respondToContactsOnly && contactsHandler.isContactExistByPhone(formattedNumber)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "This number in the contacts. Ignore all contacts. Do nothink.");
            }
        } else if (!isGroup && !TextUtils.isEmpty(formattedNumber) && settingsData.ignoreShortNumbers && settingsData.shortNumberLength > 0 && formattedNumber.replaceAll("\\D", "").length() < settingsData.shortNumberLength) {
            Logger.debug("StatusHandlerUtils", "This number too short. Do nothink. shorterDigits : " + settingsData.shortNumberLength + " number digits : " + formattedNumber.length());
        } else if (!isGroup && !TextUtils.isEmpty(formattedNumber) && settingsData.ignoreLongNumbers && settingsData.longNumberLength > 0 && formattedNumber.replaceAll("\\D", "").length() > settingsData.longNumberLength) {
            Logger.debug("StatusHandlerUtils", "This number too long. Do nothink. longerDigits : " + settingsData.longNumberLength + " number digits : " + formattedNumber.length());
        } else if (!TextUtils.isEmpty(contactName) && settingsData.notRespondToEmailBySms && isEmailAddress(contactName)) {
            Logger.debug("StatusHandlerUtils", "This contactName is email. Dont reply to emails.");
        } else {
            mustRespond = true;
        }
        Logger.debug("StatusHandlerUtils", "mustMessageRespond : " + mustRespond);
        return mustRespond;
    }


    /**
     * Reads the current responder profile id from the database; -1 means no profile is current.
     */
    public static int getCurrentProfileId(Context context) {
        int id = AppDatabase.getInstance(context).getCurrentProfileId();
        Logger.debug("StatusHandlerUtils", "currentRespProfileId " + id);
        return id;
    }

    /**
     * Resets all current-responder state. No profile is current, the end time is -1, the counter
     * is 0, the stored last-call values are written back, and every KeyToTimeTable row is deleted.
     * Because those rows go too, all duplicate and repeat suppression starts fresh afterwards.
     */
    public static void cleanCurrentStatus(Context context, SettingsHandler settingsHandler) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "cleanCurrentStatus");
        }

        AppDatabase.getInstance(context).setCurrentProfileId(-1);

        settingsHandler.saveLong("responder_end_time", -1L, false);
        settingsHandler.saveInt("respond_counter", 0, true);

        // Builds LastCallState from the four stored last_call values and saves them straight back
        // as they were read.
        new LastCallState(context).save();
        AppDatabase.getInstance(context).getKeyToTimeTable().deleteAll();
    }

    /**
     * Reading incoming messages aloud needs both the readSms setting passed in and
     * UiConst.isReadSms for this app.
     */
    private static boolean isTtsReplyEnabled(Context context, boolean readSms) {
		return readSms && UiConst.isReadSms(context);
	}

    /**
     * Queues ACTION_FINISHED with the profile id and status type. handleAction then tries
     * runProfileRepeat and deactivates the profile when no next run is found.
     */
    public static void sendFinishedProfile(boolean appInBackground, Context context, int finishedRespProfile, int profileType) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "finish working Profile id=" + finishedRespProfile);
        }

        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_FINISHED");
        intent.putExtra("profile_id", finishedRespProfile);
        intent.putExtra("status_type", profileType);

        runJob(appInBackground, context, intent);
    }

    /**
     * A sending run that is over with failed messages finishes its profile of this status type.
     */
    public static void updateProfileState(boolean appInBackground, Context context, int profileId, int profileType) {
        sendFinishedProfile(appInBackground, context, profileId, profileType);
    }

    /**
     * Queues ACTION_ON for the profile. handleAction calls activateProfileAction with
     * setVibrationAndRinger true and then refreshes the notifications.
     */
    public static void sendActivateProfile(boolean appInBackground, Context context, int postponedProfile) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "activateProfile profileId=" + postponedProfile + " appInBackground=" + appInBackground);
        }

        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_ON");
        intent.putExtra("profile_id", postponedProfile);


        runJob(appInBackground, context, intent);
    }

    /**
     * Returns the name that comes before a bracketed count of one to three digits, trimmed. A
     * count of four or more digits, as in "Ann(1234)", does not match, and the input comes back
     * unchanged; any exception also returns the input unchanged.
     */
    private static String removeUnreadIncomingSmsNumber(String contactNameOrPhoneNumber) {
        try {
            // strips a trailing count in brackets, e.g. "Name(3)"
            Matcher m = bracketedNumberPattern.matcher(contactNameOrPhoneNumber);
            if (m.find()) {
                String extractedName = m.group(1);
                Logger.info("StatusHandlerUtils", "removeUnreadIncommingSmsNumber extractedName=" + extractedName);
                return extractedName.trim();
            }
        } catch (Exception e) {
            Logger.errorWithException("StatusHandlerUtils", "removeUnreadIncommingSmsNumber from contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " Exception " + e.getMessage(), e);
        }
        return contactNameOrPhoneNumber;
    }

    /**
     * Compresses the bitmap to PNG into a byte array that is stored with the sending row; the
     * quality value of 100 has no effect on PNG output. A null bitmap gives null, and a failed
     * compression is logged and also gives null.
     */
    private static byte[] bitmapToBytes(Bitmap bm) {
        if (bm == null) {
            return null;
        }
        byte[] b = null;
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
            b = stream.toByteArray();
        } catch (Exception e) {
            Logger.error("StatusHandlerUtils", "bitmap2Bytes exception=" + e.getMessage());
        }
        return b;
    }

    /**
     * Maps a message type to the action prefix used in time-table keys. Types 1 and 3 to 12 each
     * have one. Any other type, 2 included, yields "", which produces keys that begin with ";".
     */
    private static String actionForMessageType(int type) {
        String result = "";
        switch (type) {
            case 1:
                result = "com.zalneren.callsautoresponder.ACTION_ON_SMS";
                break;
            case 3:
                result = "com.zalneren.callsautoresponder.ACTION_ON_WHATSAPP";
                break;
            case 4:
                result = "com.zalneren.callsautoresponder.ACTION_ON_WHATSAPP_BUSINESS";
                break;
            case 5:
                result = "com.zalneren.callsautoresponder.ACTION_ON_FACEBOOK";
                break;
            case 6:
                result = "com.zalneren.callsautoresponder.ACTION_ON_GOOGLE_VOICE";
                break;
            case 7:
                result = "com.zalneren.callsautoresponder.ACTION_ON_HANGOUTS";
                break;
            case 8:
                result = "com.zalneren.callsautoresponder.ACTION_ON_INSTAGRAM";
                break;
            case 9:
                result = "com.zalneren.callsautoresponder.ACTION_ON_TELEGRAM";
                break;
            case 10:
                result = "com.zalneren.callsautoresponder.ACTION_ON_LINKEDIN";
                break;
            case 11:
                result = "com.zalneren.callsautoresponder.ACTION_ON_VIBER";
                break;
            case 12:
                result = "com.zalneren.callsautoresponder.ACTION_ON_SKYPE";
                break;
        }
        return result;
    }

    /**
     * Picks the string resource spoken before a message. WhatsApp and WhatsApp Business share one
     * label, and type 1 and unknown types both use R.string.messageType.
     */
    private static int getMessageTypeLabelRes(int messageType) {
        int res = R.string.messageType;
        switch (messageType) {
            case 1:
                res = R.string.messageType;
                break;
            case 3:
                res = R.string.received_whatsapp_from;
                break;
            case 4:
                res = R.string.received_whatsapp_from;
                break;
            case 5:
                res = R.string.received_facebook_from;
                break;
            case 6:
                res = R.string.received_googlevoice_from;
                break;
            case 7:
                res = R.string.received_hangouts_from;
                break;
            case 8:
                res = R.string.received_instagram_from;
                break;
            case 9:
                res = R.string.received_telegram_from;
                break;
            case 10:
                res = R.string.received_linkedin_from;
                break;
            case 11:
                res = R.string.received_viber_from;
                break;
            case 12:
                res = R.string.received_skype_from;
                break;
        }
        return res;
    }

    /**
     * Counts one reply for sendingId only if that row belongs to the profile that is current now.
     * Rows from another profile, or from an earlier one, leave the counter and widgets unchanged.
     */
    public static void incrementAndUpdateWidget(Context context, long sendingId) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "incrementAndUpdateWidget sendingId=" + sendingId);
        }

        int currRespProfileId = getCurrentProfileId(context);

        if (currRespProfileId > -1) {
            int currExecProfile = AppDatabase.getInstance(context).getProfileIdBySendingId(sendingId);
            if (currExecProfile == currRespProfileId) {
                incrementRespondCount(context, currExecProfile);
                CallsAutoresponderWidget.updateWidgets(context);
            }
        }
    }

    /**
     * Walks currentProfiles and removes each id it finds from a copy of fromTable, stopping at the
     * first profile whose id is absent; the result is true when the copy ends up empty. [3,5]
     * against profiles 5 and 3 gives true. [4] against no profiles gives false. [3] against
     * profiles 3 and 9 also gives true, because 3 is removed before 9 stops the walk.
     */
    private static boolean isIdListEqual(ArrayList<Integer> fromTable, ArrayList<Profile> currentProfiles) {
        ArrayList<Integer> checkList = new ArrayList<Integer>(fromTable);
        for (Profile nextCurrent : currentProfiles) {
            if (checkList.contains(nextCurrent.getId())) {
                // The cast to Integer selects remove(Object). With an int argument, remove would
                // treat the id as a list index.
                checkList.remove((Integer) nextCurrent.getId());
            } else {
                break;
            }
        }

        boolean result = checkList.isEmpty(); //return TRUE if  identical
        Logger.debug("StatusHandlerUtils", "isIdEquals " + result);
        return result;
    }


    /**
     * Cancels the start, end and type 2 alarms of profileId, whichever of them exist.
     * PendingIntent matching compares the request code, action and component but not extras, so
     * these bare intents find the alarms that setAlarmManager created with extras.
     */
    public static void cancelAlarms(Context context, int profileId) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "interraptAlarmManager");
        }

        // The request codes and action must equal those from setAlarmManager, or the cancel misses the alarm.
        PendingIntent pendingintent_one = PendingIntent.getBroadcast(context,
                profileId + 1000, new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.sendSmsActionName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        PendingIntent pendingintent_two = PendingIntent.getBroadcast(context,
                profileId + 2000, new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.sendSmsActionName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingintent_one);
        alarmManager.cancel(pendingintent_two);
        alarmManager.cancel(PendingIntent.getBroadcast(context, profileId + 5000,
                new Intent(context, AlarmReceiver.class).setAction(AlarmReceiver.sendSmsActionName), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

    }

    /**
     * Tells the reply path whether profiles must be re-evaluated before answering. It compares the
     * stored active windows with the clock and the current profile id, and changes no state
     * itself.
     */
    private static boolean isRefreshNeeded(Context context, int currentProfileId) {
        boolean result = false;

        long nowTime = System.currentTimeMillis();
        Logger.debug("StatusHandlerUtils", "isRefreshNeeded currentProfileId=" + currentProfileId + " currentTime=" + new Date(nowTime).toString());

        AppDatabase database = AppDatabase.getInstance(context);
        ActiveProfilesNextTimesTable activeProfilesTimesTable = database.getActiveProfilesNextTimesTable();
        List<ActiveProfileTimesData> workingProfileTimesDataArrayList = activeProfilesTimesTable.getPotentialWorkingNowProfiles();


        // With no stored windows, a refresh is needed only when a profile is still marked current;
        // with none current there is nothing to update.
        if (workingProfileTimesDataArrayList.isEmpty()) {
            if (currentProfileId == -1) {
                result = false;
            } else {
                result = true;
            }
            Logger.debug("StatusHandlerUtils", "workingProfileTimesDataArrayList is Empty. isRefreshNeeded return " + result);
            return result;
        }

        WorkingProfileTimes workingProfilesData = classifyWorkingTimes(workingProfileTimesDataArrayList, nowTime);

        Logger.debug("StatusHandlerUtils", "isRefreshNeeded workingProfilesData " + workingProfilesData.toString());

        // Any window that has already ended forces a refresh.
        if (workingProfilesData.pastCount > 0) {
            Logger.debug("StatusHandlerUtils", "in_the_past not empty. isRefreshNeeded return true");
            result = true;
        } else {
            // Otherwise the windows that contain now must name exactly the current profile. With
            // current profile 4 and one present window for 4, the lists match and no refresh is
            // done. With current -1 and a present window for 4, [4] stays unmatched and a refresh
            // is forced.
            ArrayList<Profile> presentWorkingProfiles = new ArrayList<Profile>();
            if (currentProfileId > -1) {
                Profile curentWorkingProfile = database.getProfile(currentProfileId, false);
                if (curentWorkingProfile != null) {
                    presentWorkingProfiles.add(curentWorkingProfile);
                }
            }
            if (workingProfilesData.presentCount > 0 && !isIdListEqual(workingProfilesData.presentProfileIds, presentWorkingProfiles)) {
                Logger.debug("StatusHandlerUtils", "in present not equals. isRefreshNeeded return true");
                result = true;
            }
        }
        if (!result) {
            Logger.debug("StatusHandlerUtils", "isRefreshNeeded return false");
        }
        return result;

    }

    /**
     * Checks both the app mode and the profile's status for the channel. SMS and channels 5 to 12
     * need their UiConst mode and the matching status flag, and a null profile or status answers
     * false for them. Unknown types, 2 included, are logged and refused.
     */
    private static boolean doesProfileRespondToType(Context context, Profile nextKeywordProfile, int messageType) {
        final boolean doRspond = true;
        boolean res = false;
        Status nextStatus = nextKeywordProfile == null ? null : nextKeywordProfile.getStatus();
        switch (messageType) {
            case 1:
                if (UiConst.isSmsResponder(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnSms()) {
                        res = doRspond;
                    }
                }
                break;
            // In WhatsApp-only mode, types 3 and 4 are accepted for any profile, even a null one.
            // Outside that mode, the matching mode and the status flag are both needed.
            case 3:
                if (UiConst.isWhatsappResponderOnly(context)
                        || (UiConst.isWhatsappResponderOn(context) && nextStatus != null && nextStatus.isRespondOnWhatsapp())) {
                    res = doRspond;
                }
                break;
            case 4:
                if (UiConst.isWhatsappResponderOnly(context)
                        || (UiConst.isWhatsappBusinessResponder(context) && nextStatus != null && nextStatus.isRespondOnWhatsappBusiness())) {
                    res = doRspond;
                }
                break;
            case 5:
                if (UiConst.isFacebookResponder(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnFacebook()) {
                        res = doRspond;
                    }
                }
                break;
            case 6:
                if (UiConst.isGoogleVoice(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnGoogleVoice()) {
                        res = doRspond;
                    }
                }
                break;
            case 7:
                if (UiConst.isHangouts(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnHangouts()) {
                        res = doRspond;
                    }
                }
                break;
            case 8:
                if (UiConst.isInstagram(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnInstagram()) {
                        res = doRspond;
                    }
                }
                break;
            case 9:
                if (UiConst.isTelegram(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnTelegram()) {
                        res = doRspond;
                    }
                }
                break;
            case 10:
                if (UiConst.isLinkedin(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnLinkedIn()) {
                        res = doRspond;
                    }
                }
                break;
            case 11:
                if (UiConst.isViber(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnViber()) {
                        res = doRspond;
                    }
                }
                break;
            case 12:
                if (UiConst.isSkype(context)) {
                    if (nextStatus != null && nextStatus.isRespondOnSkype()) {
                        res = doRspond;
                    }
                }
                break;
            default:
                Logger.info("StatusHandlerUtils", "Unknown message type " + messageType + " don't respond.");
        }
        return res;
    }

    /**
     * Type 1 entries match the exact number string. Type 2 entries compare the digits of the start,
     * end and number as longs.
     */
    private static boolean numberIsBlocked(String phoneNumber, Profile profile) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "numberIsBlocked for phoneNumber " + phoneNumber);
        }
        if (profile == null) {
            return false;
        }
        Status profileStatus = profile.getStatus();
        if (profileStatus == null) {
            return false;
        }

        ArrayList<BlockData> blockData = profileStatus.getBlockList();
        if (blockData == null || blockData.isEmpty()) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "Block list is empty. Not Blocked.");
            }
            return false;
        }

        // Blocking needs a non-empty number. The reply path passes the formatted number, so a
        // sender known only by a contact name is never blocked.
        if (TextUtils.isEmpty(phoneNumber)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "Phone number is empty. Not blocked.");
            }
            return false;
        }


        for (BlockData nextBlockData : blockData) {
            int blockType = nextBlockData.getBlockType();
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "Next Block list data: " + nextBlockData + " type " + blockType);
            }

            // Type 1 uses String.equals, so the stored entry and the number must be formatted the
            // same way; "+1 234" and "+1234" are different.
            if (blockType == 1) {
                String nextPhoneNumber = nextBlockData.getPhoneNumber();
                if (!TextUtils.isEmpty(nextPhoneNumber) && phoneNumber.equals(nextPhoneNumber)) {
                    if (Logger.debugEnabled) {
                        Logger.debug("StatusHandlerUtils", "This phone number blocked.");
                    }
                    return true;
                }
            } else if (blockType == 2) {
                String rangeStart = nextBlockData.getRangeStart();
                String rangeEnd = nextBlockData.getRangeEnd();
                if (TextUtils.isEmpty(rangeStart) || TextUtils.isEmpty(rangeEnd)) {
                    if (Logger.debugEnabled) {
                        Logger.debug("StatusHandlerUtils", "Block range is corrapted. start:" + rangeStart + " end:" + rangeEnd);
                    }
                    continue;
                }
                try {
                    if (Logger.debugEnabled) {
                        Logger.debug("StatusHandlerUtils", "startRange " + rangeStart + " endRange " + rangeEnd);
                    }
                    // Both range ends and the number lose their non-digits before parsing. A range
                    // of "100" to "199" with number "+1 50" (150) is blocked. An entry or number
                    // with no digits, or with too many digits for a long, throws, and the catch
                    // moves on to the next entry.
                    long start = Long.parseLong(rangeStart.replaceAll("\\D", ""));
                    long end = Long.parseLong(rangeEnd.replaceAll("\\D", ""));
                    long phone = Long.parseLong(phoneNumber.replaceAll("\\D", ""));
                    if (start <= phone && phone <= end) {
                        if (Logger.debugEnabled) {
                            Logger.debug("StatusHandlerUtils", "This phone in block range : " + rangeStart + " - " + rangeEnd);
                        }
                        return true;
                    }
                } catch (Exception e) {
                    if (Logger.debugEnabled) {
                        Logger.error("StatusHandlerUtils", "Error range integers : " + e.getMessage());
                    }
                }
            } else {
                if (Logger.debugEnabled) {
                    Logger.debug("StatusHandlerUtils", "Block data corrapted." + nextBlockData);
                }
            }
        }

        return false;
    }

    /**
     * Stores the context, fetches the database and notification handler singletons, and calls
     * ContactHelper.getInstance without keeping the result.
     */
    private void initialize(Context context) {
        this.context = context;
        database = AppDatabase.getInstance(this.context);
        ContactHelper.getInstance(this.context);
        notificationHelper = NotificationHandler.getInstance(this.context);
    }


    /**
     * Rebuilds the active-windows table from scratch and re-evaluates every profile except
     * excludeProfileId. It returns true when refreshProfile reported a start for at least one type
     * 1 profile. Because it is static synchronized, it cannot interleave with the other static
     * synchronized methods, such as refreshProfile or getMessageStringRespond.
     */
    private static synchronized boolean refreshAllProfiles(Context context, final long nowTime, int excludeProfileId) {
        Logger.debug("StatusHandlerUtils", "refreshAllProfiles excludeProfileId=" + excludeProfileId);
        AppDatabase database = AppDatabase.getInstance(context);
        SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
        // The counter and current id are read before the loop. Refreshing can remove and re-add
        // profiles, and removeCurrentProfile zeroes the counter, so the saved value is put back
        // below when the same profile is current afterwards.
        int counterBefore = settingsHandler.getInt("respond_counter", 0);

        int currentProfileIdBeforeRefresh = database.getCurrentProfileId();
        // Clearing the whole table first means each profile that still qualifies gets its window
        // saved again by refreshProfile. A profile that fails to refresh ends with no stored
        // window.
        database.getActiveProfilesNextTimesTable().deleteAll();

        ArrayList<Profile> profiles = database.getProfilesTbl().getProfilesExcept(excludeProfileId);
        boolean started = false;
        for (Profile nextProfile : profiles) {
            Logger.debug("StatusHandlerUtils", "next active profile=" + nextProfile.getName());
            // setVibrationAndRinger is false here, so activateStatusNow neither queries the
            // concurrent app nor sets or restores volumes for each profile. The started block
            // below handles volumes once for the whole refresh.
            boolean res = refreshProfile(context, nextProfile.getId(), nowTime, false);
            if (res && nextProfile.getStatus().getType() == 1) {
                started = true;
            }
        }
        int currentProfileIdAfterRefresh = database.getCurrentProfileId();
        Logger.debug("StatusHandlerUtils", "refreshAllProfiles currentProfileIdBeforeRefresh=" + currentProfileIdBeforeRefresh + " currentProfileIdAfterRefresh=" + currentProfileIdAfterRefresh);

        if (currentProfileIdBeforeRefresh == currentProfileIdAfterRefresh) {
            //restore counter
            settingsHandler.saveInt("respond_counter", counterBefore, true);
        } else {
            // If the refresh left no profile current where one was before, the volumes silenced
            // for that profile are restored.
            if (currentProfileIdAfterRefresh == -1 && currentProfileIdBeforeRefresh != -1) {
                SharedPreferenceData tData = new SharedPreferenceData(context);
                restoreRingerAndVibration(context, tData.turnOffVibration, tData.turnOffRinger);
            }
        }

        // After a type 1 start, the responder notification is shown again with the current status
        // name. Volumes are then set once, using whatever the concurrent app reports within the
        // wait in getConcurrentRingerNotifVolume.
        if (started) {
            Profile currentProfile = database.getProfile(currentProfileIdAfterRefresh, false);
            NotificationHandler.getInstance(context).removeResponderNotification();
            if (currentProfile != null) {
                NotificationHandler.getInstance(context).showResponderNotification(currentProfile.getStatus().getName());
            }
            getConcurrentRingerNotifVolume(context);
            setRingerAndVibrationByProfile(context, new SharedPreferenceData(context),
                    StatusHandlerUtils.concurrentRingerVolume,
                    StatusHandlerUtils.concurrentNotifVolume,
                    StatusHandlerUtils.concurrentRingerMode);
            resetConcurrentVolumes();
        }
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "refreshAllProfiles end started=" + started);
        }

        // Notifications follow the app mode: responder mode updates the application-active
        // notification, and keyword mode updates the keyword notifications.
        if (UiConst.isResponder(context)) {
            refreshApplicationActiveNotification(context);
        } else if (UiConst.hasKeywords(context)) {
            refreshKeywordNotifications(context);
        }
        return started;
    }

    /**
     * Re-evaluates one enabled profile that has a status and returns true when it is working now.
     * Date- or time-bound profiles are treated as open-ended: a window from nowTime to
     * Long.MAX_VALUE is saved and the status is activated at once. Other profiles go through
     * activateStatusProcess. A result of 2 (window over) tries the next repeat and deactivates if
     * there is none, -1 deactivates, 1 (scheduled later) returns false, and 0 returns true.
     */
    private static synchronized boolean refreshProfile(Context context, int profileId, final long nowTime, boolean setVibrationAndRinger) {
        Logger.debug("StatusHandlerUtils", "refreshProfile profileId=" + profileId);
        AppDatabase database = AppDatabase.getInstance(context);

        Profile nextProfile = database.getProfile(profileId, true);
        if (nextProfile == null || !nextProfile.isEnabled() || nextProfile.getStatus() == null) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "Profile " + profileId + " not active or null. Don't refresh.");
            }
            return false;
        }
        int res = -1;
        int currentProfileId = database.getCurrentProfileId();

        if (nextProfile.isDateBound() || nextProfile.isTimeBound()) {
            if (nextProfile.isEnabled()) {
                ActiveProfilesNextTimesTable activeProfilesNextTimesTable = database.getActiveProfilesNextTimesTable();
                ActiveProfileTimesData workingProfileTimesData = new ActiveProfileTimesData(nowTime, Long.MAX_VALUE, nextProfile.getId(), false);
                activeProfilesNextTimesTable.saveProfileTime(workingProfileTimesData);
                activateStatusNow(context, nextProfile, currentProfileId, setVibrationAndRinger);
                return true;
            }
        } else {
            res = activateStatusProcess(context, nextProfile, currentProfileId, true, setVibrationAndRinger);
            if (res == 2) {
                if (!runProfileRepeat(context, profileId)) {
                    deactivateProfile(context, profileId, true);
                }
            } else if (res == -1) {
                deactivateProfile(context, profileId, true);
            }
            return res == 0;
        }
        return false;
    }

    /**
     * Handles ACTION_OFF and ACTION_DEFAULT_OFF. The profile is loaded before deactivation, so its
     * run mode and run days are still available for the sending-table update at the end.
     */
    private void deactivateProfileAction(int triggeredProfileId, int currentProfileId, long nowTime) {
        Profile nextProfile = database.getProfile(triggeredProfileId, false);
        SharedPreferenceData tData = new SharedPreferenceData(context);

        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "ACTION_OFF profileId=" + triggeredProfileId);
        }

        // Whether the target was current is captured before deactivateProfile clears the current
        // id. A non-current profile only needs its notifications redrawn. Stopping the current one
        // re-runs refreshAllProfiles without it, and if nothing else starts, the volumes are
        // restored and the stop broadcast goes out.
        boolean currentProfile = triggeredProfileId == currentProfileId;
        deactivateProfile(context, triggeredProfileId, true);

        if (!currentProfile) {
            if (UiConst.isResponder(context)) {
                refreshApplicationActiveNotification(context);
            } else if (UiConst.hasKeywords(context)) {
                refreshKeywordNotifications(context);
            }
        } else {
            boolean res = refreshAllProfiles(context, nowTime, triggeredProfileId);
            if (!res) {
                restoreRingerAndVibration(context, tData.turnOffVibration, tData.turnOffRinger);
                sendStopProfileWorking(context);
            }
        }
        // On either path, run mode 2 profiles have the unfinished sending rows for their run days
        // marked as errors.
        if (nextProfile != null) {
            if (nextProfile.getRunMode() == 2) {
                database.getSendingMessagesTbl().setNotFinishedSentMessagesToError(triggeredProfileId, nextProfile.getRunDays());
            }

        }
    }

    /**
     * Returns true when a non-empty number belongs to a contact in getContactList(2), checking
     * each contact with ContactHelper.isContactHasNumber. Null entries are skipped, and a missing
     * list or status gives false.
     */
    private static boolean isNumberInPersonalizedList(ContactHelper contactsHandler, String formattedNumber, Profile profile) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "numberInPersonilizedList phoneNumber=" + formattedNumber);
        }
        Status status;
        if (!TextUtils.isEmpty(formattedNumber) && (status = profile.getStatus()) != null) {
            ArrayList<ContactData> personilizedList = status.getContactList(2);
            if (personilizedList != null) {
                for (ContactData nextContact : personilizedList) {
                    if (nextContact == null) {
                        continue;
                    }
                    if (contactsHandler.isContactHasNumber(nextContact.getContactId(), formattedNumber)) {
                        if (Logger.debugEnabled) {
                            Logger.debug("StatusHandlerUtils", "numberInPersonilizedList TRUE");
                        }
                        return true;
                    }
                }
            }
        }
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "numberInPersonilizedList FALSE");
        }
        return false;
    }

    /**
     * Runs the same test as isTtsReplyEnabled under another name.
     */
    private static boolean isTtsEnabledFor(Context context, boolean readSms) {
        return isTtsReplyEnabled(context, readSms);
    }

    /**
     * Marks the profile inactive and drops its stored window. If it was current, it is removed as
     * the current profile, which resets all current state. Otherwise only its working flag is
     * cleared, plus its own time-table rows in keyword mode. With cancelAlarms true, its start,
     * end and type 2 alarms are also cancelled.
     */
    private static void deactivateProfile(Context context, int profileId, boolean cancelAlarms) {
        Logger.debug("StatusHandlerUtils", "deactivateProfile profileId=" + profileId + " interraptAlarm=" + cancelAlarms);

        AppDatabase database = AppDatabase.getInstance(context);
        int currentProfileId = database.getCurrentProfileId();
        database.getProfilesTbl().setProfileActive(profileId, false);
        database.getActiveProfilesNextTimesTable().deleteForProfile(profileId);

        if (currentProfileId == profileId) {
            removeCurrentProfile(context, currentProfileId);
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "currentRespProfileId == profileId");
            }
        } else {
            database.getProfilesTbl().setProfileWorking(profileId, false);
            if (UiConst.hasKeywords(context)) {
                database.getKeyToTimeTable().deleteByProfileId(profileId);
            }
        }

        if (cancelAlarms) {
            cancelAlarms(context, profileId);
        }
    }

    /**
     * Broadcasts on the shared concurrent action with this app's package and concurrent_type 10.
     * activateStatusNow sends it whenever a non-keyword activation goes ahead. Type 20 is sent by
     * sendStopProfileWorking and type 30 by getConcurrentRingerNotifVolume.
     */
    public static void sendProfileWorkingAction(Context context) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "sendProfileWorkingAction start.");
        }

        Intent workingIntent = new Intent("com.zalneren.responder.concurrent");
        workingIntent.putExtra("concurrent_package", CallsAutoresponderApplication.getAppPackageName(context));
        workingIntent.putExtra("concurrent_type", 10);
        context.sendBroadcast(workingIntent);
    }

    /**
     * Replaces U+2068 FIRST STRONG ISOLATE and U+2069 POP DIRECTIONAL ISOLATE with spaces and
     * trims. Marks at the ends disappear, while marks inside the string become ordinary spaces.
     */
    private static String trimBidiMarks(String type) {

        type = type.replace('\u2068', ' ');
        type = type.replace('\u2069', ' ');
        return type.trim();
    }

    /**
     * Shows the application-active notification only when no type 1 profile is working but some
     * active profile is waiting. Every other combination removes it.
     */
    private static void refreshApplicationActiveNotification(Context context) {
        AppDatabase database = AppDatabase.getInstance(context);
        boolean hasWorkingNowProfile = database.getProfilesTbl().hasWorkingProfile(1);
        boolean hasActiveNotWorkingProfile = database.getProfilesTbl().hasActiveNotWorkingProfile();

        Logger.debug("StatusHandlerUtils", "refreshApplicationActiveNotification hasWorkingNowProfile=" + hasWorkingNowProfile + " hasActiveNotWorkingProfile=" + hasActiveNotWorkingProfile);

        if (!hasWorkingNowProfile && hasActiveNotWorkingProfile) {
            NotificationHandler.getInstance(context).showApplicationActiveNotification();
        } else {
            NotificationHandler.getInstance(context).deleteApplicationActiveNotification();
        }
    }

    /**
     * With a working type 3 profile, the keyword notification replaces the application-active one.
     * Without one, the keyword notification is removed and the application-active notification is
     * recomputed.
     */
    private static void refreshKeywordNotifications(Context context) {
        Logger.debug("StatusHandlerUtils", "refreshKeywordNotifications");
        boolean hasKeywordWorking = AppDatabase.getInstance(context).getProfilesTbl().hasWorkingProfile(3);
        NotificationHandler notificationHandler = NotificationHandler.getInstance(context);
        if (hasKeywordWorking) {
            notificationHandler.showKeywordNotification();
            notificationHandler.deleteApplicationActiveNotification();
        } else {
            notificationHandler.removeKeywordNotification();
            refreshApplicationActiveNotification(context);
        }
    }

    /**
     * Queues ACTION_UPDATE_PROFILE_BY_STATUS only when a profile is current; a null context is
     * replaced by the application context. handleAction refreshes the notification and widgets
     * only if the current profile's status id equals statusId.
     */
    public static void updateStatusForCurrentProfile(boolean appInBackground, Context context, int statusId) {

        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "updateStatusForCurrentProfile statusId=" + statusId);
        }

        if (context == null) {
            context = CallsAutoresponderApplication.getContext();
        }

        int currentProfileId = getCurrentProfileId(context);
        if (currentProfileId > -1) {
            Intent intent = new Intent(context, StatusHandler.class);
            intent.setAction("com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE_BY_STATUS");
            intent.putExtra("status_id", statusId);

            runJob(appInBackground, context, intent);
        }
    }

    /**
     * Queues ACTION_SEND_TEST; handleAction passes the status id and phone number to sendTestSms.
     */
    public static void sendTestIntent(boolean appInBackground, Context context, int statusId, String testPhone) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "sentTest phoneNumber=" + testPhone);
        }
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_SEND_TEST");
        intent.putExtra("phone_number", testPhone);
        intent.putExtra("status_id", statusId);
        runJob(appInBackground, context, intent);
    }

    /**
     * Delegates to SenderService to resend the failed messages of one run of the profile.
     */
    private void resendProfile(long profileId, int runId) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "resend profileId=" + profileId + " runId=" + runId);
        }
        SenderService.resendErrorMessages(context, profileId, runId);
    }

    /**
     * Delegates a single resend to SenderService, identified by the sending-row id.
     */
    private void resendSentMessage(int sentId, long profileId) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "resend sent_id=" + sentId);
        }
        SenderService.resendErrorMessage(context, sentId);
    }

    /**
     * Silences the ring and notification streams for a starting responder, saving the levels first
     * so they can be restored later. If any forced value is above 0, the forced ring and
     * notification values are saved as given; otherwise the current levels are read and saved.
     * forceRingerMode takes part only in that test. The streams are then made silent only when the
     * settings ask to turn off the ringer or vibration.
     */
    private static void setRingerAndVibrationByProfile(Context context, SharedPreferenceData settingsData, int forseRingerVolume, int forseNotifVolume, int forceRingerMode) {
        if (UiConst.isWhatsappResponderOnly(context)) {
            Logger.debug("StatusHandlerUtils", "setRingerAndVibrationByProfile return. This is whatsapp replay only");
            return;
        }
        RingerVolumeControl ringerVolumeControl = RingerVolumeControl.getInstance(context);
        int ringerVolume = -1;
        int notifVolume = -1;
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "setRingerAndVibrationByProfile forseRingerVolume=" + forseRingerVolume
                    + " forseNotifVolume=" + forseNotifVolume
                    + " forceRingerMode=" + forceRingerMode);
        }
        // Forced values come from the concurrent app: a reply of ring 6 and notification -1 saves
        // 6 and -1 as they are. When all three values are 0 or -1, the device levels are read
        // instead.
        if (forseRingerVolume > 0 || forseNotifVolume > 0 || forceRingerMode > 0) {
            ringerVolume = forseRingerVolume;
            notifVolume = forseNotifVolume;

            ringerVolumeControl.saveVolume(context, AudioManager.STREAM_RING, ringerVolume);
            ringerVolumeControl.saveVolume(context, AudioManager.STREAM_NOTIFICATION, notifVolume);

        } else {
            ringerVolume = ringerVolumeControl.getVolumeAndSave(context, AudioManager.STREAM_RING);
            notifVolume = ringerVolumeControl.getVolumeAndSave(context, AudioManager.STREAM_NOTIFICATION);
        }

        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "---- before saving ringerVolume=" + ringerVolume + " notifVolume=" + notifVolume);
        }


        if (shouldRestoreVolume(settingsData.turnOffRinger, settingsData.turnOffVibration)) {
            ringerVolumeControl.setSilenceVolume(context, AudioManager.STREAM_RING, ringerVolume);
            ringerVolumeControl.setSilenceVolume(context, AudioManager.STREAM_NOTIFICATION, notifVolume);
        }
    }

    /**
     * Queues ACTION_STOP_WORKING_NOT_RING_ACT, which handleAction answers by removing the current
     * profile and its window without touching volumes.
     */
    public static void sendStopNotRingAction(boolean appInBackground, Context context) {
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_STOP_WORKING_NOT_RING_ACT");

        runJob(appInBackground, context, intent);
    }

    /**
     * Equivalent to turnOffRinger || turnOffVibration: ringer off alone, vibration off alone, or
     * both off make the volumes change, and only both false leaves them alone.
     */
    private static boolean shouldRestoreVolume(boolean turnOffRinger, boolean turnOffVibration) {
        return turnOffRinger || !turnOffRinger && turnOffVibration;
    }

    /**
     * Puts back the ring and notification levels saved by setRingerAndVibrationByProfile, under
     * the same condition that silenced them. The parameter order is vibration before ringer, and
     * every caller follows it. WhatsApp-only mode leaves volumes alone here, as it does when
     * silencing.
     */
    private static void restoreRingerAndVibration(Context context, boolean turnOffVibration, boolean turnOffRinger) {
        if (UiConst.isWhatsappResponderOnly(context)) {
            Logger.debug("StatusHandlerUtils", "restoreRingerAndVibration return. This is whatsapp replay only");
            return;
        }
        Logger.debug("StatusHandlerUtils", "restoreRingerAndVibration needSilent=" + turnOffRinger + " needVibrateOff=" + turnOffVibration);
        if (shouldRestoreVolume(turnOffRinger, turnOffVibration)) {
            RingerVolumeControl ringerVolumeControl = RingerVolumeControl.getInstance(context);
            ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_RING);
            ringerVolumeControl.restoreVolume(context, AudioManager.STREAM_NOTIFICATION);
        }
    }

    /**
     * Queues ACTION_REFRESH_ALL; handleAction runs refreshAllProfiles with no excluded profile.
     */
    public static void sendRefreshAllIntent(boolean appInBackground, Context context) {
        Logger.debug("StatusHandlerUtils", "refreshAllProfiles appInBackground=" + appInBackground);
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_REFRESH_ALL");

        runJob(appInBackground, context, intent);
    }

    public static void setMessageListener(MessageListener messageListener){
        StatusHandlerUtils.messageListener = messageListener;
    }

    public interface MessageListener {
        void onMessageReady(String message);
    }
    public static void clearMessageListener(){
        messageListener = null;
    }

    /**
     * Works out a profile's next window and arranges its alarms. It returns -1 when there is no
     * usable window, 2 when the window has already ended, 1 when the start was scheduled for
     * later, and 0 otherwise, including a start that is due now. Types 1 and 3 are activated
     * immediately when due and always get an end alarm. Other types get only a start alarm, and
     * only when the start is later.
     */
    public static int activateStatusProcess(Context context, Profile nextProfile, int currentRespProfileId, boolean needTimeFix, boolean setVibrationAndRinger) {
        int retCode = -1;

        if (nextProfile == null) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "activateResponseStatusProcess for NULL profile.");
            }
            return -1;
        }

        Logger.debug("StatusHandlerUtils", "activateStatusProcess " + nextProfile.getName() + " refreshTime=" + needTimeFix + " currentRespProfileId=" + currentRespProfileId + " setRingerAndVibration=" + setVibrationAndRinger);

        final long nowTime = System.currentTimeMillis();
        SharedPreferenceData settingsData = new SharedPreferenceData(context);
        long[] workingTime = {nextProfile.getStartTimeMillis(), nextProfile.getEndTimeMillis()};

        // With the needTimeFix flag, time mode 2 asks ProfileTimeUtils for the next run window
        // from now, while mode 1 keeps the stored start and end. Without the flag, the stored
        // values are used as read.
        if (needTimeFix) {
            if (nextProfile.getTimeMode() == 2) {
                workingTime = ProfileTimeUtils.getProfileNextRunTime(nextProfile, nowTime);
            } else if (nextProfile.getTimeMode() == 1) {
                long start = nextProfile.getStartTimeMillis();
                long end = nextProfile.getEndTimeMillis();
                workingTime = new long[]{start, end};
            }
        }

        Logger.debug("StatusHandlerUtils", "activateStatusProcess after fixed time " + nextProfile.getName());
        Logger.debug("StatusHandlerUtils", "activateStatusProcess startEndTimes: start=" + workingTime[0] + " end=" + workingTime[1]);
        Status nextProfileStatus = nextProfile.getStatus();

        if (nextProfileStatus == null) {
            Logger.error("StatusHandlerUtils", "Cannot activateprofile with NULL status");
            return -1;
        }

        int typeOfStatus = nextProfileStatus.getType();
        AppDatabase database = AppDatabase.getInstance(context);

        // There is no window when both ends are 0 or negative, or, for types 1 and 3, when start
        // equals end. For example, start 0 and end 0 gives -1 for any type.
        if ((workingTime[0] <= 0 && workingTime[1] <= 0) || (workingTime[0] == workingTime[1] && (typeOfStatus == 1 || typeOfStatus == 3))) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "No found next run time.");
            }
        } else if (workingTime[0] < nowTime && workingTime[1] < nowTime) {
            //the passed profile
            retCode = 2;
        } else {
            // scheduled stays 0 unless a start alarm is set, so both the activated and the due
            // cases turn the default -1 into 0.
            int scheduled = 0;
            // A start that ProfileTimeUtils.isWithinMinuteOf reports as close to now is treated as
            // due and activated, not scheduled.
            if (workingTime[0] >= nowTime && !ProfileTimeUtils.isWithinMinuteOf(workingTime[0], nowTime)) {
                // starts later: schedule the start alarm
                if (nextProfile.isSilentMode()) {
                    // A silent-mode profile that is current but now waits for a later start stops
                    // being current: its window is dropped and volumes are restored. A keyword
                    // profile also loses its working flag.
                    if (currentRespProfileId == nextProfile.getId()) {
                        database.getActiveProfilesNextTimesTable().deleteForProfile(currentRespProfileId);
                        removeCurrentProfile(context, currentRespProfileId);
                        restoreRingerAndVibration(context, settingsData.turnOffVibration, settingsData.turnOffRinger);
                    }
                    if (typeOfStatus == 3) {
                        database.getProfilesTbl().setProfileWorking(nextProfile.getId(), false);
                    }
                }

                StatusHandlerUtils.setAlarmManager(context, nextProfile.getId(), nextProfile.getStatus().getType(), true, workingTime[0]);
                ActiveProfilesNextTimesTable activeProfilesNextTimesTable = database.getActiveProfilesNextTimesTable();
                // The stored window is flagged as repeated for monthly or yearly profiles;
                // classifyWorkingTimes counts that flag among past windows.
                ActiveProfileTimesData workingProfileTimesData = new ActiveProfileTimesData(workingTime[0], workingTime[1], nextProfile.getId(), nextProfile.isMonthlyRepeat() || nextProfile.isYearlyRepeat());
                activeProfilesNextTimesTable.saveProfileTime(workingProfileTimesData);
                scheduled = 1;
            } else if (typeOfStatus == 1 || typeOfStatus == 3) {
                activateStatusNow(context, nextProfile, currentRespProfileId, setVibrationAndRinger);
                ActiveProfilesNextTimesTable activeProfilesNextTimesTable = database.getActiveProfilesNextTimesTable();
                ActiveProfileTimesData workingProfileTimesData = new ActiveProfileTimesData(workingTime[0], workingTime[1], nextProfile.getId(), nextProfile.isMonthlyRepeat() || nextProfile.isYearlyRepeat());
                activeProfilesNextTimesTable.saveProfileTime(workingProfileTimesData);
            }
            // The end alarm is set whether the start was scheduled or activated; setAlarmManager
            // skips negative times.
            if (typeOfStatus == 1 || typeOfStatus == 3) {
                StatusHandlerUtils.setAlarmManager(context, nextProfile.getId(), typeOfStatus, false, workingTime[1]);
            }
            retCode = scheduled;
        }

        Logger.debug("StatusHandlerUtils", "activateStatusProcess result=" + retCode);
        return retCode;
    }

    /**
     * Moves a monthly or yearly profile to its next run and re-runs activateStatusProcess on it.
     * It returns true unless no next window exists or that call reports -1. A non-repeating or
     * missing profile gives false, which callers answer by deactivating it.
     */
    public static boolean runProfileRepeat(Context context, int profileId) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "runProfileRepeat profileId=" + profileId);
        }
        AppDatabase database = AppDatabase.getInstance(context);
        Profile profileToRepeat = database.getProfile(profileId, false);
        int currentRespProfileId = database.getCurrentProfileId();

        if (profileToRepeat == null || (!profileToRepeat.isMonthlyRepeat() && !profileToRepeat.isYearlyRepeat())) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "No repeat profile profileId=" + profileId);
            }
            return false;
        }

        long nowTime = System.currentTimeMillis();
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "runProfileRepeat " + profileToRepeat.getName());
        }

        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "NOW=" + new Date(nowTime).toString());
        }
        // The search for the next window starts 60000 ms after now. The result is written into the
        // profile by setStartEndDates, and run mode 2 profiles also store the new start as their
        // next run time.
        long[] startEndTimes = ProfileTimeUtils.getProfileNextRunTime(profileToRepeat, nowTime + 60000L);
        if (startEndTimes[0] > 0 || startEndTimes[1] > 0) {
            ProfileTimeUtils.setStartEndDates(profileToRepeat, startEndTimes);
            if (profileToRepeat.getRunMode() == 2) {
                database.getProfilesTbl().setNextRunTime(profileId, startEndTimes[0]);
            }
        } else {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "runProfileRepeat not found. startEndTimes <= 0");
            }
            return false;
        }
        // The window set just above is used as is, with needTimeFix false, and
        // setVibrationAndRinger true lets the activation handle volumes.
        int res = activateStatusProcess(context, profileToRepeat, currentRespProfileId, false, true);
        return res != -1;
    }

    /**
     * When appInBackground is true, StatusHandler is started directly as a service, through
     * startForegroundService from Android 8.0 (API 26) on; Android then requires the service to
     * call startForeground shortly after. When it is false, the intent is enqueued on
     * StatusHandlerJob.
     */
    private static void runJob(boolean appInBackground, Context context, Intent intent) {
        Logger.debug("StatusHandlerUtils", "runJob appInBackground=" + appInBackground + " sdk=" + Build.VERSION.SDK_INT);

        if (appInBackground) {
            intent.setClass(context, StatusHandler.class);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        } else {
            StatusHandlerJob.enqueueWork(context, intent);
        }
    }

    /**
     * Asks a concurrent responder app for its ring volume, notification volume and ringer mode,
     * and blocks the caller for up to 10 s for the answer. A separate thread sends an ordered
     * broadcast. Its final receiver copies the result extras into the static concurrent fields and
     * notifies lock, while the caller waits on lock. activateStatusNow and refreshAllProfiles read
     * the fields afterwards and then reset them.
     */
    public static void getConcurrentRingerNotifVolume(final Context context) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "getConcurrentRingerNotifVolume start.");
        }
        final Intent concurrentIntent = new Intent("com.zalneren.responder.concurrent");
        concurrentIntent.putExtra("concurrent_package", CallsAutoresponderApplication.getAppPackageName(context));
        concurrentIntent.putExtra("concurrent_type", 30);
        Thread queryConcarrent = new Thread() {

            @Override
            public void run() {
                if (Logger.debugEnabled) {
                    Logger.debug("StatusHandlerUtils", "sendOrderedBroadcast to ConcarrentWorkingReceiver");
                }
                Thread.yield();
                context.sendOrderedBroadcast(concurrentIntent, null, new BroadcastReceiver() {

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // getResultExtras(true) returns an empty Bundle when no receiver set
                        // extras, and getInt gives 0 for a missing key. So with no concurrent app,
                        // all three fields become 0 and the device levels are used.
                        Bundle result = getResultExtras(true);
                        concurrentRingerVolume = result.getInt("ring_volume");
                        concurrentNotifVolume = result.getInt("notif_volume");
                        concurrentRingerMode = result.getInt("ringer_mode");
                        if (Logger.debugEnabled) {
                            Logger.debug("StatusHandlerUtils", "BroadcastReceiver.onReceive concurrentRingerVolume="
                                            + concurrentRingerVolume + " concurrentNotifVolume="
                                            + concurrentNotifVolume + " concurrentRingerMode="
                                            + concurrentRingerMode);
                        }

                        synchronized (lock) {
                            lock.notify();
                        }
                    }

                }, null, -1, null, null);
            }
        };
        queryConcarrent.start();
        synchronized (lock) {
            try {
                if (Logger.debugEnabled) {
                    Logger.debug("StatusHandlerUtils", "wait......");
                }
                // The wait ends on notify, after 10000 ms, or on an interrupt, which is only
                // logged. The method returns in every case, with the fields holding whatever had
                // been stored by then.
                lock.wait(10000L);
            } catch (InterruptedException e) {
                if (Logger.debugEnabled) {
                    Logger.error("StatusHandlerUtils", "sendProfileWorkingAction.InterruptedException");
                }
            }
        }
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "getConcurrentRingerNotifVolume finish.");
        }
    }

    /**
     * Clears the working flag of a real profile id, then resets all current-responder state
     * through cleanCurrentStatus and refreshes the widgets and the responder notification. A
     * negative id skips only the flag; the reset still runs.
     */
    public static void removeCurrentProfile(Context context, int currentRespProfile) {
        Logger.debug("StatusHandlerUtils", "removeCurrentProfile currentRespProfile=" + currentRespProfile);
        if (currentRespProfile > -1) {
            Logger.debug("StatusHandlerUtils", "removeCurrentProfile " + currentRespProfile);
            AppDatabase.getInstance(context).getProfilesTbl().setProfileWorking(currentRespProfile, false);
        }

        cleanCurrentStatus(context, SettingsHandler.getInstance(context));
        CallsAutoresponderWidget.updateWidgets(context);
        OneStatusWidget.updateWidgets(context);
        NotificationHandler.getInstance(context).removeResponderNotification();
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "removeCurrentStatus end.");
        }

    }

    /**
     * Starts a profile on request unless it is missing, already current or not active-enabled. It
     * is marked running first. Date- or time-bound profiles get an open-ended window from nowTime
     * and are activated at once. Other profiles go through activateStatusProcess, where a result
     * of -1 deactivates the profile and cancels its alarms.
     */
    private void activateProfileAction(int triggeredProfileId, int currentProfileId, long nowTime, boolean setVibrationAndRinger) {
        Profile nextProfile = database.getProfile(triggeredProfileId, true);

        if (nextProfile != null && currentProfileId != triggeredProfileId) {
            if (!nextProfile.isActiveEnabled()) {
                if (Logger.debugEnabled) {
                    Logger.debug("StatusHandlerUtils", "Profile " + triggeredProfileId + " not active. Don't start.");
                }
                return;
            }
            database.getProfilesTbl().setProfileRunning(nextProfile.getId());

            if (nextProfile != null && (nextProfile.isDateBound() || nextProfile.isTimeBound())) {
                ActiveProfilesNextTimesTable activeProfilesNextTimesTable = database.getActiveProfilesNextTimesTable();
                ActiveProfileTimesData workingProfileTimesData = new ActiveProfileTimesData(nowTime, Long.MAX_VALUE, nextProfile.getId(), false);
                activeProfilesNextTimesTable.saveProfileTime(workingProfileTimesData);
                activateStatusNow(context, nextProfile, currentProfileId, setVibrationAndRinger);
            } else {
                int res = activateStatusProcess(context, nextProfile, currentProfileId, true, setVibrationAndRinger);
                if (res == -1) {
                    deactivateProfile(context, triggeredProfileId, true);
                } else if (res != 1 && nextProfile.getStatus().getType() == 2) {
                    // A sender's start has come (not merely scheduled): SenderService's send queues and sends its messages.
                    SenderService.startSendService(context, new Intent(context, SenderService.class).setAction("send").putExtra("profile_id", triggeredProfileId));
                }
            }
        } else {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "Profile " + triggeredProfileId + " is null. Or this profile already run. Don't start.");
            }
            return;
        }
    }

    /**
     * Makes a profile the working one. A type 3 profile in keyword mode only joins the set of
     * working keyword profiles, so several can work together, and no current id or volume is
     * touched. For any other profile, the current profile steps down first; a type 1 status then
     * becomes the single current profile with volumes silenced. Every non-keyword activation ends
     * with the working broadcast.
     */
    public static synchronized void activateStatusNow(Context context, Profile nextProfile, int currentRespProfileId, boolean setVibrationAndRinger) {
        if (nextProfile == null) {
            Logger.debug("StatusHandlerUtils", "activateStatusNow profile NULL. return.");
            return;
        }
        Logger.debug("StatusHandlerUtils", "activateStatusNow profile " + nextProfile.getName() + " currentRespProfileId=" + currentRespProfileId + " setRingerAndVibration=" + setVibrationAndRinger);

        AppDatabase database = AppDatabase.getInstance(context);
        NotificationHandler notificationHandler = NotificationHandler.getInstance(context);

        if (UiConst.hasKeywords(context) && nextProfile.getStatus().getType() == 3) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "Activate PROFILE with keywords.");
            }
            boolean hasWorkingNowKeywordResponder = database.getProfilesTbl().hasWorkingProfile(3);
            database.getProfilesTbl().setProfileWorking(nextProfile.getId(), true);
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "hasWorkingNowKeywordResponder=" + hasWorkingNowKeywordResponder);
            }

            // Notifications change only when setVibrationAndRinger is true; during a batch
            // refresh, refreshAllProfiles redraws them at the end.
            if (setVibrationAndRinger) {
                notificationHandler.deleteApplicationActiveNotification();
                notificationHandler.showKeywordNotification();
            }
            SetProfile.refreshActiveInstance();
            return;
        } else {
            // Activating the current profile again does nothing, which keeps its counter, window
            // and volumes as they are.
            if (currentRespProfileId == nextProfile.getId()) {
                if (Logger.debugEnabled) {
                    Logger.debug("StatusHandlerUtils", "activateStatusNow of current profile. Return.");
                }
                return;
            }
            SharedPreferenceData settingsData = new SharedPreferenceData(context);

            // The old profile's saved levels are restored before setRingerAndVibrationByProfile
            // reads the levels for the new one. With no old profile, the concurrent app is asked
            // for its levels instead.
            if (currentRespProfileId != -1) {
                database.getActiveProfilesNextTimesTable().deleteForProfile(currentRespProfileId);
                StatusHandlerUtils.removeCurrentProfile(context, currentRespProfileId);
                if (setVibrationAndRinger) {
                    StatusHandlerUtils.restoreRingerAndVibration(context, settingsData.turnOffVibration, settingsData.turnOffRinger);
                }
            } else {
                if (setVibrationAndRinger) {
                    StatusHandlerUtils.getConcurrentRingerNotifVolume(context);//save ringer and notification sound values of previous another app profile
                }
            }
            Logger.debug("StatusHandlerUtils", "PROFILE TURN ON id=" + nextProfile.getId());

            // Only type 1 becomes current. The concurrent values are consumed by
            // setRingerAndVibrationByProfile and reset straight after.
            if (nextProfile.getStatus().getType() == 1) {
                database.setCurrentProfileId(nextProfile.getId());
                if (setVibrationAndRinger && UiConst.isResponder(context)) {
                    StatusHandlerUtils.setRingerAndVibrationByProfile(context,
                            settingsData,
                            StatusHandlerUtils.concurrentRingerVolume,
                            StatusHandlerUtils.concurrentNotifVolume,
                            StatusHandlerUtils.concurrentRingerMode);
                    resetConcurrentVolumes();
                }

                final int profileId = nextProfile.getId();

                database.getProfilesTbl().setProfileActive(profileId, true);
                database.getProfilesTbl().setProfileWorking(profileId, true);

                CallsAutoresponderWidget.updateWidgets(context);
                OneStatusWidget.updateWidgets(context);
                notificationHandler.deleteApplicationActiveNotification();
                notificationHandler.showResponderNotification(nextProfile.getStatus().getName());
            }
            sendProfileWorkingAction(context);
        }
    }

    /**
     * Adds one to respond_counter, for type 1 profiles only. The read and the write both happen
     * under the class lock shared by the static synchronized methods.
     */
    public static synchronized void incrementRespondCount(Context context, int profileId) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "incrementRespondCount for profileId=" + profileId);
        }
        Profile nextProfile = AppDatabase.getInstance(context).getProfile(profileId, false);
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "profile=" + nextProfile);
        }
        if (nextProfile != null && nextProfile.getStatus().getType() == 1) {
            SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
            settingsHandler.saveInt("respond_counter", settingsHandler.getInt("respond_counter", 0) + 1, true);
        }
    }

    /**
     * Sets status 2 on the sending row with the target's id, narrowing the long id to an int.
     */
    public static synchronized void markMessageSent(Context context, MessageTarget target) {
        AppDatabase database = AppDatabase.getInstance(context);
        SendingMessagesTbl sendingMessagesTbl = database.getSendingMessagesTbl();
        int id = (int) target.getMessageId();
        sendingMessagesTbl.updateMessageStatus(id, 2, 0);
    }

    /**
     * Sends a test reply for a status without a running profile. A new enabled profile of the
     * status type, dated today, is stored; a test row for testPhone is added to the sending table;
     * and ResponseHandler.notifySent receives the row id. A missing status, or a status without a
     * message, ends the call without doing anything.
     */
    private void sendTestSms(int statusId, String testPhone) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "sendTestSms statusId=" + statusId + " phoneNumber=" + testPhone);
        }
        Status status = database.getStatusById(statusId, false);
        if (status == null) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "sendTestSms status null. return.");
            }
            return;
        }
        if (status.getMessage() == null) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "sendTestSms sentMsg null. return.");
            }
            return;
        }

        // android.text.format.Time counts months from 0, and that value is passed to formatDateKey
        // unchanged.
        Time currentTime = new Time(Time.getCurrentTimezone());
        currentTime.setToNow();

        Profile virtualProfile = new Profile();
        virtualProfile.setType(status.getType());
        String dateNumber = ProfileTimeUtils.formatDateKey(currentTime.monthDay, currentTime.month, currentTime.year);
        virtualProfile.setDate(dateNumber);
        virtualProfile.setStatus(status);
        virtualProfile.setEnabled(true);

        long profileId = database.getProfilesTbl().insertProfile(virtualProfile);

        SendingMessagesTbl sendingMessagesTbl = database.getSendingMessagesTbl();
        long smsSentId = sendingMessagesTbl.addTestMessage((int) profileId, virtualProfile.getRunDays(), status.getType(), status.getName(), null, 1, testPhone, status.getMsgId());
        ResponseHandler.notifySent(context, smsSentId);
    }

    /**
     * Holds the counters that classifyWorkingTimes fills from the stored windows. isRefreshNeeded
     * and isRefreshKeywordsNeeded use pastCount, presentCount and presentProfileIds; futureCount
     * and repeatedCount appear only in toString.
     */
    private static class WorkingProfileTimes {
        int pastCount = 0;
        int presentCount = 0;
        int futureCount = 0;
        int repeatedCount = 0;
        ArrayList<Integer> presentProfileIds = new ArrayList<Integer>();

        @Override
        public String toString() {
            return "in_the_present=" + presentCount
                    + " in_the_past=" + pastCount
                    + " in_the_future=" + futureCount
                    + " is_repeated=" + repeatedCount;
        }
    }

    /**
     * Sorts each window into at most one bucket by comparing both ends with nowTime. With now =
     * 100: on 50, off 90 is past; on 100, off 150 is present; on 120, off 150 is future; on 50,
     * off 100 fits none, so a window ending exactly now is not counted.
     */
    private static WorkingProfileTimes classifyWorkingTimes(List<ActiveProfileTimesData> activeProfileTimesDataList, long nowTime) {
        WorkingProfileTimes result = new WorkingProfileTimes();

        for (ActiveProfileTimesData data : activeProfileTimesDataList) {
            if (data.getTimeOn() < nowTime && data.getTimeOff() < nowTime) {
                if (data.isRepeated()) {
                    result.repeatedCount++;
                }
                result.pastCount++;
            } else if (data.getTimeOn() <= nowTime && data.getTimeOff() > nowTime) {
                result.presentCount++;
                result.presentProfileIds.add(data.getProfileId());
            } else if (data.getTimeOn() > nowTime && data.getTimeOff() > nowTime) {
                result.futureCount++;
            }
        }
        return result;

    }

    /**
     * Gives a readable channel name for log lines only; types outside 1 and 3 to 12 give
     * "UNKNOWN".
     */
    private static String messageTypeName(int type) {
        String result = "UNKNOWN";
        switch (type) {
            case 1:
                result = "SMS";
                break;
            case 3:
                result = "WHATSAPP";
                break;
            case 4:
                result = "WHATSAPP BUSINESS";
                break;
            case 5:
                result = "FACEBOOK";
                break;
            case 6:
                result = "GOOGLE VOICE";
                break;
            case 7:
                result = "HANGOUTS";
                break;
            case 8:
                result = "INSTAGRAM";
                break;
            case 9:
                result = "TELEGRAM";
                break;
            case 10:
                result = "LINKEDIN";
                break;
            case 11:
                result = "VIBER";
                break;
            case 12:
                result = "SKYPE";
                break;
        }
        return result;
    }

    /**
     * Broadcasts concurrent_type 20 with this app's package after a 100 ms sleep on the calling
     * thread. An interrupt only cuts the sleep short.
     */
    public void sendStopProfileWorking(Context context) {
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "sendStopProfileWorking");
        }
        try {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "sleep.......");
            }
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
        Intent stopIntent = new Intent("com.zalneren.responder.concurrent");
        stopIntent.putExtra("concurrent_package", CallsAutoresponderApplication.getAppPackageName(context));
        stopIntent.putExtra("concurrent_type", 20);
        context.sendBroadcast(stopIntent);
    }

    /**
     * Keyword-mode counterpart of isRefreshNeeded, comparing the present windows with all type 3
     * profiles. With no stored windows, it answers true only when that list is empty. With
     * windows, any ended window forces a refresh, and so do present windows that do not match the
     * list.
     */
    private static boolean isRefreshKeywordsNeeded(Context context, ArrayList<Profile> allKeywordsProfilesList) {
        boolean result = false;

        long nowTime = System.currentTimeMillis();

        AppDatabase database = AppDatabase.getInstance(context);
        ActiveProfilesNextTimesTable activeProfilesTimesTable = database.getActiveProfilesNextTimesTable();
        List<ActiveProfileTimesData> workingProfileTimesDataArrayList = activeProfilesTimesTable.getPotentialWorkingNowProfiles();
        if (workingProfileTimesDataArrayList.isEmpty()) {
            result = allKeywordsProfilesList.isEmpty();
            Logger.debug("StatusHandlerUtils", "workingProfileTimesDataArrayList is Empty. isRefreshKeywordsNeeded return " + result);
            return result;
        }

        WorkingProfileTimes workingProfilesData = classifyWorkingTimes(workingProfileTimesDataArrayList, nowTime);

        Logger.debug("StatusHandlerUtils", "isRefreshKeywordsNeeded workingProfilesData " + workingProfilesData.toString());

        if (workingProfilesData.pastCount > 0) {
            Logger.debug("StatusHandlerUtils", "in_the_past not empty. isRefreshKeywordsNeeded return true");
            result = true;
        } else {
            if (workingProfilesData.presentCount > 0 && !isIdListEqual(workingProfilesData.presentProfileIds, allKeywordsProfilesList)) {
                Logger.debug("StatusHandlerUtils", "in present not equals. isRefreshKeywordsNeeded return true");
                result = true;
            }
        }
        if (!result) {
            Logger.debug("StatusHandlerUtils", "isRefreshKeywordsNeeded return false");
        }
        return result;
    }

    /**
     * Finds the first keyword profile that answers this message and queues its reply, or returns
     * null. The steps run in order: refresh if the windows are stale, resolve the sender, reject
     * duplicates, apply the group rules, then try each profile that matches the text. The chosen
     * profile's key is stored before the sending row is added, and the reply is delayed the same
     * way as the responder's.
     */
    private static synchronized MessageTarget getKeywordProfileResponse(Context context,
                                                           String phone,
                                                           String contactNameOrPhoneNumber,
                                                           String titleOrigin,
                                                           String text,
                                                           int messageType,
                                                           boolean isGroup,
                                                           Bitmap iconBtm, long nowTime) {
        Logger.debug("StatusHandlerUtils", "getKeywordProfileResponse phone=" + phone + " contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " isGroup=" + isGroup + " messageType=" + messageType + " text=" + text);

        AppDatabase database = AppDatabase.getInstance(context);

        // Stale keyword windows trigger a full refresh before matching, with no profile excluded.
        if (isRefreshKeywordsNeeded(context, database.getProfilesTbl().getProfilesOfType(3))) {
            refreshAllProfiles(context, nowTime, -1);
        }

        String phoneAndContactName[] = getPhoneAndContactName(context, contactNameOrPhoneNumber);
        String phoneNumber = phone;

        // An explicit phone wins; without one, the number comes from the name lookup in
        // getPhoneAndContactName.
        if (TextUtils.isEmpty(phone)) {
            phoneNumber = phoneAndContactName[0];
        }
        String contactName = phoneAndContactName[1];
        String formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(phoneNumber, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);

        KeyToTimeTable keyToTimeTable = database.getKeyToTimeTable();

        Logger.debug("StatusHandlerUtils", "nowTime=" + nowTime + " phone=" + nowTime + " contactName=" + contactName + " text=" + text);
        String contactNameKey = TextUtils.isEmpty(contactName) ? "" : contactName;
        String contactNameOrPhoneNumberKey = TextUtils.isEmpty(formattedNumber) ? contactNameKey : formattedNumber;

        SharedPreferenceData settingsData = new SharedPreferenceData(context);

        // Duplicate suppression uses the formatted number, or the contact name when there is no
        // number, which is the same key form insertResponseToTimeTable writes.
        if (!isTimeDifferenceValid(settingsData, keyToTimeTable, nowTime, actionForMessageType(messageType), contactNameOrPhoneNumberKey, text)) {
            Logger.debug("StatusHandlerUtils", "Duplicate Notification action. Return NULL.");
            return null;
        }

        Logger.debug("StatusHandlerUtils", "respondToWhatsappGroup=" + settingsData.respondToWhatsappGroup);

        // Group messages on WhatsApp or WhatsApp Business are refused here when their group
        // setting is off, before any profile is tried.
        if (isGroup && ((!settingsData.respondToWhatsappGroup && messageType == 3) ||
                (!settingsData.respondToWhatsappBusinessGroup && messageType == 4))) {
            Logger.debug("StatusHandlerUtils", "getKeywordProfileResponse not replyed to whatsapp and whatsapp business group. Return.");
            return null;
        }

        // A Facebook group message is still answered when the title setting is on and a title
        // exists, even if Facebook groups are turned off.
        boolean respondToFacebookTitle = settingsData.respondToFacebookTitle && !TextUtils.isEmpty(titleOrigin);
        if (messageType == 5 && isGroup && !settingsData.respondToFacebookGroup && !respondToFacebookTitle) { //if facebook group
            Logger.debug("StatusHandlerUtils", "onKeywordProfileSmsAction not replyed to Facebook Group");
            return null;
        }

        // With respondToFacebookTitle set, the title is put in front of the text for every
        // channel. Profiles are matched on this combined text, and the sending row stores it.
        String shortBody = text;
        if (settingsData.respondToFacebookTitle) {
            shortBody = titleOrigin + " " + text;
            Logger.debug("StatusHandlerUtils", "respondToFacebookTitle text=" + shortBody);
        }

        ArrayList<Profile> profilersWithKeyWord = database.getProfilesTbl().getProfilesByKeyword(shortBody);

        Logger.debug("StatusHandlerUtils", "profilersWithKeyWord count " + (profilersWithKeyWord == null ? "NULL" : (Object) profilersWithKeyWord.size()));

        for (Profile nextKeywordProfile : profilersWithKeyWord) {
            Status profileStatus = nextKeywordProfile.getStatus();

            String keywords = profileStatus.getKeywords();

            Logger.debug("StatusHandlerUtils", "next keywords=" + keywords);
            // The key joins the phone (or the contact name when there is no phone), the profile id
            // and the lowercased keywords with no separator. Phone "123", id 4 and keywords "Hi"
            // give "1234hi".
            String keyByProfileId = (TextUtils.isEmpty(phoneNumber) ? contactNameKey : phoneNumber) + nextKeywordProfile.getId() + keywords.toLowerCase();

            // Profiles that do not serve this channel are skipped before any key is checked or
            // written.
            if (!doesProfileRespondToType(context, nextKeywordProfile, messageType)) {
                Logger.debug("StatusHandlerUtils", "next profile don't respond to messageType " + messageTypeName(messageType));
                continue;
            }

            // This sender string only feeds mustKeywordRespond's log lines; the checks there use
            // keyByProfileId.
            String senderKey = TextUtils.isEmpty(contactNameOrPhoneNumber) ? "" : contactNameOrPhoneNumber;
            String formattedNumberOrContactName = TextUtils.isEmpty(formattedNumber) ? senderKey : formattedNumber;

            if (!mustKeywordRespond(keyToTimeTable, nowTime, settingsData.respondOnce, settingsData.respondAfterMinutes, messageType, nextKeywordProfile, formattedNumberOrContactName, keyByProfileId, keywords)) {
                continue;
            }
            // Writing the key now lets the respond-once and minimum-interval checks see this reply
            // for later messages.
            keyToTimeTable.insertData(nextKeywordProfile.getId(), keyByProfileId, nowTime);

            Message sentMessage = database.getMessagesTbl().getMessage(profileStatus.getMsgId());

            SendingMessagesTbl sendingMessagesTbl = database.getSendingMessagesTbl();

            byte[] iconBytes = bitmapToBytes(iconBtm);

            // The first profile that passes returns its reply, and later matching profiles are not
            // tried. Placeholders in the status message are filled for the raw phone number.
            return returnReplyMessageWithDelay(settingsData,
                    nextKeywordProfile,
                    sendingMessagesTbl.addForContactWithBitmap(nextKeywordProfile.getId(),
                            nextKeywordProfile.getRunDays(),
                            profileStatus.getType(),
                            profileStatus.getName(),
                            null,
                            messageType,
                            phoneNumber,
                            profileStatus.getMsgId(),
                            shortBody,
                            contactName,
                            iconBytes),
                    ContactPlaceholders.fillPlaceholders(
                            context,
                            sentMessage.getText(),
                            phoneNumber));
        }

        return null;
    }

    /**
     * Builds the responder's reply for the current profile. The duplicate check runs before any
     * refresh, so an ignored repeat never triggers one. The current id is read again after
     * refreshAllProfiles, because the refresh can change it.
     */
    private static MessageTarget getMessageResponse(Context context, boolean refreshNeeded, int currentProfileId, int messageType, int settType,
                                                    String phoneNumber, String contactNameOrPhoneNumber, String message, boolean isGroup,
                                                    Bitmap iconBtm, long nowTime) {
        Logger.debug("StatusHandlerUtils", "getMessageResponse refreshNeeded=" + refreshNeeded + " currentProfileId=" + currentProfileId
                + " messageType=" + messageType + " phoneNumber=" + phoneNumber + " contactNameOrPhoneNumber=" + contactNameOrPhoneNumber
                + " message=" + message + " isGroup=" + isGroup + " iconBtm=" + iconBtm);
        AppDatabase database = AppDatabase.getInstance(context);
        KeyToTimeTable keyToTimeTable = database.getKeyToTimeTable();
        ContactHelper contactsHandler = ContactHelper.getInstance(context);
        String[] phoneAndContactName = getPhoneNumberAndContactName(context, phoneNumber, contactNameOrPhoneNumber);
        String number = phoneAndContactName[0];
        String contactName = phoneAndContactName[1];
        String formattedNumber;
        // Group identifiers are kept as resolved. Individual senders are formatted in
        // international form, so the keys and the block check see one form.
        if (isGroup) {
            formattedNumber = number;
        } else {
            formattedNumber = CallsAutoresponderApplication.formatPhoneNumber(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
        }
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "respond formattedNumber " + formattedNumber);
        }
        SharedPreferenceData settingsData = new SharedPreferenceData(context);
        Logger.debug("StatusHandlerUtils", "getMessageResponse settData=" + settingsData.toString());
        String contactNameKey = TextUtils.isEmpty(contactName) ? "" : contactName;
        String contactNameOrPhoneNumberKey = TextUtils.isEmpty(formattedNumber) ? contactNameKey : formattedNumber;
        if (!isTimeDifferenceValid(settingsData, keyToTimeTable, nowTime, actionForMessageType(messageType), contactNameOrPhoneNumberKey, message)) {
            Logger.debug("StatusHandlerUtils", "Duplicate Notification action. Return NULL.");
            return null;
        }
        if (refreshNeeded) {
            refreshAllProfiles(context, nowTime, -1);
        }
        int workingProfileId = database.getCurrentProfileId();
        if (workingProfileId == -1) {
            Logger.debug("StatusHandlerUtils", "No working profile after refresh.");
            return null;
        }
        Profile profile = database.getProfile(workingProfileId, true);
        // A profile that ignores this channel leads to null, and nothing is recorded.
        if (!doesProfileRespondToType(context, profile, messageType)) {
            Logger.debug("StatusHandlerUtils", "current profile don't respond to messageType " + messageTypeName(messageType));
        } else if (!settingsData.ttsOnlyNoRespond) {
            if (mustMessageRespond(context, settingsData, nowTime, messageType, formattedNumber, contactName, message, profile, isGroup)) {
                Status status = profile.getStatus();
                if (status != null && status.getMessage() != null) {
                    Message personalizedMessage;
                    // Group replies always use the status message; an individual sender may get
                    // the personalized text of a matching contact.
                    if (isGroup) {
                        personalizedMessage = null;
                    } else {
                        personalizedMessage = getPersonalizedMessage(contactsHandler, profile, formattedNumber);
                    }
                    // This bare sender key is the one that respondOnce and respondAfterMinutes
                    // look up in mustMessageRespond. It is stamped with the current clock, not
                    // nowTime.
                    database.getKeyToTimeTable().insertData(profile.getId(), contactNameOrPhoneNumberKey, System.currentTimeMillis());
                    String respondMessage = ContactPlaceholders.fillPlaceholders(context,
                            personalizedMessage == null ? status.getMessage().getText() : personalizedMessage.getText(), number);
                    Logger.debug("StatusHandlerUtils", "respondMessage=" + respondMessage);
                    SendingMessagesTbl sendingMessagesTbl = database.getSendingMessagesTbl();
                    byte[] iconBytes = bitmapToBytes(iconBtm);
                    long sentId = sendingMessagesTbl.addResponseWithBitmap(profile.getId(), profile.getRunDays(), status.getType(),
                            status.getName(), messageType, number, status.getMsgId(), contactName, iconBytes);
                    // The counter moves here because this row belongs to the current profile. The
                    // incoming message is read aloud when enabled, and only after that does the
                    // reply wait out the configured delay.
                    incrementAndUpdateWidget(context, sentId);
                    if (isTtsReplyEnabled(context, settingsData.readOutIncomingMessage)) {
                        speakMessage(context, messageType, number, contactName, message, settingsData.speechRate);
                    }
                    return returnReplyMessageWithDelay(settingsData, profile, sentId, respondMessage);
                }
            }
        } else {
            // In read-only mode the message is spoken and its keys are recorded as if it had been
            // answered, so the duplicate windows in isTimeDifferenceValid still apply, but nothing
            // is queued.
            Logger.debug("StatusHandlerUtils", "ttsOnlyNoRespond is TRUE. Return NULL.");
            speakMessage(context, messageType, number, contactName, message, settingsData.speechRate);
            insertResponseDataToTimeTbl(keyToTimeTable, messageType, profile, formattedNumber, message, nowTime);
        }
        return null;
    }

    /**
     * Entry point for an incoming message. In responder or WhatsApp-only mode, the current profile
     * answers if one exists or a refresh may produce one. If that gives no reply and keyword mode
     * is on, keyword profiles are tried with the trimmed text. Being static synchronized, the
     * method holds the class lock for the whole call, including any reply delay, so other static
     * synchronized methods wait that long.
     */
    public static synchronized MessageTarget getMessageStringRespond(Context context, int messageType, int settType, String phoneNumber,
                                                                     String contactNameOrPhoneNumber, String title, String message,
                                                                     boolean isGroup, Bitmap iconBtm, long nowTime) {
        Logger.info("StatusHandlerUtils", "getMessageStringRespond messageType=" + messageType + " settType=" + settType
                + " phoneNumber=" + phoneNumber + " contactNameOrPhoneNumber=" + contactNameOrPhoneNumber + " title=" + title
                + " message=" + message + " isGroup=" + isGroup + " iconBtm=" + iconBtm + " nowTime=" + nowTime);
        // The responder path answers first; keyword profiles are tried when it gives no reply.
        if (UiConst.isResponder(context) || UiConst.isWhatsappResponderOnly(context)) {
            int currentProfileId = AppDatabase.getInstance(context).getCurrentProfileId();
            boolean refreshNeeded = isRefreshNeeded(context, currentProfileId);
            if (currentProfileId > -1 || refreshNeeded) {
                MessageTarget response = getMessageResponse(context, refreshNeeded, currentProfileId, messageType, settType, phoneNumber,
                        contactNameOrPhoneNumber, message, isGroup, iconBtm, nowTime);
                if (response != null) {
                    return response;
                }
            }
        }
        if (UiConst.hasKeywords(context)) {
            return getKeywordProfileResponse(context, phoneNumber, contactNameOrPhoneNumber, title, message.trim(), messageType, isGroup, iconBtm, nowTime);
        }
        return null;
    }

    /**
     * Schedules an AlarmReceiver broadcast at the given time for a profile's start (turnOn true)
     * or end. FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
     * request code, so a repeated call for the same code updates the stored profile, direction and
     * time extras.
     */
    private static void setAlarmManager(Context context, int profileId, int statusType, boolean turnOn, long time) {
        Logger.debug("StatusHandlerUtils", "setAlarmManager profile_id=" + profileId + " type=" + statusType + " turn_on=" + turnOn
                + " time=" + new Date(time).toString());
        if (time < 0L) {
            Logger.debug("StatusHandlerUtils", "setAlarmManager for time < 0. return.");
            return;
        }
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(AlarmReceiver.sendSmsActionName);
        intent.putExtra("profile_id", profileId);
        intent.putExtra("turn_on", turnOn);
        intent.putExtra("time", time);
        // Request codes keep one pending alarm per profile and direction. For profile 7 the start
        // is 1007 and the end is 2007; type 2 uses 5007 for both. cancelAlarms rebuilds these
        // codes, so these offsets must stay in step with it.
        int requestCode = (statusType == 2 ? 5000 : turnOn ? 1000 : 2000) + profileId;
        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "setAlarmManager rqcode " + requestCode);
        }
        AlarmReceiver.scheduleAlarm(context, PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE), time);
        // For a responder's end, the time is also saved as responder_end_time; cleanCurrentStatus
        // sets it back to -1.
        if (statusType == 1 && !turnOn) {
            SettingsHandler.getInstance(context).saveLong("responder_end_time", time, true);
        }
        Logger.debug("StatusHandlerUtils", "setAlarmManager profileId=" + profileId + " turn on is " + turnOn + " time is " + new Date(time).toString());
    }

    /**
     * Speaks "<label><sender> <text_is> <message>", using the contact name when there is one and
     * the number otherwise. Nothing is inserted between the label and the sender, so any spacing
     * must come from the label resource.
     */
    private static void speakMessage(Context context, int messageType, String phoneNumber, String contactName, String text, float speechRate) {
        String sender = !TextUtils.isEmpty(contactName) ? contactName : phoneNumber;
        String typeLabel = context.getResources().getString(getMessageTypeLabelRes(messageType));
        startTextToSpeech(context, speechRate,
                new StringBuffer().append(typeLabel).append(sender).append(" ").append(context.getString(R.string.text_is))
                        .append(" ").append(text).toString());
    }

    /**
     * Dispatches one queued action string to its handler; an unknown action or a null intent does
     * nothing. The current profile id and the clock are read once at the start and passed to the
     * handlers.
     */
    public void handleAction(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        long nowTime = System.currentTimeMillis();
        int currentProfileId = database.getCurrentProfileId();
        Logger.debug("StatusHandlerUtils", "StatusHandlerService onStartCommand action=" + action);
        // The default profile is marked active before activateProfileAction runs its
        // isActiveEnabled check, and the status toast follows.
        if ("com.zalneren.callsautoresponder.ACTION_DEFAULT_ON".equals(action)) {
            int defaultProfileId = database.getProfilesTbl().getDefaultProfileId();
            database.getProfilesTbl().setProfileActive(defaultProfileId, true);
            activateProfileAction(defaultProfileId, currentProfileId, nowTime, true);
            showStatusToast(defaultProfileId, R.string.status_activated_and_run);
        } else if ("com.zalneren.callsautoresponder.ACTION_ON".equals(action)) {
            activateProfileAction(intent.getIntExtra("profile_id", -1), currentProfileId, nowTime, true);
            if (UiConst.isResponder(context)) {
                refreshApplicationActiveNotification(context);
            } else if (UiConst.hasKeywords(context)) {
                refreshKeywordNotifications(context);
            }
            SetProfile.refreshActiveInstance();
        } else if ("com.zalneren.callsautoresponder.ACTION_RESEND".equals(action)) {
            resendProfile(intent.getLongExtra("profile_id", -1L), intent.getIntExtra("run_id", -1));
        } else if ("com.zalneren.callsautoresponder.ACTION_RESEND_ONE".equals(action)) {
            resendSentMessage(intent.getIntExtra("sent_id", -1), intent.getLongExtra("profile_id", -1L));
        } else if ("com.zalneren.callsautoresponder.ACTION_REFRESH_ALL".equals(action)) {
            // Volumes are restored only when no responder profile started and keyword mode is off.
            if (!refreshAllProfiles(context, nowTime, -1) && !UiConst.hasKeywords(context)) {
                SharedPreferenceData tData = new SharedPreferenceData(context);
                restoreRingerAndVibration(context, tData.turnOffVibration, tData.turnOffRinger);
            }
            SetProfile.refreshActiveInstance();
        } else if ("com.zalneren.callsautoresponder.ACTION_REFRESH".equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            // A single refresh that does not leave the profile working sends the stop broadcast to
            // the concurrent app.
            if (!refreshProfile(context, profileId, nowTime, true)) {
                sendStopProfileWorking(context);
            }
            if (UiConst.isResponder(context)) {
                refreshApplicationActiveNotification(context);
            } else if (UiConst.hasKeywords(context)) {
                refreshKeywordNotifications(context);
            }
            SetProfile.refreshActiveInstance();
        } else if ("com.zalneren.callsautoresponder.ACTION_STOP_WORKING_NOT_RING_ACT".equals(action)) {
            // Stops the current profile without restoring volumes, and returns at once when no
            // profile is current.
            if (currentProfileId < 0) {
                if (Logger.debugEnabled) {
                    Logger.debug("StatusHandlerUtils", "NO Working profile. Return.");
                }
                return;
            }
            database.getActiveProfilesNextTimesTable().deleteForProfile(currentProfileId);
            removeCurrentProfile(context, currentProfileId);
            SetProfile.refreshActiveInstance();
        } else if ("com.zalneren.callsautoresponder.ACTION_DEFAULT_OFF".equals(action)) {
            int defaultProfileId = database.getProfilesTbl().getDefaultProfileId();
            deactivateProfileAction(defaultProfileId, currentProfileId, nowTime);
            showStatusToast(defaultProfileId, R.string.status_deactivated);
        } else if ("com.zalneren.callsautoresponder.ACTION_OFF".equals(action)) {
            deactivateProfileAction(intent.getIntExtra("profile_id", -1), currentProfileId, nowTime);
            SetProfile.refreshActiveInstance();
        } else if ("com.zalneren.callsautoresponder.ACTION_ALL_OFF".equals(action)) {
            actionAllOff(intent.getIntExtra("status_type", -1));
            SetProfile.refreshActiveInstance();
        } else if ("com.zalneren.callsautoresponder.ACTION_FINISHED".equals(action)) {
            int profileId = intent.getIntExtra("profile_id", -1);
            int profileType = intent.getIntExtra("status_type", -1);
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "ACTION_FINISHED profileId=" + profileId + " profileType=" + profileType);
            }
            // A finished profile either moves on to its next repeat or is deactivated. When it
            // repeats and was current, it stops being current; a repeating sender only has its
            // working flag cleared.
            if (!runProfileRepeat(context, profileId)) {
                deactivateProfile(context, profileId, true);
            } else if (currentProfileId == profileId) {
                database.getActiveProfilesNextTimesTable().deleteForProfile(currentProfileId);
                removeCurrentProfile(context, currentProfileId);
            } else if (profileType == 2) {
                database.getProfilesTbl().setProfileWorking(profileId, false);
            }
            if (UiConst.hasKeywords(context)) {
                refreshKeywordNotifications(context);
            }
            Profile finishedProfile = database.getProfile(profileId, false);
            SharedPreferenceData tData = new SharedPreferenceData(context);
            // The alarm dialog opens only when the app may show alarms and the finished profile
            // asks for it. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
            // non-activity context.
            if (finishedProfile != null && UiConst.canSetAlarm(context) && finishedProfile.isShowAlarm()) {
                if (Logger.debugEnabled) {
                    Logger.debug("StatusHandlerUtils", "need show Alarm");
                }
                Intent alarmIntent = new Intent(context, AlarmDialog.class);
                alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(alarmIntent);
            }
            // For a finished responder, the other profiles are re-evaluated without it; if none
            // starts, the volumes are restored and the stop broadcast goes out.
            if (profileType == 1 && !refreshAllProfiles(context, nowTime, profileId)) {
                restoreRingerAndVibration(context, tData.turnOffVibration, tData.turnOffRinger);
                sendStopProfileWorking(context);
            }
            SetProfile.refreshActiveInstance();
            ReportsList.refreshActiveInstance();
        } else if ("com.zalneren.callsautoresponder.ACTION_UPDATE_PROFILE_BY_STATUS".equals(action)) {
            // The reply text is read from the database on each reply; the status name shown is refreshed here.
            Profile currentProfile = database.getProfile(currentProfileId, false);
            if (currentProfile != null && currentProfile.getStatus() != null && currentProfile.getStatus().getId() == intent.getIntExtra("status_id", -1)) {
                notificationHelper.showResponderNotification(currentProfile.getStatus().getName());
                CallsAutoresponderWidget.updateWidgets(context);
                OneStatusWidget.updateWidgets(context);
            }
        } else if ("com.zalneren.callsautoresponder.ACTION_INCREMENT_WIDGET".equals(action)) {
            incrementAndUpdateWidget(context, intent.getLongExtra("sending_msg_id", -1L));
        } else if ("com.zalneren.callsautoresponder.ACTION_SEND_TEST".equals(action)) {
            sendTestSms(intent.getIntExtra("status_id", -1), intent.getStringExtra("phone_number"));
        } else if ("turn_off_debug".equals(action)) {
            notificationHelper.stopDebugNotification();
            CallsAutoresponderApplication.stopDebugMode(context, SettingsHandler.getInstance(context));
        }
    }

    /**
     * Sleeps the calling thread for respondDelaySeconds * 1000 ms before returning; 3 s gives 3000
     * ms. An interrupt ends the sleep early, and the reply is still returned.
     */
    private static MessageTarget returnReplyMessageWithDelay(SharedPreferenceData settingsData,
                                                             Profile profile,
                                                             long messageId,
                                                             String message) {
        if (settingsData.respondHasDelay && settingsData.respondDelaySeconds > 0) {
            try {
                Logger.info("StatusHandlerUtils", "returnReplyMessageWithDelay sleep=" + settingsData.respondDelaySeconds + " sec");
                Thread.sleep(settingsData.respondDelaySeconds * 1000);
            } catch (InterruptedException e) {
                Logger.error("StatusHandlerUtils", "returnReplyMessageWithDelay InterruptedException=" + e.getMessage());
            }
        }
        return new MessageTarget(messageId, message, profile);
    }

    /**
     * Queues ACTION_REFRESH for one profile; handleAction runs refreshProfile with volumes
     * handled.
     */
    public static void sendRefreshProfileIntent(boolean appInBackground, Context context, int profileId) {
        Intent intent = new Intent(context, StatusHandler.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_REFRESH");
        intent.putExtra("profile_id", profileId);
        runJob(appInBackground, context, intent);
    }

    /**
     * Looks in getContactList(2) for a contact that owns the number and turns its text and message
     * id into a Message of the status type. An empty number or no match returns null, and the
     * caller then uses the status message.
     */
    private static Message getPersonalizedMessage(ContactHelper contactsHandler, Profile nextProfile, String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            if (Logger.debugEnabled) {
                Logger.debug("StatusHandlerUtils", "PersonilizedText not found for empty phone number");
            }
            return null;
        }
        Status status = nextProfile.getStatus();
        ArrayList<ContactData> personalizedList = status.getContactList(2);
        if (personalizedList != null) {
            for (ContactData nextContact : personalizedList) {
                if (nextContact == null) {
                    continue;
                }
                if (contactsHandler.isContactHasNumber(nextContact.getContactId(), phoneNumber)) {
                    String msgText = nextContact.getText();
                    if (Logger.debugEnabled) {
                        Logger.debug("StatusHandlerUtils", "getPersonilizedText : " + msgText);
                    }
                    return new Message(nextContact.getMessageId(), status.getType(), msgText, status.getId());
                }
            }
        }

        if (Logger.debugEnabled) {
            Logger.debug("StatusHandlerUtils", "PersonilizedText not found.");
        }
        return null;
    }


    /**
     * Holds the last call's action, phone, text and time as kept in SettingsHandler under the
     * last_call_* keys. The constructor loads them and save writes them back.
     */
    private static class LastCallState {
        long lastTime;
        String lastAction;
        String lastPhone;
        String lastText;
        SettingsHandler settings = null;
        Context context;

        LastCallState(Context context) {
            this.context = context;
            settings = SettingsHandler.getInstance(context);
            this.lastAction = settings.getString("last_call_action", null);
            this.lastPhone = settings.getString("last_call_phone", null);
            this.lastText = settings.getString("last_call_text", null);
            this.lastTime = settings.getLong("last_call_time", 0L);
        }

        void save() {
            if (settings == null) {
                settings = SettingsHandler.getInstance(context);
            }
            settings.saveString("last_call_action", lastAction, false);
            settings.saveString("last_call_phone", lastPhone, false);
            settings.saveString("last_call_text", lastText, false);
            settings.saveLong("last_call_time", lastTime, true);

        }

        /**
         * Equality compares action, phone and text but not time, and only text may be null on
         * either side.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (this == o) {
                return true;
            }
            if (!(o instanceof LastCallState)) {
                return false;
            }

            LastCallState state = (LastCallState) o;
            result = this.lastAction.equals(state.lastAction)
                    && this.lastPhone.equals(state.lastPhone)
                    && (this.lastText == null ? state.lastText == null : this.lastText.equals(state.lastText));
            return result;
        }

        @Override
        public int hashCode() {
            StringBuffer b = new StringBuffer()
                    .append(lastAction)
                    .append("_")
                    .append(lastPhone)
                    .append("_")
                    .append(lastText)
                    .append("_")
                    .append(lastTime);
            return b.hashCode();
        }

        @Override
        public String toString() {
            StringBuffer b = new StringBuffer()
                    .append("State")
                    .append(" action=")
                    .append(lastAction)
                    .append(" phone=")
                    .append(lastPhone)
                    .append(" text=")
                    .append(lastText)
                    .append(" time=")
                    .append(lastTime)
                    .append(" (")
                    .append(new Date(lastTime).toString())
                    .append(")");
            return b.toString();
        }
    }

}
