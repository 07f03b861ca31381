/*
 * Watches notifications posted by a fixed set of messaging packages and tries to answer each
 * incoming message automatically through the posting app's own reply action. onNotificationPosted
 * picks a handler by package name. Each handler reads the sender, the text and a group flag from
 * the notification extras, then asks StatusHandlerUtils.getMessageStringRespond for a
 * MessageTarget. When that target's getAddress() text is non-empty, replyMessage fills the app's
 * remote inputs with that text and fires its PendingIntent. If the reply goes out, it is logged,
 * marked sent, summarised in a notification from NotificationHandler, and the original
 * notification is cancelled. Which actions count as "reply", and which sender names count as the
 * user, depends on locale strings loaded in onCreate and reloaded whenever the device language
 * changes.
 */
package com.zalneren.callsautoresponder.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.callreceiver.MessageTarget;
import com.zalneren.callsautoresponder.callreceiver.NotificationHandler;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.utils.LocaleStrings;

import app.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Several extraction and sending methods are synchronized on the service instance, so none of them
 * overlaps another synchronized call on the same instance. The mutable locale fields below are
 * shared by all of them.
 */
public class NotificationReceiver extends NotificationListenerService {

	// max age of a notification that is still answered
	private static final int MSG_POSTTIME_EXPIRE_MSEC = 10000;

    /**
     * onNotificationPosted matches a package with exact string equality through indexOf, and it
     * tests this list before any other. A package name that appeared here and in a later list
     * would always take the SMS path.
     */
    public static final List<String> smsPackages = Arrays.asList("com.google.android.apps.messaging",
			"com.samsung.android.messaging",
			"org.thoughtcrime.securesms",
            "com.calea.echo",
			"com.handcent.app.nextsms",
			"xyz.klinker.messenger",
			"com.verizon.messaging.vzmsgs",
			"com.textra",
			"com.p1.chompsms",
			"com.link.messages.sms",
			"com.samsung.android.communicationservice",
			"com.android.mms",
    		"com.mysms.android.sms",
			"com.oneplus.mms",
			"com.microsoft.android.smsorganizer",
    		"com.truecaller",
    		"com.kakao.talk",
    		"free.text.sms",
            "com.banana.studio.sms",
            "org.whiteglow.antinuisance",
			"sms.mms.messages.text.free",
			"com.moez.QKSMS",
			"com.messaging.textrasms.manager",
			"com.messages.chat");

    /**
     * Each of these lists is checked in the order of the else-if chain in onNotificationPosted, so
     * only the first list that contains a package decides its handler.
     */
    public static final List<String> googleVoicePackages = Arrays.asList("com.google.android.apps.googlevoice", "");
    public static final List<String> whatsAppPackages = Arrays.asList("com.whatsapp");
    public static final List<String> whatsAppBusinessPackages = Arrays.asList("com.whatsapp.w4b");
    public static final List<String> facebookPackages = Arrays.asList("com.facebook.orca", "com.facebook.mlite", "com.facebook.katana");
    public static final List<String> hangoutsPackages = Arrays.asList("com.google.android.talk");
    public static final List<String> instagramPackages = Arrays.asList("com.instagram.android");
    public static final List<String> telegramPackages = Arrays.asList("org.telegram.messenger");
    public static final List<String> linkedInPackages = Arrays.asList("com.linkedin.android");
    public static final List<String> viberPackages = Arrays.asList("com.viber.voip");
    public static final List<String> skypePackages = Arrays.asList("com.skype.raider");

    /**
     * Set in onCreate and null before that. It is passed to StatusHandlerUtils, UiConst,
     * LocaleStrings and NotificationHandler.
     */
    private Context context;
    /**
     * Default reply words, replaced by the comma-split locale prompt in loadLanguageSettings.
     * isReplyText matches them as substrings of lowercased action titles.
     */
    private String[] replyStrings = {"reply"};
    /**
     * Replaced wholesale on every loadLanguageSettings call by LocaleStrings.getSelfParticipants.
     * isOutgoingSms compares sender names against it case-insensitively.
     */
    private String[] meContactNames = {"me", "you"};
    /**
     * A fixed fallback self name that isOutgoingSms checks last, even when the locale list does
     * not contain it.
     */
    private String meContactName = "me";
    /**
     * Holds the language code the reply strings were last loaded for. onNotificationPosted
     * compares it with the current device language to decide whether to reload.
     */
    private String language = "";
    /**
     * Used only to leave this app's own notifications out of the debug log. Its notifications
     * still go through the package dispatch.
     */
    private String appPackageName = "";

    /**
     * Carries the fields pulled out of one notification. Both constructors trim the strings and
     * turn null into "", so later code can call indexOf and toLowerCase on them without null
     * checks. type stays -1 unless the second constructor sets it.
     */
    private class NotificationData {
        int type = -1;
        String contactName;
        String phoneNumber;
        boolean isGroup;
        String text;
        String groupName;

        /**
         * groupName stays null with this constructor. Callers that use it pass null as the group
         * name to getMessageStringRespond anyway.
         */
        public NotificationData(String contactName, String phoneNumber, boolean isGroup,String text){
            this.contactName = contactName == null ? "" : contactName.trim();
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber.trim();
            this.isGroup = isGroup;
            this.text = text == null ? "" : text.trim();
        }

        /**
         * Only extractFacebookData uses this form, because only that path knows a group name and a
         * numeric type taken from the notification tag.
         */
        public NotificationData(String contactName, String phoneNumber, String groupName, int type, boolean isGroup, String text){
            this.contactName = contactName == null ? "" : contactName.trim();
            this.phoneNumber = phoneNumber == null ? "" : phoneNumber.trim();
            this.groupName = groupName == null ? "" : groupName.trim();
            this.type = type;
            this.isGroup = isGroup;
            this.text = text == null ? "" : text.trim();
        }
    }

	/**
	 * Looks for a reply action in three places. First it checks the wearable extension actions,
	 * then the notification's own actions, and if neither yields an action with remote inputs, a
	 * synthetic action built from the car-extender conversation. Every remote input gets the same
	 * message under its result key, and the chosen action's PendingIntent is fired with that
	 * intent. Returns true only when the message is non-empty and send() does not throw.
	 */
	private synchronized boolean sendReplyWithRemoteInput(Notification paramNotification, String replayMessage) {
        Notification.Action chosenAction = getReplyActionFromWearable(paramNotification.extras);
        if (chosenAction == null) {
            chosenAction = getReplyActionFromActions(paramNotification);
        }
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle localBundle = new Bundle();
        Logger.info("NotificationReceiver", "replyAction=" + chosenAction);
		// An action without remote inputs cannot carry typed text, so it is dropped in favour of
		// the conversation-based action, which needs API 23 or newer.
		if (chosenAction == null || chosenAction.getRemoteInputs() == null) {
			chosenAction = getReplyAction(paramNotification);
		}
        if (chosenAction != null) {
        	Logger.info("NotificationReceiver", "replyAction process");
			RemoteInput[] arrayOfRemoteInput = chosenAction.getRemoteInputs();
			if (arrayOfRemoteInput != null) {
				for (RemoteInput localRemoteInput : arrayOfRemoteInput) {
					// When an action declares several remote inputs, each result key receives the
					// full reply text.
					localBundle.putCharSequence(localRemoteInput.getResultKey(), replayMessage);
                }
				// Packs the bundle into localIntent in the form the receiving app reads back with
				// RemoteInput.getResultsFromIntent. Without this step the PendingIntent would fire
				// with no text.
				RemoteInput.addResultsToIntent(arrayOfRemoteInput, localIntent, localBundle);
            }
			try {
				// An empty reply skips send() and falls through to the false return, so nothing is
				// sent to the app.
				if (!replayMessage.isEmpty()) {
					chosenAction.actionIntent.send(this, 0, localIntent);
                    Logger.info("NotificationReceiver", "## replyMessage sent");
					return true;
                }
            } catch (PendingIntent.CanceledException e) {
                Logger.error("NotificationReceiver", "replyMessage CanceledException " + e.getMessage(), e);
            }
        }
        Logger.info("NotificationReceiver", "## replyMessage NOT sent");
				return false;
    }

	/**
	 * The androidx counterpart of sendReplyWithRemoteInput, and replyMessage tries it first. It
	 * scans the compat action list for a titled reply action. If none has remote inputs, it builds
	 * one from the NotificationCompat car-extender unread conversation. It fills and fires the
	 * action the same way and returns true only after a successful send().
	 */
	private  synchronized boolean sendReplyCompat(Notification paramNotification, String replayMessage) {
		NotificationCompat.Action chosenAction = getReplyCompatAction(paramNotification);
		Intent localIntent = new Intent();
		localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Bundle localBundle = new Bundle();
		if (chosenAction == null || chosenAction.getRemoteInputs()==null) {
			// The compat action found by title is discarded here, so only the car-extender
			// conversation can supply an action from this point on.
			chosenAction = null;
			NotificationCompat.CarExtender localWearableExtender = new NotificationCompat.CarExtender(paramNotification);
			NotificationCompat.CarExtender.UnreadConversation androidWearableAction = localWearableExtender.getUnreadConversation();
			if (androidWearableAction != null) {
                Logger.info("NotificationReceiver", "Create send reply action");
				// The icon id 0 and the "send_reply" title are only labels. The conversation's
				// reply PendingIntent is what actually receives the text.
				NotificationCompat.Action.Builder replyActionBuilder = new NotificationCompat.Action.Builder(0 /*NO ICON?*/, "send_reply", androidWearableAction.getReplyPendingIntent());
				replyActionBuilder.addRemoteInput(androidWearableAction.getRemoteInput());
				chosenAction = replyActionBuilder.build();
            }
        }
        if (chosenAction != null) {
			Logger.info("NotificationReceiver", "reply compat Action process");
			androidx.core.app.RemoteInput[] arrayOfRemoteInput = chosenAction.getRemoteInputs();
			if (arrayOfRemoteInput != null) {
				for (androidx.core.app.RemoteInput localRemoteInput : arrayOfRemoteInput) {
					localBundle.putCharSequence(localRemoteInput.getResultKey(), replayMessage);
                }
				androidx.core.app.RemoteInput.addResultsToIntent(chosenAction.getRemoteInputs(), localIntent, localBundle);
            }
			try {
				if (!replayMessage.isEmpty()) {
					chosenAction.actionIntent.send(this, 0, localIntent);
					Logger.info("NotificationReceiver", "reply compat action send");
					return true;
                }
            } catch (PendingIntent.CanceledException e) {
                Logger.error("NotificationReceiver", "reply compat Message CanceledException " + e.getMessage(), e);
            }
        }
        Logger.info("NotificationReceiver", "## reply compat Message NOT sent");
				return false;
    }

    /**
     * Sends replayMessage.getAddress() as the reply text. The || short-circuits, so the framework
     * path runs only when the compat path returned false. After a successful send, the reply is
     * written to the time table via logReplyMessage and the target is marked sent. A null
     * notification, or both senders failing, returns false and logs nothing.
     */
    private synchronized boolean replyMessage(Notification paramNotification, MessageTarget replayMessage, int type, String phoneNumber, String contactName, String text, boolean isGroup, long time) {
        Logger.info("NotificationReceiver", "## replyMessage paramNotification=" + paramNotification + " actions=" + (paramNotification != null ? paramNotification.actions : "null") + " replayMessage=" + replayMessage.getAddress());
		if (paramNotification != null) {
			if (sendReplyCompat(paramNotification, replayMessage.getAddress()) ||
                    sendReplyWithRemoteInput(paramNotification, replayMessage.getAddress())) {
				logReplyMessage(context, type, phoneNumber, contactName, text, replayMessage.getProfile(), isGroup, time);
                markReplySent(replayMessage);
                return true;
            }
        }
        Logger.info("NotificationReceiver", "## replyMessage NOT sent");
		return false;
    }
    /**
     * Delegates to StatusHandlerUtils.markMessageSent. replyMessage calls it only after a reply
     * was actually fired.
     */
    private void markReplySent(MessageTarget respondMessage) {
        StatusHandlerUtils.markMessageSent(context, respondMessage);
    }

    /**
     * Callers pass an already lowercased title. Each configured reply string is trimmed and
     * lowercased, blank entries are skipped, and a substring hit sets the result. For example,
     * with replyStrings {"reply"}, the title "Quick Reply" becomes "quick reply", which contains
     * "reply", so the result is true. The loop does not stop early, but one hit is enough.
     */
    private boolean isReplyText(String str) {
		boolean res = false;
        if (!TextUtils.isEmpty(str)) {
			for (String curReplyString : replyStrings) {
				curReplyString = curReplyString.trim().toLowerCase();
                if (!TextUtils.isEmpty(curReplyString) && str.indexOf(curReplyString) >= 0) {
					res = true;
                }
            }
        }
        Logger.info("NotificationReceiver", "isReplyString for actionTitle=" + str + " is reply " + res);
		return res;
    }
    /**
     * Returns null below API 23, so on older devices sendReplyWithRemoteInput has no conversation
     * fallback.
     */
    private Notification.Action getReplyAction(Notification paramNotification) {
		Notification.Action localObject = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			localObject = createReplyActionFromConversation(paramNotification);
        }
		return localObject;
    }

	/**
	 * Builds an action that wraps the unread conversation's reply PendingIntent and RemoteInput,
	 * so it can be filled and sent like a normal action. Returns null when the notification has no
	 * car-extender conversation.
	 */
	private Notification.Action createReplyActionFromConversation(Notification paramNotification) {
        Logger.info("NotificationReceiver", "createReplyActionFromUnreadConversationM");
		Notification.CarExtender car = new Notification.CarExtender(paramNotification);
		Notification.CarExtender.UnreadConversation unreadConv = car.getUnreadConversation();
		if (unreadConv != null) {
			Notification.Action.Builder actionBuilder = new Notification.Action.Builder(0, "send_reply", unreadConv.getReplyPendingIntent());
            actionBuilder.addRemoteInput(unreadConv.getRemoteInput());
			return actionBuilder.build();
        }
		return null;
    }

	/**
	 * Reads only the last text line. It takes the text before its first ':', and if that part has
	 * an '@' after position 0, keeps what follows the '@'. For example, "Ann@Team: hi" gives
	 * "Ann@Team" and then "Team", while "Ann: hi" gives "Ann". A line with no ':' after position 0
	 * gives null. Null lines give null. An empty array throws on lines[-1], and
	 * extractDataFromText catches that.
	 */
	private String extractGroupName(CharSequence[] lines) {
		String result = null;
		if (lines != null) {
            int delim = 0;
			CharSequence lastLine = lines[lines.length-1];
			delim = lastLine.toString().indexOf(":");
            Logger.info("NotificationReceiver", "extract delim=" + delim);
			if (delim > 0) {
				result = lastLine.toString().substring(0, delim);
                int groupDelim = result.indexOf("@");
				Logger.info("NotificationReceiver", "extract groupDelim=" + groupDelim);
				if (groupDelim > 0) {
					result = result.substring(groupDelim + 1);
				}
            }
		}
		return result;
	}
	
    /**
     * Used only when the notification has a sort key. The contact is the title before its first
     * ':', the text is android.text, the group flag comes from hasGroupIndicator, and the phone
     * number comes from the tag. A null sort key or any exception returns null, which makes
     * receiveWhatsAppMessage fall back to extractDataFromText.
     */
    private synchronized NotificationData extractDataFromSoftKey(Notification notification, Bundle bundle, String notificationTag)  {
        try {
            String softKey = notification.getSortKey();
            Logger.debug("NotificationReceiver", "extractDataFromNotificationSoftKey softKey=" + softKey + " notificationTag="+notificationTag );
            if (softKey != null) {
                String title = getBundleText(bundle, "android.title");
                // indexOf must be above 0 to split, so "Ann: Team" yields "Ann", while a title
                // with no ':' or a leading ':' is used whole.
                int delim = title.indexOf(":");
                String contactName = delim > 0 ? title.substring(0, delim) : title;
                String text = getBundleText(bundle, "android.text");
                boolean isGroup = hasGroupIndicator(notification, notificationTag, contactName);
                String phoneNumber = extractPhoneNumber(notificationTag);

                Logger.debug("NotificationReceiver", "Incoming NotificationData : phoneNumber=" + phoneNumber + " contactName=" + contactName + " text=" + text);
                NotificationData notData = new NotificationData(contactName, phoneNumber, isGroup, text);
                return notData;
            }
        } catch (Exception e) {
            Logger.error("NotificationReceiver", "extractDataFromNotificationSoftKey exception " + e.getMessage(), e);
        }
        return null;
    }


    /**
     * Fallback parser for notifications without a sort key. Most of the extras read here are only
     * logged. The contact is the title unless extractGroupName finds a prefix in the last text
     * line, which then replaces it. The message is the last text line after its ':', or
     * android.text after its ':' when there are no text lines. No phone number is available, so it
     * ends up as "". Any exception returns null.
     */
    private synchronized NotificationData extractDataFromText(Notification notification, Bundle bundle)  {
        try {
            Logger.debug("NotificationReceiver", "extractDataFromText bundle=" + bundle);
            CharSequence title = getBundleText(bundle, "android.title");
            CharSequence text = getBundleText(bundle, "android.text");
            CharSequence subText = getBundleText(bundle, "android.subText");
            CharSequence[] textLines = bundle.getCharSequenceArray("android.textLines");
            String infoText = getBundleText(bundle, "android.infoText");
            String summaryText = getBundleText(bundle, "android.summaryText");
            String conversationText = getBundleText(bundle, "android.conversationTitle");
            CharSequence bigText = bundle.getCharSequence("android.bigText");
            String tickerText = notification.tickerText != null ? notification.tickerText.toString() : null;
            Logger.debug("NotificationReceiver", "title=" + title + " text=" + text + " subtext=" + subText + " textLines=" + textLines +
                    " infoText=" + infoText + " summaryText="+ summaryText + " conversationTitle=" + conversationText +
                    " bigText=" + bigText + " tickerText=" + tickerText);
            if (textLines != null) {
                for (int i = 0; i < textLines.length; i++) {
                    Logger.debug("NotificationReceiver", "textLines[=" + i + "] =" + textLines[i].toString());
                }
            }
            String infoTicker = extractGroupName(textLines);
            if (!TextUtils.isEmpty(infoTicker)) {
                title = infoTicker;
            }
            // The group flag here comes only from an '@' after the first character of the ticker
            // text. receiveWhatsAppMessage can still set it later from the extras.
            boolean isGroup = isGroupTicker(tickerText);
            String contactName = title.toString();
            String messageText = extractLastLineText(textLines);
            if (messageText == null) {
                messageText = stripSenderPrefix(text.toString());
            }

            Logger.debug("NotificationReceiver", "Incoming NotificationData : phoneNumber=NULL isGroup=" + isGroup + " contactName=" + contactName + " text=" + stripSenderPrefixFromText(text.toString()));

            NotificationData notData = new NotificationData(contactName, null, isGroup, messageText);
            return notData;
        } catch (Exception e) {
            Logger.error("NotificationReceiver", "extractDataFromText exception " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * The title is split at the first middle-dot character into contact and group name. For
     * example, "Ann·Team" gives the contact "Ann" and the group "Team", while a title without the
     * dot keeps the whole title as the contact and no group. A tag starting "GROUP:" marks a
     * group, and for groups the text is cut after its first ':'. So "Ann: hi" becomes " hi", which
     * the constructor trims to "hi". Returns null only for a null bundle.
     */
    private NotificationData extractFacebookData(Notification notification, Bundle bundle, String notificationTag) {
        NotificationData notData = null;
        if (bundle != null) {
            String title = getBundleText(bundle, "android.title");
            String text = getBundleText(bundle, "android.text");
            String subTitle = null;
            int delim = 0;
            String contactName = title;
            String groupName = null;
            if (!TextUtils.isEmpty(title)) {
                delim = title.indexOf("\u00b7");
                if (delim > 0) {
                    contactName = title.substring(0, delim);
                    subTitle = title.substring(delim + 1, title.length());
                }
                groupName = subTitle;
            }
            Logger.debug("NotificationReceiver", "extractFacebookData contactNameOrPhoneNumber=" + contactName + " title=" + subTitle +  " text=" + text + " tag=" + notificationTag);
            boolean isGroup = notificationTag != null && notificationTag.startsWith("GROUP:");
            String msgText = text;
            if (isGroup) {
                int senderDelim = msgText.indexOf(":");
                if (senderDelim >= 0) {
                    msgText = msgText.substring(senderDelim + 1);
                }
            }
            // The type is chosen from the tag prefix alone: 1 when the tag starts with "SMS:",
            // otherwise 5. It is passed on to getMessageStringRespond and to the reply log.
            int type = notificationTag != null && notificationTag.startsWith("SMS:") ? 1 : 5;
            notData = new NotificationData(contactName, null, groupName, type, isGroup, msgText);
        }
        return notData;
    }

    private boolean isGroupTicker(String tickerText) {
        return tickerText != null && tickerText.indexOf("@") > 0;
    }

    /**
     * Cuts at the first ':' only when it is past position 0. So "Ann: hi" gives " hi", while ":hi"
     * and "hi" come back unchanged. Leading spaces are left for the NotificationData constructor
     * to trim.
     */
    private String stripSenderPrefix(String text) {
        int senderDelim = text.indexOf(":");
        return senderDelim > 0 ? text.substring(senderDelim + 1, text.length()) : text;
    }

    /**
     * Only String and SpannableString values are read. A missing key or any other value type,
     * including other CharSequence classes, gives "". The result is never null, which the indexOf
     * and toLowerCase calls in the parsers rely on.
     */
    private String getBundleText(Bundle bundle, String key) {
        if (bundle.get(key) instanceof String) {
            return bundle.getString(key);
        } else if (bundle.get(key) instanceof SpannableString)  {
            return ((SpannableString) bundle.get(key)).toString();
        }
        return "";
    }

    /**
     * Takes the tag part before the first '@' at a position above 0, then removes every character
     * that is not a digit or '+'. For example, "+49 (30) 1234@host" gives "+49301234". An empty
     * tag, or a tag with no such '@', gives "".
     */
    private String extractPhoneNumber(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return "";
        }
        int delim = tag.indexOf("@");
        return delim > 0 ? tag.substring(0, delim).replaceAll("[^0-9+]*", "") : "";
    }

    /**
     * Returns the last line after its first ':' when that ':' is past position 0, otherwise the
     * whole line. It returns null only for a null array, which tells extractDataFromText to use
     * android.text instead.
     */
    private String extractLastLineText(CharSequence[] lines) {
        String text = null;
        if (lines != null) {
            CharSequence lastLine = lines[lines.length-1];
            int delim = 0;
            if ((delim = lastLine.toString().indexOf(":")) > 0) {
                text = lastLine.toString().substring(delim + 1);
            } else {
                text = lastLine.toString();
            }
        }
        return text;
    }

    /**
     * Applies the same cut as stripSenderPrefix. In this class it feeds only the debug log in
     * extractDataFromText.
     */
    private String stripSenderPrefixFromText(String text) {
        int delim = text.indexOf(":");
        return delim > 0 ? text.substring(delim + 1) : text;
    }

    /**
     * Returns the first action whose title passes isReplyAction, or null when the notification has
     * no actions or none matches. The order in the actions array decides ties.
     */
    private Notification.Action getReplyActionFromActions(Notification notification) {
        Logger.info("NotificationReceiver", "getActionFromNotification");
        Notification.Action replyAction = null;
        if (notification.actions != null) {
            for (Notification.Action curAction : notification.actions) {
                Logger.info("NotificationReceiver", "next notification action=" + curAction.title);
                if (isReplyAction(curAction)) {
                    replyAction = curAction;
                    break;
                }
            }
        }
        return replyAction;
    }

    /**
     * Scans the extras for the "android.wearable.EXTENSIONS" bundle, takes its "actions" list, and
     * returns the first element whose title looks like a reply. The list is copied before
     * iterating, and its elements are cast to Notification.Action unchecked. If no such bundle or
     * list exists, the result is null.
     */
    private Notification.Action getReplyActionFromWearable(Bundle bundle) {
        Logger.info("NotificationReceiver", "getActionFromWearableExtention bundle=" + bundle );
        Notification.Action replyAction = null;
        for (String s : bundle.keySet()) {
            Object object = bundle.get(s);
            if ("android.wearable.EXTENSIONS".equals(s)) {
                Bundle extensionBundle = (Bundle)object;
                for (String key:extensionBundle.keySet()) {
                    Object value = extensionBundle.get(key);
                    if (key != null && value != null) {
                        if ("actions".equals(key)&& value instanceof ArrayList) {
                            ArrayList<Notification.Action> globalWearActions = new ArrayList<>();
                            globalWearActions.addAll((ArrayList) value);
                            for (Iterator<Notification.Action> itAWA = globalWearActions.iterator(); itAWA.hasNext(); ) {
                                Notification.Action curWA = itAWA.next();
                                Logger.info("NotificationReceiver", "next action=" + curWA.title);
                                curWA.getRemoteInputs();
                                if (isReplyAction(curWA)) {
                                    replyAction = curWA;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        return replyAction;
    }


	/**
	 * Reads the language of the system resources configuration rather than the app's resources.
	 * onNotificationPosted compares it with the language field.
	 */
	private String getDeviceLanguage() {
		String language = Resources.getSystem().getConfiguration().locale.getLanguage();
        Logger.debug("NotificationReceiver", "deviceLAnguage=" + language);
		return language;
    }

	/**
	 * Walks the actions through NotificationCompat.getAction by index and returns the first titled
	 * reply action, or null when there are none.
	 */
	private NotificationCompat.Action getReplyCompatAction(Notification paramNotification) {
		NotificationCompat.Action res = null;
		int i = NotificationCompat.getActionCount(paramNotification);
        Logger.info("NotificationReceiver", "## Compat getReplyActionByName count=" + i);
        for (int j = 0; j < i; j++) {
			NotificationCompat.Action curAction = NotificationCompat.getAction(paramNotification, j);
            if (isReplyCompatAction(curAction)) {
				res = curAction;
                break;
            }
        }
        return res;
    }

    /**
     * A null action or a null title counts as not a reply. The title is lowercased before
     * matching, as isReplyText expects.
     */
    private boolean isReplyAction(Notification.Action action) {
        boolean res = false;
        if (action != null && action.title != null) {
            res = isReplyText(action.title.toString().toLowerCase());
        }
        return res;
    }

    /**
     * The androidx form of isReplyAction, with the same null handling and lowercasing.
     */
    private boolean isReplyCompatAction(NotificationCompat.Action compatAction) {
        boolean res = false;
		if (compatAction != null && compatAction.getTitle() != null) {
			res = isReplyText(compatAction.getTitle().toString().toLowerCase());
        }
        return res;
    }

    /**
     * context must be assigned before loadLanguageSettings runs, because LocaleStrings receives
     * it. The package name is read once here, not per notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        language = getDeviceLanguage();
        loadLanguageSettings(language);
        appPackageName = CallsAutoresponderApplication.getAppPackageName(context);
		Logger.debug("NotificationReceiver", "onCreate NotificationReceiver replyStrArr=" + replyStrings[0] + " meContactNames=" + meContactNames);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbNot) {
        super.onNotificationPosted(sbNot);
        if (sbNot != null && !sbNot.isOngoing()) {
            String language = getDeviceLanguage();
            if (!this.language.equals(language)) {
                loadLanguageSettings(language);
            }
			String packageName = sbNot.getPackageName();
            if (packageName != null && !packageName.equals(appPackageName)) {
                Logger.debug("NotificationReceiver", "onNotificationPosted packageName=" + packageName);
            }
            long receiveTime = System.currentTimeMillis();
            if (smsPackages.indexOf(packageName) > -1) {
				receiveSmsMessage(sbNot, receiveTime, packageName);
            } else if (whatsAppPackages.indexOf(packageName) > -1) {
                receiveWhatsAppMessage(sbNot, false, receiveTime);
            } else if (whatsAppBusinessPackages.indexOf(packageName) > -1) {
                receiveWhatsAppMessage(sbNot, true, receiveTime);
            } else if (facebookPackages.indexOf(packageName) > -1) {
                // The true flag is not read by receiveFacebookMessage.
                receiveFacebookMessage(sbNot, true, receiveTime);
            } else if (googleVoicePackages.indexOf(packageName) > -1) {
                Logger.debug("NotificationReceiver", "receiveGoogleVoiceMessage");
                // Each generic handler call passes its own fixed numeric type. That value reaches
                // getMessageStringRespond and is logged as the notification id.
                receiveGenericMessage(sbNot, receiveTime, 6);
            } else if (hangoutsPackages.indexOf(packageName) > -1) {
                Logger.debug("NotificationReceiver", "receiveHangoutsMessage");
                receiveGenericMessage(sbNot, receiveTime, 7);
            } else if (instagramPackages.indexOf(packageName) > -1) {
                Logger.debug("NotificationReceiver", "receiveInstagramMessage");
                receiveInstagramMessage(sbNot, receiveTime);
            } else if (telegramPackages.indexOf(packageName) > -1) {
                Logger.debug("NotificationReceiver", "receiveTelegramMessage");
                receiveGenericMessage(sbNot, receiveTime, 9);
            } else if (linkedInPackages.indexOf(packageName) > -1) {
                Logger.debug("NotificationReceiver", "receiveLinkedInMessage");
                receiveLinkedInMessage(sbNot, receiveTime);
            } else if (viberPackages.indexOf(packageName) > -1) {
                Logger.debug("NotificationReceiver", "receiveViberMessage");
                receiveGenericMessage(sbNot, receiveTime, 11);
            } else if (skypePackages.indexOf(packageName) > -1) {
                Logger.debug("NotificationReceiver", "receiveSkypeMessage");
                receiveGenericMessage(sbNot, receiveTime, 12);
            }
        }
    }

    /**
     * Uses responder type 1, and getMessageStringRespond receives the group name and type taken
     * from the tag. Only a sent reply leads to the summary notification and the cancellation of
     * the original. A null target or an empty reply text leaves the notification in place.
     */
    private void receiveFacebookMessage(StatusBarNotification sbNot, boolean isThreadNotification, long receiveTime) {
        Logger.debug("NotificationReceiver", "receiveFacebookMessage");
        Notification notification = sbNot.getNotification();
        if (notification != null) {
            Bundle bundle = notification.extras;
            if (bundle != null) {
                NotificationData data = extractFacebookData(notification, bundle, sbNot.getTag());
                if (data != null) {
                    PendingIntent contentIntent = notification.contentIntent;
                    Bitmap icon = notification.largeIcon;
                    MessageTarget respondMessage = StatusHandlerUtils.getMessageStringRespond(context, data.type, 1, data.phoneNumber, data.contactName, data.groupName, data.text, data.isGroup, icon, receiveTime);
                    if (respondMessage != null && !TextUtils.isEmpty(respondMessage.getAddress())) {
                        if (replyMessage(notification, respondMessage, data.type, data.phoneNumber, data.contactName, data.text, data.isGroup, receiveTime)) {
                            NotificationHandler.getInstance(context).
                                    showAllRespondersNotification(data.contactName, respondMessage.getAddress(), data.text, contentIntent, icon);
                            // Removes the answered notification from the shade by its key, after
                            // the summary from NotificationHandler has been posted.
                            cancelNotification(sbNot.getKey());
                        }
                    }
                }
            }
        }
    }

    /**
     * The sender comes from the text prefix rather than the title. "Ann: hi there" gives the
     * contact "Ann" and the text "hi there". Because delim >= 0 is accepted, ":hi" gives an empty
     * contact, and text with no ':' leaves the contact "". Type 8 and responder type 1 are used,
     * with no group and no phone number.
     */
    private void receiveInstagramMessage(StatusBarNotification sbNot, long receiveTime) {
        long notificationPostTime = sbNot.getPostTime();
        Notification notification = sbNot.getNotification();
        Logger.debug("NotificationReceiver", "receiveMassageByType notificationPostTime=" + notificationPostTime + " Notification=" + notification);

        if (notification != null) {
            Bundle bundle = notification.extras;
            if (bundle != null) {
                Logger.debug("NotificationReceiver", "receiveMassageByType bundle=" + bundle);
                String contactName = "";
                String text = getBundleText(bundle, "android.text");

                int delim = text.indexOf(":");
                if (delim >= 0) {
                    contactName = text.substring(0, delim).trim();
                    text = text.substring(delim + 1).trim();
                }
                Bitmap icon = notification.largeIcon;
                Logger.debug("NotificationReceiver", "receiveMassageByType contactNameOrPhoneNumber=" + contactName + " text=" + text);
                MessageTarget respondMessage = StatusHandlerUtils.getMessageStringRespond(context, 8, 1, null, contactName, null, text, false, icon, receiveTime);
                receiveGenericMessage_target(sbNot, receiveTime, notification, 8, contactName, text, icon, respondMessage);
            }
        }
    }

    /**
     * The contact is the title after its first ':', and then a leading "contact:" in the text is
     * removed. For example, the title "New message: Ann" and the text "Ann: hello" give the
     * contact "Ann" and the text "hello". A title without ':' is used whole as the contact.
     */
    private void receiveLinkedInMessage(StatusBarNotification sbNot, long receiveTime) {
        long notificationPostTime = sbNot.getPostTime();
        Notification notification = sbNot.getNotification();
        Logger.debug("NotificationReceiver", "receiveMassageByType notificationPostTime=" + notificationPostTime + " Notification=" + notification);

        if (notification != null) {
            Bundle bundle = notification.extras;
            if (bundle != null) {
                Logger.debug("NotificationReceiver", "receiveMassageByType bundle=" + bundle);
                String contactName = getBundleText(bundle, "android.title");
                int delim = contactName.indexOf(":");
                if (delim > -1) {
                    contactName = contactName.substring(delim + 1).trim();
                }
                String text = getBundleText(bundle, "android.text");
                String sep = contactName + ":";
                int sepPos = text.indexOf(sep);
                if (sepPos >= 0) {
                    text = text.substring(sepPos + sep.length()).trim();
                }
                Bitmap icon = notification.largeIcon;
                Logger.debug("NotificationReceiver", "receiveMassageByType contactNameOrPhoneNumber=" + contactName + " text=" + text);
                MessageTarget respondMessage = StatusHandlerUtils.getMessageStringRespond(context, 10, 1, null, contactName, null, text, false, icon, receiveTime);

                receiveGenericMessage_target(sbNot, receiveTime, notification, 10, contactName, text, icon, respondMessage);
            }
        }
    }


    /**
     * Takes the title and text exactly as the extras hold them, with no prefix stripping. It uses
     * responder type 1, no group and no phone number, then hands off to
     * receiveGenericMessage_target.
     */
    private void receiveGenericMessage(StatusBarNotification sbNot, long receiveTime, int msgType) {
        long notificationPostTime = sbNot.getPostTime();
        Notification notification = sbNot.getNotification();
        Logger.debug("NotificationReceiver", "receiveMassageByType notificationPostTime=" + notificationPostTime + " Notification=" + notification);

        if (notification != null) {
            Bundle bundle = notification.extras;
            if (bundle != null) {
                Logger.debug("NotificationReceiver", "receiveMassageByType bundle=" + bundle);
                String contactName = getBundleText(bundle, "android.title");
                String text = getBundleText(bundle, "android.text");
                Bitmap icon = notification.largeIcon;
                Logger.debug("NotificationReceiver", "receiveMassageByType contactNameOrPhoneNumber=" + contactName + " text=" + text);

                MessageTarget respondMessage = StatusHandlerUtils.getMessageStringRespond(context, msgType, 1, null, contactName, null, text, false, icon, receiveTime);

                receiveGenericMessage_target(sbNot, receiveTime, notification, msgType, contactName, text, icon, respondMessage);
            }
        }
    }

    /**
     * Runs only when the notification is still fresh and one of the two UiConst toggles is on.
     * Otherwise it only logs. Parsing tries the sort-key route first, then the text route. The
     * group flag can be raised by the android.isGroupConversation extra, and self-sent names are
     * dropped. The notification type is 4 for the business package and 3 otherwise. The responder
     * type is 2 when the "only" toggle is on, otherwise 1.
     */
    private synchronized void receiveWhatsAppMessage(StatusBarNotification sbNot, boolean isBusinessWhatsApp, long receiveTime) {
        Logger.debug("NotificationReceiver", "receiveWhatsApp isBusiness=" + isBusinessWhatsApp);
        Notification notification = sbNot.getNotification();
        NotificationData notData = null;
        // The freshness check runs before the null check on the notification. It needs only sbNot,
        // so a null notification here just ends without a reply.
        if (!isNotificationExpired(sbNot, notification) && (UiConst.isWhatsappResponderOn(context) || UiConst.isWhatsappResponderOnly(context))) {
            if (notification != null) {
                Bundle bundle = notification.extras;
                if (bundle != null) {
                    notData = extractDataFromSoftKey(notification, bundle, sbNot.getTag());
                    if (notData == null) {
                        notData = extractDataFromText(notification, bundle);
                    }
                    if (notData != null && !notData.isGroup) {
                        notData.isGroup = isGroupConversation(bundle);
                    }

                    // A null package name skips the package-specific flag rule, so only the
                    // self-name checks apply on this path.
                    if (notData != null && isOutgoingSms(null, notification.flags, notData.contactName)) {
                        Logger.debug("NotificationReceiver", "isOutgoingSmsNotification contactName=" + notData.contactName + " don't respond.");
                        return;
                    }

                    if (notData != null) {
                        PendingIntent contentIntent = notification.contentIntent;
                        Bitmap icon = notification.largeIcon;
                        int notificationType = isBusinessWhatsApp ? 4 : 3;
                        int responderType = UiConst.isWhatsappResponderOnly(context) ? 2 : 1;
                        MessageTarget replayMessage = StatusHandlerUtils.getMessageStringRespond(context, notificationType, responderType, notData.phoneNumber, notData.contactName,null, notData.text, notData.isGroup, icon, receiveTime);
                        boolean isRespondSent = false;
                        if (replayMessage != null && !TextUtils.isEmpty(replayMessage.getAddress())) {
                            isRespondSent = replyMessage(notification, replayMessage, notificationType, notData.phoneNumber, notData.contactName, notData.text, notData.isGroup, receiveTime);
                        }
                        if (isRespondSent) {
                            NotificationHandler.getInstance(context).
                                    showAllRespondersNotification(notData.contactName, replayMessage.getAddress(), notData.text, contentIntent, icon);
                            cancelNotification(sbNot.getKey());
                        }
                    }
                }
            }
        } else {
            Logger.debug("NotificationReceiver", "Expired Or No working whats profiles.");
        }
    }

	/**
	 * The title is cleaned and, for one package, cut after its sender prefix before the outgoing
	 * check, so the self-name comparison sees the final name. It uses type 1 and responder type 1,
	 * with no phone number and no group, and replies through receiveGenericMessage_target.
	 */
	private synchronized void receiveSmsMessage(StatusBarNotification sbNot, long receiveTime, String packageName) {
		long notificationPostTime = sbNot.getPostTime();
		Notification notification = sbNot.getNotification();
		Logger.debug("NotificationReceiver", "SMS_PACKEGES notificationPostTime=" + notificationPostTime + " Notification=" + notification);

		if (notification != null) {
			Bundle bundle = notification.extras;
			if (bundle != null) {
				Logger.debug("NotificationReceiver", "SMS_PACKEGES bundle=" + bundle);
				String contactName = cleanContactName(getBundleText(bundle, "android.title"));
				contactName = stripOnePlusSender(packageName, contactName);
				String text = getBundleText(bundle, "android.text");
				Bitmap icon = notification.largeIcon;
				Logger.debug("NotificationReceiver", "Incoming Sms : contactNameOrPhoneNumber=" + contactName + " text=" + text);

				if (isOutgoingSms(packageName, notification.flags, contactName)) {
					Logger.debug("NotificationReceiver", "isOutgoingSmsNotification packageName=" + packageName + " flags="+ notification.flags + " contactNameOrPhoneNumber=" + contactName + " don't respond.");
					return;
				}

				MessageTarget respondMessage = StatusHandlerUtils.getMessageStringRespond(context, 1, 1, null, contactName, null, text, false, icon, receiveTime);

				receiveGenericMessage_target(sbNot, receiveTime, notification, 1, contactName, text, icon, respondMessage);
			}
		}
	}

    /**
     * Replaces the two escaped characters with spaces, trims, then removes at most one leading and
     * one trailing '^'. For example, "^Ann^" becomes "Ann". There is no second trim, so "^ Ann"
     * becomes " Ann". A null name is returned as null.
     */
    private static String cleanContactName(String contactName) {
    	if (contactName!=null) {
    		contactName=contactName.replace('\u2068', ' ').replace('\u2069', ' ').trim();

    		if (contactName.startsWith("^")) {
    			contactName=contactName.substring(1);

    		}

    		if (contactName.endsWith("^")) {
    			contactName=contactName.substring(0, contactName.length()-1);
    		}
    	}
    	return contactName;
	}

    /**
     * The shared last step of the SMS, generic, Instagram and LinkedIn handlers. The reply is
     * attempted only when a target with non-empty text exists. replyMessage always receives a null
     * phone number and a false group flag here, whatever the caller parsed. On success it shows
     * the summary and cancels the original.
     */
    private void receiveGenericMessage_target(StatusBarNotification sbNot, long receiveTime, Notification notification, int notificationType, String contactName, String text, Bitmap icon, MessageTarget respondMessage) {
        boolean isRespondSent = false;
        if (respondMessage != null && !TextUtils.isEmpty(respondMessage.getAddress())) {
            isRespondSent = replyMessage(notification, respondMessage, notificationType, null, contactName, text, false, receiveTime);
        }
        if (isRespondSent) {
            PendingIntent contentIntent = notification.contentIntent;
            NotificationHandler.getInstance(context).
                    showAllRespondersNotification(contactName, respondMessage.getAddress(), text, contentIntent, icon);
            cancelNotification(sbNot.getKey());
        }
    }

    /**
     * Changes the name only for the single package string compared here. It keeps the trimmed part
     * after the first ':' when that ':' is past position 0, so "Ann: Bob" becomes "Bob".
     * contactName must be non-null, which getBundleText and cleanContactName guarantee.
     */
    private String stripOnePlusSender(String packageName, String contactName) {
        if ("com.oneplus.mms".equals(packageName)) {
            int idx = contactName.indexOf(":");
            if (idx > 0) {
                idx++;
                contactName = contactName.substring(idx).trim();
            }
        }
        return contactName;
    }

    /**
     * The contact name must be non-null because it is lowercased. Every locale self name is
     * compared after lowercasing both sides, and meContactName is checked last with
     * equalsIgnoreCase. So, for example, "Me" matches the default "me" even when the locale list
     * does not include it.
     */
    private boolean isOutgoingSms(String packageName, int flags, String contactName) {
        // Samsung notifications flagged alert-once, and notifications titled with the user's own name, are not answered
        if ("com.samsung.android.messaging".equals(packageName) && (flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0 ) {
            return true;
        }
        for (String name : meContactNames) {
            if (name.toLowerCase().equals(contactName.toLowerCase())) {
                return true;
            }
        }
        return meContactName.equalsIgnoreCase(contactName);
    }

    /**
     * Returns the Boolean stored under "android.isGroupConversation". A missing key or a value of
     * any other type gives false.
     */
    private boolean isGroupConversation(Bundle bundle) {
        for (String s : bundle.keySet()) {
            Object value = bundle.get(s);
            if ("android.isGroupConversation".equals(s)) {
                if (value instanceof Boolean) {
                    return (Boolean)value;
                }
            }
        }

        return false;
    }

    /**
     * A post time of 0 is replaced by the current time, so such a notification never counts as
     * expired. For example, a notification posted 12000 ms ago gives 12000 > 10000, so it is
     * expired, while one posted 9000 ms ago is still answered.
     */
    private boolean isNotificationExpired(StatusBarNotification sbNot, Notification notification) {
        long currentTime = System.currentTimeMillis();
        long postTime = sbNot.getPostTime();
        if (postTime == 0) {
            postTime = currentTime;
        }
        boolean isPostTimeExpired = (currentTime - postTime) > MSG_POSTTIME_EXPIRE_MSEC;
        Logger.debug("NotificationReceiver", "postTime=" + new Date(postTime).toString() + " isPostTimeExpired=" + isPostTimeExpired);
        return isPostTimeExpired;
    }

    private boolean hasGroupIndicator(Notification notification, String notificationTag, String title) {
        boolean result = false;
        boolean isGroupChannel = isGroupChannel(notification);
        boolean isGroupTag = !TextUtils.isEmpty(notificationTag) && notificationTag.endsWith("@g.us");
        boolean isGroupTicker = isGroupTicker(title);
        Logger.info("NotificationReceiver", "hasGroupChannel=" + isGroupChannel + " hasGroupTag=" + isGroupTag + " hasGroupDelimiter=" + isGroupTicker);
        if (isGroupChannel || isGroupTag || isGroupTicker) {
            result = true;
        }

        return result;
    }

    /**
     * Below API 26 this always returns false, since Notification.getChannelId is not called there.
     */
    private boolean isGroupChannel(Notification notification) {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            result = isGroupChannelId(notification);
        }
        return result;
    }

    /**
     * Only the fixed "group_chat_" prefix is checked. A null channel id counts as not a group.
     */
    private boolean isGroupChannelId(Notification notification) {
        boolean result;
        String channelId = notification.getChannelId();
        result = channelId != null && channelId.startsWith("group_chat_");
        return result;
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbNot) {
        super.onNotificationRemoved(sbNot);
    }

    /**
     * The new language is recorded before the lookup, so an empty reply prompt is not retried on
     * the next post. An empty prompt keeps the previous replyStrings, while meContactNames is
     * always replaced. For example, a prompt of "Reply, Answer" splits into {"Reply", " Answer"},
     * and isReplyText later trims and lowercases each entry.
     */
    private void loadLanguageSettings(String language) {
        this.language = language;
        String replayStrings = LocaleStrings.getNotificationReplyPrompt(context, language);
        if (!TextUtils.isEmpty(replayStrings)) {
            replyStrings = replayStrings.split(",");
        }
        String[] meNames = LocaleStrings.getSelfParticipants(context, language);
        meContactNames = meNames;
    }

	/**
	 * The numeric notification type that callers pass arrives here as notificationId and is
	 * forwarded unchanged to StatusHandlerUtils.insertResponseToTimeTable, along with the profile
	 * from the MessageTarget and the original receive time.
	 */
	private void logReplyMessage(Context context, int notificationId, String phoneNumber, String contactName, String message, Profile profile, boolean isGroup, long receiveTime) {
		StatusHandlerUtils.insertResponseToTimeTable(context, notificationId, phoneNumber, contactName, message, profile, isGroup, receiveTime);
	}
}
