/*
 * Builds, posts and cancels the app's status, promotion and debug notifications through one lazily
 * created singleton. The constructor reads the message strings and the responder, sender, keyword
 * and WhatsApp feature flags once. On Android 8.0 and later it also registers a channel for each
 * enabled feature, plus a low-level channel and a Firebase channel that are always registered;
 * later calls choose channels from that snapshot. Several show methods post through
 * postNotification with a channel on 8.0+ and fall back to legacy NotificationCompat builders with
 * a back stack on older systems. Some 8.0+ methods return a cached NotificationInfo so callers can
 * later cancel it by id. The log-upload methods share one builder field, so
 * showLogUploadNotification must run before the progress and finished updates.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.About;
import com.zalneren.callsautoresponder.screen.BuyKeywords;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.callsautoresponder.screen.SetProfile;

/**
 * Handles all notification in application
 */
public class NotificationHandler {

	private static final String TAG = "NotificationHandler";

	/**
	 * Fixed notification ids. Posting again with an id replaces the notification already shown
	 * under it, and most methods also use the same number as the PendingIntent request code so
	 * that each notification keeps its own pending intent.
	 */
	private static final int NOTIFICATION_ID = 1;

	private static final int NOTIFICATION_SENDER_ID = 2;

	private static final int NOTIFICATION_KEYWORD_WARNING_ID = 3;

	private static final int NOTIFICATION_KEYWORD_TURNOFF_ID = 4;

	/**
	 * Shared by the debug notification and by every log-upload notification, so these replace one
	 * another on screen and stopDebugNotification cancels whichever is showing.
	 */
	private static final int DEBUG_NOTIFICATION_ID = 5;

	private static final int NOTIFICATION_KEYWORD_ID = 6;

	private static final int NOTIFICATION_SENDING_ID = 7;

	private static final int NOTIFICATION_REFRESH_ID = 8;

	private static final int NOTIFICATION_MEDIA_ID = 9;

	private static final int NOTIFICATION_TO_SPEACH_ID = 10;

	private static final int NOTIFICATION_KEYWORD_SALE_ID = 12;

	private static final int NOTIFICATION_KEYWORD_START_SALE_ID = 13;

	private static final int NOTIFICATION_SUBSCRIBE_ID = 14;

	/**
	 * Every grouped responder notification posts its summary under this one id, so the group
	 * always has exactly one summary, which is replaced on each call.
	 */
	private static final int NOTIFICATION_SUMMERY_ID = 15;

	private static final int NOTIFICATION_BUY_ID = 16;

	/**
	 * Used both as the notification id and as the PendingIntent request code for the
	 * change-of-mode notification.
	 */
	private static final int CHANGE_MODE_TO_NOTIFICATION_NOTIFICATION_MARK = 17;

	/**
	 * Used as the ongoing notification's id, as its request code, and by
	 * deleteApplicationActiveNotification to cancel it.
	 */
	private static final int APPLICATION_ACTIVE_NOTIFICATION_MARK = 18;

	/**
	 * Channel ids registered with the system on Android 8.0+; the system identifies a channel by
	 * this string, so renaming one creates a separate channel instead of changing the existing
	 * one.
	 */
	private static final String RESPONDER_CHANNEL_ID = "responder_channel";

	private static final String SENDER_CHANNEL_ID = "sender_channel";

	private static final String KEYWORD_CHANNEL_ID = "keyword_channel";

	private static final String WHATSAPP_CHANNEL_ID = "whatsapp_channel";

	private static final String LOW_LEVEL_CHANNEL_ID = "low_level_channel";

	private static final String FIREBASE_MESSAGES_CHANNEL_ID = "firebase_messages_channel";

	private static final String DEBUG_CHANNEL_ID = "debug_channel";

	/**
	 * Context passed to the first getInstance call; it is held for the life of the singleton and
	 * is used for every resource lookup and intent.
	 */
	private Context context;

	/**
	 * Message templates and labels are loaded from resources once, in the constructor, and are
	 * reused by every later notification.
	 */
	String responderMessageTemplate = null;

	String senderMessageTemplate = null;

	String keywordText = null;

	String appLabel = null;

	String activeText = null;

	String refreshText = null;

	/**
	 * Cached results of the 8.0+ low-level notifications. Once a field is set, its show method
	 * returns it and posts nothing new for the rest of the singleton's life.
	 */
	private NotificationInfo refreshNotification;

	private NotificationInfo sendingNotification;

	private NotificationInfo mediaNotification;

	private NotificationInfo textToSpeechNotification;

	/**
	 * Cached by createDebugNotification; it stays null below Android 8.0 because that path returns
	 * before creating anything.
	 */
	private NotificationInfo debugNotification;

	private NotificationManager notificationManager;

	/**
	 * Group key shared by the per-contact responder notifications, their summary and the WhatsApp
	 * trial notification, so the system can bundle them together.
	 */
	private String groupKey = "com.zalneren.notification.responder";

	private static NotificationHandler instance;

	/**
	 * Feature flags snapshotted in the constructor. They decide which channels exist and which
	 * channel or intent later notifications use; changing a setting afterwards does not update
	 * them.
	 */
	private boolean responderEnabled;

	private boolean senderEnabled;

	private boolean keywordEnabled;

	/**
	 * Kept between calls so the progress and finished updates can change the notification
	 * showLogUploadNotification started; it stays null until that method runs.
	 */
	private NotificationCompat.Builder uploadNotificationBuilder;

	private boolean whatsappEnabled;

	/**
	 * Runs once per process through getInstance. The strings and feature flags must be loaded
	 * before createNotificationChannels, because that method reads the flags to decide which
	 * channels to register.
	 */
	private NotificationHandler(Context context) {
		Logger.d(TAG, "Ctor " + this);
		this.context = context;
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		senderMessageTemplate = context.getString(R.string.sender_notification);
		appLabel = context.getString(R.string.app_label);
		activeText = context
				.getString(R.string.app_active_notification_text);
		responderMessageTemplate = context.getString(R.string.notification);
		keywordText = context.getString(R.string.keyword_notification);
		refreshText = context.getString(R.string.refreshing_notification_text);
		responderEnabled = UiConst.isResponder(this.context);
		senderEnabled = UiConst.isSender(this.context);
		keywordEnabled = UiConst.hasKeywords(this.context);
		whatsappEnabled = UiConst.isWhatsappResponderOn(this.context);
		// Registers the channels at construction time so that they exist before any 8.0+ builder
		// tries to post on them.
		createNotificationChannels();
	}

	/**
	 * Returns the cached debug notification if one exists; otherwise it registers the debug
	 * channel and posts a new ongoing, auto-cancel notification whose tap opens About. Returns
	 * null below Android 8.0.
	 */
	private NotificationInfo createDebugNotification(int text) {
		NotificationInfo notificationEntry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// When the notification is already cached, the text argument is ignored and nothing is
			// posted again.
			if (debugNotification != null)
				return debugNotification;

			createDebugNotificationChannel();
			Intent notificationIntent = new Intent(this.context, About.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(
					this.context, DEBUG_NOTIFICATION_ID, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			debugNotification = notificationEntry = createNotification(
					DEBUG_NOTIFICATION_ID, "debug_channel",
					context.getString(text), pendingIntent, true, true);
		} else
			notificationEntry = null;
		return notificationEntry;
	}

	/**
	 * Pre-8.0 version of the sale-expiration notification. It has no channel, uses the default
	 * notification sound, and its tap opens BuyKeywords with the special-dialog extra on top of a
	 * back stack built from BuyKeywords' declared parents.
	 */
	private void showKeywordSaleExpirationLegacy() {
		Logger.d(TAG, "showKeywordTurnOffNotificationBeforeO");
		String notifyMessage = getKeywordSaleExpirationMessage();
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(appLabel);
		builder.setContentText(notifyMessage);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		// setAutoCancel on the next line is what sets the auto-cancel flag for the notification
		// that build() produces.
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		builder.setAutoCancel(true);
		Intent notificationIntent = createKeywordSaleExpirationIntent();
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// addParentStack adds the parent activities declared in the manifest for BuyKeywords, so
		// pressing back after the tap leads to those screens and not out of the app.
		stackBuilder.addParentStack(BuyKeywords.class);
		stackBuilder.addNextIntent(notificationIntent);
		// Request code 0 is used by every legacy builder; their pending intents differ only by the
		// intent stack passed in.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		notificationManager.notify(NOTIFICATION_KEYWORD_SALE_ID,
				builder.build());
	}

	/**
	 * Pre-8.0 version of the start-sale notification. Its tap opens MainActivity above the
	 * BuyKeywords parent stack.
	 */
	private void showKeywordStartSaleLegacy() {
		Logger.d(TAG, "showKeywordWarningNotificationBeforeO");
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.letter_k);
		builder.setContentTitle(appLabel);
		// This second setContentTitle call replaces appLabel, so the sale description appears as
		// both the title and the text.
		builder.setContentTitle(context.getString(R.string.supersale_notification_desc));
		builder.setContentText(context.getString(R.string.supersale_notification_desc));
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		builder.setAutoCancel(true);
		Intent notificationIntent = new Intent(context, MainActivity.class);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(BuyKeywords.class);
		stackBuilder.addNextIntent(notificationIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		notificationManager.notify(NOTIFICATION_KEYWORD_START_SALE_ID,
				builder.build());
	}

	/**
	 * Pre-8.0 version of the keyword turn-off notification, posted under
	 * NOTIFICATION_KEYWORD_TURNOFF_ID; its tap opens BuyKeywords.
	 */
	private void showKeywordTurnOffLegacy() {
		Logger.d(TAG, "showKeywordTurnOffNotificationBeforeO");
		String notifyMessage = getKeywordTurnOffMessage();
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(appLabel);
		builder.setContentText(notifyMessage);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		builder.setAutoCancel(true);
		Intent notificationIntent = createKeywordTurnOffIntent();
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(BuyKeywords.class);
		stackBuilder.addNextIntent(notificationIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		notificationManager.notify(NOTIFICATION_KEYWORD_TURNOFF_ID,
				builder.build());
	}

	/**
	 * Pre-8.0 version of the keyword warning. Its title is the "expires tomorrow" string, and it
	 * is posted under the id that removeKeywordWarningNotification cancels.
	 */
	private void showKeywordWarningLegacy() {
		Logger.d(TAG, "showKeywordWarningNotificationBeforeO");
		String notifyMessage = getKeywordWarningMessage();
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.letter_k);
		builder.setContentTitle(context.getString(R.string.keyword_sale_expired_tomorrow_title));
		builder.setContentText(notifyMessage);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		builder.setAutoCancel(true);
		Intent notificationIntent = createKeywordWarningIntent();
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(BuyKeywords.class);
		stackBuilder.addNextIntent(notificationIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		notificationManager.notify(NOTIFICATION_KEYWORD_WARNING_ID,
				builder.build());
	}

	/**
	 * Entry point of a chain of helpers: createNotification reorders its arguments,
	 * createNotificationOnChannel adds appLabel as the title, and createNotificationWithTitle adds
	 * the default small icon and 0 for no large icon, before postNotification builds and posts the
	 * notification.
	 */
	@TargetApi(26)
	private NotificationInfo createNotification(int notificationId,
			String channelId, String notifyMessage,
			PendingIntent resultPendingIntent, boolean isAutoCancel,
			boolean ongoing) {
		return createNotificationOnChannel(channelId, notificationId,
				notifyMessage, resultPendingIntent, isAutoCancel, ongoing);
	}

	@TargetApi(26)
	private NotificationInfo createNotificationOnChannel(String channelId,
			int notificationId, String notifyMessage,
			PendingIntent resultPendingIntent, boolean isAutoCancel,
			boolean ongoing) {
		return createNotificationWithTitle(channelId, notificationId,
				notifyMessage, appLabel, resultPendingIntent, isAutoCancel,
				ongoing);
	}

	/**
	 * Passes 0 as largeIconId, so postNotification skips the large-icon step for every
	 * notification that comes through this path.
	 */
	private NotificationInfo createNotificationWithTitle(String channelId,
			int notificationId, String notifyMessage, String title,
			PendingIntent resultPendingIntent, boolean isAutoCancel,
			boolean ongoing) {
		return postNotification(channelId, notificationId, notifyMessage,
				title, resultPendingIntent, isAutoCancel, ongoing,
				R.drawable.notification_icon, 0);
	}

	/**
	 * Posts a notification on a channel (android oreo and more).
	 * 
	 * @param channelId
	 *            the channel id.
	 * @param notificationId
	 *            the notification id.
	 * @param notifyMessage
	 *            the main body of the notification seen at notifications
	 *            manager.
	 * @param title
	 *            the notification title.
	 * @param resultPendingIntent
	 *            the pending intent that will run after tap on the
	 *            notification, may be null.
	 * @param isAutoCancel
	 *            true to clear the notification when the user taps it.
	 * @param ongoing
	 *            true for an ongoing notification.
	 * @param smallIconId
	 *            the small icon resource id.
	 * @param largeIconId
	 *            the large icon resource id, 0 for none.
	 * @return NotificationInfo that contain the notification and the id.
	 */
	@TargetApi(26)
	private NotificationInfo postNotification(String channelId,
			int notificationId, String notifyMessage, String title,
			PendingIntent resultPendingIntent, boolean isAutoCancel,
			boolean ongoing, int smallIconId, int largeIconId) {

		Logger.d(TAG,
				"showNotificationForOandMoreByBuilder channelId=" + channelId
						+ " id=" + notificationId + " body=" + notifyMessage
						+ " isAutoCancel=" + isAutoCancel);

		// The keyword channel exists only if the user had keywords when this singleton was made.
		if (KEYWORD_CHANNEL_ID.equals(channelId))
			createKeywordChannel();
		Notification currentNotification;
		// This two-argument Notification.Builder needs API 26, which is why every caller in this
		// class checks for Android 8.0 or later before reaching here.
		Notification.Builder currentNotificationBuilder = new Notification.Builder(
				context, channelId);

		if (resultPendingIntent != null) {
			currentNotificationBuilder.setContentIntent(resultPendingIntent);
		}

		// DEFAULT_ALL asks for the default sound, vibration and lights, but on 8.0+ the channel's
		// own settings take precedence, and createChannel turns the channel sound off.
		currentNotificationBuilder.setContentTitle(title)
				.setContentText(notifyMessage).setSmallIcon(smallIconId)
				.setVisibility(Notification.VISIBILITY_PUBLIC)
				.setDefaults(Notification.DEFAULT_ALL).setOngoing(ongoing);

		// A largeIconId of 0 means no large icon; any positive resource id is decoded into a
		// bitmap from the app's resources.
		if (largeIconId > 0) {
			currentNotificationBuilder.setLargeIcon(BitmapFactory
					.decodeResource(context.getResources(), largeIconId));
		}

		if (isAutoCancel) {
			currentNotificationBuilder.setAutoCancel(true);
		}

		currentNotification = currentNotificationBuilder.build();

		// The flag is added to the built notification as well as being set on the builder, so the
		// posted notification is dismissed when tapped.
		if (isAutoCancel) {
			currentNotification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		Logger.d(TAG, "create currentNotificationBuilder");
		notificationManager.notify(notificationId, currentNotification);

		// The returned id lets callers cancel this notification later through
		// removeNotificationById.
		return new NotificationInfo(notificationId, currentNotification);
	}

	/**
	 * Pre-8.0 sender notification. statusName goes into the sender template, and the tap opens
	 * ReportsList above its declared parent stack.
	 */
	private void showSenderNotificationLegacy(String statusName) {
		Logger.d(TAG, "showSenderNotificationBeforeO statusName=" + statusName);
		String notifyMessage;
		notifyMessage = formatSenderMessage(statusName);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(appLabel);
		builder.setContentText(notifyMessage);
		builder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		builder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;
		builder.setAutoCancel(true);
		Intent notificationIntent = createReportsIntent();
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(ReportsList.class);
		stackBuilder.addNextIntent(notificationIntent);
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
				PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(resultPendingIntent);
		notificationManager
				.notify(NOTIFICATION_SENDER_ID, builder.build());
	}
	/**
	 * Creates android oreo notifications channel.
	 * 
	 * @param channelId
	 *            notification managing value that will help later when showing
	 *            the notification. all the notifications posted with this id
	 *            are put under the same channel.
	 * @param resouceKey
	 *            a string resource key of the channel name that is shown
	 *            under notification settings.
	 * @param importance
	 *            Importance for the android oreo notification managing. when
	 *            creating a channel there are 5 main importnace flags.
	 *            importance_none, importance_min, importance_low,
	 *            importance_default, importance_high.
	 */
	@TargetApi(26)
	private void createChannel(String channelId, int resouceKey, int importance) {
		// The channel's name, as shown in the system notification settings, comes from the string
		// resource, so it follows the device language.
		NotificationChannel notificationChannel = new NotificationChannel(
				channelId, context.getString(resouceKey), importance);
		// Configure the notification channel.
		notificationChannel.setLightColor(Color.BLUE);
		notificationChannel
				.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel
				.setImportance(importance);
		// Turns off sound for the whole channel. Because channel settings govern on Android 8.0+,
		// notifications on any channel made here post without a sound.
		notificationChannel.setSound(null, null);
		// Registering an id that already exists does not create a duplicate channel, so
		// createKeywordChannel can safely be called before every keyword post.
		notificationManager.createNotificationChannel(notificationChannel);
	}

	@TargetApi(26)
	private void createKeywordChannel() {
		createChannel(KEYWORD_CHANNEL_ID, R.string.keyword_notification_channel,
				NotificationManager.IMPORTANCE_HIGH);
	}

	/**
	 * Create the application notification chanels to AO and more.
	 */
	private void createNotificationChannels() {
		// setting up channels on upper android o.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.d(TAG, "createNotificationChannels");
			if (responderEnabled)
				createChannel(RESPONDER_CHANNEL_ID,
						R.string.responder_notification_channel,
						NotificationManager.IMPORTANCE_HIGH);
			if (senderEnabled)
				createChannel(SENDER_CHANNEL_ID,
						R.string.sender_notification_channel,
						NotificationManager.IMPORTANCE_HIGH);
			if (keywordEnabled)
				createKeywordChannel();
			if (whatsappEnabled)
				createChannel(WHATSAPP_CHANNEL_ID,
						R.string.whatsapp_notification_channel,
						NotificationManager.IMPORTANCE_HIGH);
			// The low-level and Firebase channels are registered whatever the feature flags say;
			// the low-level one uses IMPORTANCE_LOW for the background-work notifications.
			createChannel(LOW_LEVEL_CHANNEL_ID,
					R.string.low_level_notification_channel,
					NotificationManager.IMPORTANCE_LOW);
			createChannel(FIREBASE_MESSAGES_CHANNEL_ID,
					R.string.default_notification_channel_id,
					NotificationManager.IMPORTANCE_HIGH);
		}
	}

	/**
	 * Cuts arg to trunclength characters and appends "..."; for example, "Driving, call later"
	 * with a limit of 5 becomes "Drivi...", while strings at or under the limit are returned
	 * unchanged. arg must not be null, because its length() is read.
	 */
	private String truncate(String arg, int trunclength) {
		int length = arg.length();
		return (length <= trunclength) ? arg : arg.substring(0, trunclength)
				+ "...";
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; any context passed
	 * after the first call is ignored.
	 */
	public static synchronized NotificationHandler getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationHandler(context);
		}

		return instance;
	}

	/**
	 * creates intent to the set profile activity
	 * 
	 * @return
	 */
	private Intent createSetProfileIntent() {
		Intent intent = new Intent(context, SetProfile.class);
		return intent;
	}
	/**
	 * get the msg that will be displayed in the notification area.
	 * 
	 * @return the string
	 */
	private String getKeywordSaleExpirationMessage() {
		// Returns the fixed sale-expiration string; it takes no date or argument.
		String expirationDateNotificationString = context.getString(R.string.keyword_sale_expiration_msg);
		return expirationDateNotificationString;
	}
	/**
	 * Creates the intent that will be run when tapping the notification in
	 * notification area.
	 * 
	 * @return the notification intent that is anactivty with buy keywords
	 *         screen parametrized to show the special dialog.
	 */
	private Intent createKeywordSaleExpirationIntent() {
		Intent notificationIntent = new Intent(context, BuyKeywords.class);
		// BuyKeywords reads this boolean extra to decide whether to show its special dialog.
		notificationIntent.putExtra("showSpecialDialog", true);

		return notificationIntent;
	}

	/**
	 * get the message to show inside the notification area when keywords turn
	 * off
	 * 
	 * @return message string
	 */
	private String getKeywordTurnOffMessage() {
		String notifyMessage = context.getString(R.string.keyword_turn_off_msg);
		return notifyMessage;
	}

	/**
	 * get the intent that will start when tapping keyword turn off notification
	 * 
	 * @return
	 */
	private Intent createKeywordTurnOffIntent() {
		Intent notificationIntent = new Intent(context, BuyKeywords.class);
		return notificationIntent;
	}

	/**
	 * get the message to show inside the notification area
	 * 
	 * @return
	 */
	private String getKeywordWarningMessage() {
		String notifyMessage = context.getString(R.string.keyword_warning_msg);
		return notifyMessage;
	}
	/**
	 * creates the intent that will be sent when tapping on keyword warning
	 * notification
	 * 
	 * @return
	 */
	private Intent createKeywordWarningIntent() {
		Intent notificationIntent = new Intent(context, BuyKeywords.class);
		return notificationIntent;
	}
	/**
	 * creates the intent that will be started when tapping one of the low
	 * level notifications
	 * 
	 * @return
	 */
	private Intent createServiceIntent() {
		// The target activity class is supplied by the application object at call time, and the
		// intent carries no extras or flags.
		return new Intent(context, CallsAutoresponderApplication.getServiceActivityClass(context));
	}
	/**
	 * creates intent for responder notification
	 * 
	 * @return
	 */
	private Intent createResponderIntent() {
		Intent responderIntent = new Intent(context, CallsAutoresponderApplication.getLauncherActivityClass(context));
		// NEW_TASK with CLEAR_TASK makes a tap discard the app's existing task and start the
		// launcher activity fresh.
		responderIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		return responderIntent;
	}

	/**
	 * create the message that will be shown in the notification area
	 * notification
	 * 
	 * @param statusName
	 *            - sent message status
	 * @return
	 */
	private String formatSenderMessage(String statusName) {
		// Replaces every literal "%s" in the template; for a template such as "Sent: %s" and
		// status "Delivered", the result is "Sent: Delivered". A null statusName makes replace
		// throw.
		return (senderMessageTemplate.replace("%s", statusName));
	}

	/**
	 * get intent to start when tapping on sender notification in the
	 * notification area
	 * 
	 * @return
	 */
	private Intent createReportsIntent() {
		Intent senderIntent = new Intent(context, ReportsList.class);
		return senderIntent;
	}
	/**
	 * creates unique id from the last digits of the current time, or from the
	 * contact name hash if that fails
	 * 
	 * @param contactName
	 * @return
	 */
	private int generateUniqueId(String contactName) {
		// Starts at 0; the value is replaced by the time-based id or, if that step throws, by the
		// contact name's hash, and by 1 if hashing also throws.
		int notificationUniqueId = 0;
		try {
			String date = String.valueOf(System.currentTimeMillis());
			// Takes the last five digits of the current millisecond time; for example,
			// 1700000012345 gives "12345", which parses to 12345. The result therefore lies
			// between 0 and 99999.
			notificationUniqueId = Integer.parseInt(date.substring(
					date.length() - 5, date.length()));
		} catch (Exception e) {
			Logger.e(TAG,
					"getUniqueId Exception=" + e.getMessage());
			try {
				// Reached only if the time-based step threw; a null contactName makes hashCode
				// throw as well, which leads to the final fallback of 1.
				notificationUniqueId = contactName.hashCode();
			} catch (Exception e2) {
				Logger.e(TAG,
						"getUniqueId hashCode Exception=" + e2.getMessage());
				notificationUniqueId = 1;
			}
		}
		return notificationUniqueId;
	}

	/**
	 * Picks the "expired" or "expires soon" WhatsApp body string; getWhatsappTitle below makes the
	 * same choice for the title.
	 */
	private String getWhatsappMessage(boolean expired) {
		String message = expired ? context
				.getString(R.string.whatsapp_expired_message_notification)
				: context
						.getString(R.string.whatsapp_expiration_message_notification);
		return message;
	}

	private String getWhatsappTitle(boolean expired) {
		String title = expired ? context
				.getString(R.string.whatsapp_expired_title_notification)
				: context
						.getString(R.string.whatsapp_expiration_title_notification);
		return title;
	}

	/**
	 * creates the intent that will be run when tapping the notification
	 * displayed in the notification area. the activity will start and the
	 * relevant dialog will start shown.
	 * 
	 * @param extraKey
	 *            the extra key that it value is boolean the will help the
	 *            app to know which dialog to show when main activity start.
	 * @return
	 */
	private Intent createMainActivityIntent(String extraKey) {
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// CLEAR_TOP brings an existing MainActivity to the front and removes anything above it,
		// where CLEAR_TASK would rebuild the whole task.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The extra's key, not its value, tells MainActivity which dialog to open; the value is
		// always true.
		notificationIntent.putExtra(extraKey, true);
		return notificationIntent;
	}

	/**
	 * Creates responder notification together with the group summery
	 * notification
	 */
	@SuppressWarnings("deprecation")
	public void showAllRespondersNotification(String contactName,
			String replay, String message, PendingIntent notificationIntent,
			Bitmap largeIcon) {

		Logger.d(
				TAG,
				"showAllRespondersNotification contactName=" + contactName
						+ " message=" + message + " replay=" + replay
						+ " largeIcon=" + largeIcon);

		// The channel follows the constructor's feature snapshot in the order getChannelId gives.
		String channelId = getChannelId();
		// Each side is cut to 30 characters; message "Hi" and reply "Driving, call later" give "Hi
		// > Driving, call later", and a longer side ends in "..." after its first 30 characters.
		String body = truncate(message, 30) + " > " + truncate(replay, 30);
		String title = context.getResources().getString(
				R.string.notification_summery_title);
		String summeryText = context.getResources().getString(
				R.string.notification_summery_text);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context, channelId);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(contactName);
		builder.setContentText(body);
		// PRIORITY_LOW only affects systems below Android 8.0; on later systems the channel's
		// importance decides how the notification is shown.
		builder.setPriority(Notification.PRIORITY_LOW);
		builder.setGroup(groupKey);
		builder.setContentIntent(notificationIntent);
		builder.setAutoCancel(true);
		if (largeIcon != null)
			builder.setLargeIcon(largeIcon);

		Notification contactNotification = builder.build();

		// summery notification of the group
		NotificationCompat.Builder summeryBuilder = new NotificationCompat.Builder
				(context, channelId);
		summeryBuilder.setContentTitle(title);
		summeryBuilder.setContentText(summeryText);
		summeryBuilder.setSmallIcon(R.drawable.notification_icon);
		// The inbox style with summary text is what the system shows when it collapses the grouped
		// contact notifications under this summary.
		NotificationCompat.InboxStyle notStyle = new NotificationCompat.InboxStyle();
		notStyle.setSummaryText(summeryText);
		summeryBuilder.setStyle(notStyle);
		summeryBuilder.setGroup(groupKey);
		summeryBuilder.setGroupSummary(true);
		summeryBuilder.setAutoCancel(true);
		Notification groupSummery = summeryBuilder.build();

		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// A new id for each call keeps the notifications for different contacts from replacing one
		// another, while all of them share the group and its single summary.
		int id = generateUniqueId(contactName);
		Logger.i(TAG, "UniqueId=" + id);
		notificationManager.notify(id, contactNotification);
		// The summary is posted after the child, under a fixed id, so the group always shows one
		// summary, updated on each call.
		notificationManager.notify(NOTIFICATION_SUMMERY_ID, groupSummery);
	}

	/**
	 * show application is active by posting notification.
	 */
	public void showApplicationActiveNotification() {
		Logger.d(TAG, "showApplicationActiveNotification ");
		String channelId = getChannelId();
		// Only CLEAR_TOP is added here, unlike createResponderIntent, so a tap reuses the existing
		// task.
		Intent responderIntent = new Intent(context, CallsAutoresponderApplication.getLauncherActivityClass(context));
		responderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent pendingIntent = PendingIntent.getActivity(context,
				APPLICATION_ACTIVE_NOTIFICATION_MARK, responderIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder
				(context, channelId);
		builder.setSmallIcon(R.drawable.app_active_icon);
		builder.setContentTitle(appLabel);
		builder.setContentText(activeText);
		builder.setPriority(Notification.PRIORITY_HIGH);
		builder.setCategory("alarm");
		// Ongoing and not auto-cancelled, so the user cannot swipe it away; it stays until
		// deleteApplicationActiveNotification cancels the same id.
		builder.setOngoing(true);
		builder.setContentIntent(pendingIntent);
		builder.setAutoCancel(false);

		Notification notification = builder.build();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(APPLICATION_ACTIVE_NOTIFICATION_MARK, notification);
	}

	/**
	 * Displays a notification that will explain the change of mode to
	 * Notification
	 */
	public void showChangePermissionsNotification() {
		Logger.d(TAG,
				"showChangePermissionsToNootificationModeNotification");
		String title = context
				.getString(R.string.change_mode_to_notification_title);
		String body = context
				.getString(R.string.change_mode_to_notification_text);
		Intent setProfileIntent = createSetProfileIntent();

		PendingIntent pending = PendingIntent
				.getActivity(context,
						CHANGE_MODE_TO_NOTIFICATION_NOTIFICATION_MARK,
						setProfileIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.notification_icon);

		// Unlike getChannelId, this checks keywords live through UiConst instead of using the
		// constructor snapshot.
		String channelId = UiConst.hasKeywords(context) ? KEYWORD_CHANNEL_ID
				: RESPONDER_CHANNEL_ID;
		// The keyword channel may not have been registered at construction, so it is created here
		// before posting; below 8.0 channels do not exist, so the step is skipped.
		if (KEYWORD_CHANNEL_ID.equals(channelId)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			createKeywordChannel();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
		builder.setColor(context.getResources()
				.getColor(R.color.apptheme_color_dark));
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(title);
		builder.setContentText(body);
		builder.setLargeIcon(largeIcon);
		// PRIORITY_MAX only affects systems below Android 8.0; on later systems the chosen
		// channel's importance applies.
		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setContentIntent(pending);
		builder.setAutoCancel(true);

		Notification notification = builder.build();
		NotificationManagerCompat notificationManager = NotificationManagerCompat
				.from(context);
		notificationManager.notify(
				CHANGE_MODE_TO_NOTIFICATION_NOTIFICATION_MARK, notification);
	}

	public NotificationInfo getDebugNotification() {
		return createDebugNotification(R.string.debug_notification);
	}

	/**
	 * Posts an ongoing, auto-cancel keyword notification on the keyword channel that opens
	 * SetProfile; removeKeywordNotification cancels it. Returns null and posts nothing below
	 * Android 8.0.
	 */
	public NotificationInfo showKeywordNotification() {
		Logger.d(TAG, "showKeywordNotification");
		NotificationInfo notificationEntry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent intent = createSetProfileIntent();
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					NOTIFICATION_KEYWORD_ID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notificationEntry = createNotification(NOTIFICATION_KEYWORD_ID,
					KEYWORD_CHANNEL_ID, keywordText, pendingIntent, true, true);
		} else {
			notificationEntry = null;
		}
		return notificationEntry;
	}

	public void showKeywordSaleExpirationNotification() {
		if (Logger.isDebug)
			Logger.d(TAG,
					"showKeywordSaleExpirationNotification");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getKeywordSaleExpirationMessage();
			Intent intent = createKeywordSaleExpirationIntent();
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					NOTIFICATION_KEYWORD_SALE_ID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			// The "expires tomorrow" title string goes into postNotification's title argument, and
			// the expiration message goes into the body.
			String body = context
					.getString(R.string.keyword_sale_expired_tomorrow_title);
			String expired_msg = context
					.getString(R.string.keyword_sale_expiration_msg);
			// Uses the letter-K small icon and the launcher icon as the large icon, is
			// auto-cancelled, and is not ongoing.
			postNotification(KEYWORD_CHANNEL_ID, NOTIFICATION_KEYWORD_SALE_ID,
					expired_msg, body, pendingIntent, true, false,
					R.drawable.letter_k, R.drawable.ic_launcher
					);
		} else
			showKeywordSaleExpirationLegacy();
	}

	/**
	 * show keyword notification that says start sale
	 */
	public void showKeywordStartSaleNotification() {
		Logger.d(TAG, "showKeywordStartSaleNotification");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// A plain MainActivity intent without flags or extras; request code 13 keeps its
			// pending intent apart from the other MainActivity intents.
			Intent intent = new Intent(context, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					NOTIFICATION_KEYWORD_START_SALE_ID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			String start_sale_title = context
					.getString(R.string.sub_unlimited_intro_title);
			String start_sale_msg = context
					.getString(R.string.supersale_notification_desc);
			postNotification(KEYWORD_CHANNEL_ID,
					NOTIFICATION_KEYWORD_START_SALE_ID, start_sale_msg,
					start_sale_title, pendingIntent, true, false,
					R.drawable.letter_k, R.drawable.ic_launcher
					);
		} else
			showKeywordStartSaleLegacy();

	}

	public void showKeywordTurnOffNotification() {
		if (Logger.isDebug)
			Logger.d(TAG,
					"showKeywordTurnOffNotification");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notifyMessage = getKeywordTurnOffMessage();
			Intent notificationIntent = createKeywordTurnOffIntent();
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, NOTIFICATION_KEYWORD_TURNOFF_ID,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Posted through the createNotification chain, so its title is appLabel, its icon is
			// the default one, and it has no large icon.
			createNotification(NOTIFICATION_KEYWORD_TURNOFF_ID,
					KEYWORD_CHANNEL_ID, notifyMessage, resultPendingIntent,
					true, false);
		} else {
			showKeywordTurnOffLegacy();
		}
	}

	/**
	 * show keyword notification that says keyword expired tomorrow.
	 */
	public void showKeywordWarningNotification() {
		Logger.d(TAG, "showKeywordWarningNotification");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Intent notificationIntent = createKeywordWarningIntent();
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, NOTIFICATION_KEYWORD_WARNING_ID,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			String body = context
					.getString(R.string.keyword_sale_expired_tomorrow_title);
			String expiration_message = context
					.getString(R.string.keyword_warning_msg);
			// The warning shares its id with the legacy version, so
			// removeKeywordWarningNotification clears it on any Android version.
			postNotification(KEYWORD_CHANNEL_ID,
					NOTIFICATION_KEYWORD_WARNING_ID, expiration_message, body,
					resultPendingIntent, true, false, R.drawable.letter_k,
					R.drawable.ic_launcher
					);
		} else
			showKeywordWarningLegacy();
	}

	/**
	 * Displays the media notification on the low level channel. The
	 * notification is created only once.
	 * 
	 * @return NotificationInfo notification for canceling the event
	 */
	public NotificationInfo showMediaNotification() {
		Logger.d(TAG,
				"showMediaNotification mediaNotification=" + mediaNotification);
		NotificationInfo notificationEntry;
		// On 8.0+ the first call builds and caches the notification; every later call returns the
		// same NotificationInfo without posting again. Below 8.0 it returns null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (mediaNotification != null) {
				notificationEntry = mediaNotification;
			} else {
				String upgrading_text_to_speech = context
						.getString(R.string.media_notification_text);
				Intent intent = createServiceIntent();
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context,
						NotificationHandler.NOTIFICATION_MEDIA_ID,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				mediaNotification = notificationEntry = createNotification(
						NotificationHandler.NOTIFICATION_MEDIA_ID,
						LOW_LEVEL_CHANNEL_ID, upgrading_text_to_speech,
						pendingIntent, true, false);
			}
		} else {
			notificationEntry = null;
		}
		return notificationEntry;
	}

	/**
	 * Displays the refreshing notification on the low level channel. The
	 * notification is created only once.
	 * 
	 * @return NotificationInfo notification for canceling the event
	 */
	public NotificationInfo showRefreshNotification() {
		Logger.d(TAG,
				"showRefreshNotification refreshNotification="
						+ refreshNotification);
		NotificationInfo notificationEntry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if (refreshNotification != null) {
				notificationEntry = refreshNotification;
			} else {
				// The tap target follows the constructor's flags: the launcher activity when the
				// responder is on, otherwise SetProfile when the user has keywords, otherwise
				// ReportsList.
				Intent intent = responderEnabled ? createResponderIntent()
						: keywordEnabled ? createSetProfileIntent()
								: createReportsIntent();
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context,
						NotificationHandler.NOTIFICATION_REFRESH_ID,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				refreshNotification = notificationEntry = createNotification(
						NotificationHandler.NOTIFICATION_REFRESH_ID,
						LOW_LEVEL_CHANNEL_ID, refreshText, pendingIntent,
						true, false);
			}
		} else {
			notificationEntry = null;
		}
		return notificationEntry;
	}

	/**
	 * Displays the responder notification
	 * @param statusName
	 *            the status name that is put into the notification message.
	 */
	public void showResponderNotification(String statusName) {
		Logger.d(TAG,
				"showResponderNotification statusName="
						+ statusName);
		// A null statusName makes replace throw before anything is posted.
		String notifyMessage = responderMessageTemplate
				.replace("%s", statusName);
		Intent notificationIntent = createResponderIntent();
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				NOTIFICATION_ID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// With the WhatsApp feature on at construction, the responder status goes to the WhatsApp
		// channel; otherwise it goes to the responder channel.
		String channelId = whatsappEnabled ? WHATSAPP_CHANNEL_ID
				: RESPONDER_CHANNEL_ID;

		NotificationCompat.Builder builder = new NotificationCompat.Builder
				(context, channelId);
		builder.setSmallIcon(R.drawable.notification_icon);
		builder.setContentTitle(appLabel);
		builder.setContentText(notifyMessage);
		builder.setPriority(Notification.PRIORITY_DEFAULT);
		builder.setCategory("service");
		builder.setContentIntent(resultPendingIntent);
		builder.setAutoCancel(false);
		// Ongoing and not auto-cancelled, so it stays until removeResponderNotification cancels
		// NOTIFICATION_ID.
		builder.setOngoing(true);

		Notification notification = builder.build();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	/**
	 * Displays the sender notification
	 * 
	 * @param statusName
	 *            the status name that is put into the notification message.
	 */
	public void showSenderNotification(String statusName) {
		Logger.d(TAG,
				"showSenderNotification : statusName="
						+ statusName);
		// On 8.0+ the notification goes on the sender channel with appLabel as its title and is
		// auto-cancelled; older systems use the legacy builder, which also plays the default
		// sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String notifyMessage = formatSenderMessage(statusName);
			Intent notificationIntent = createReportsIntent();
			PendingIntent resultPendingIntent = PendingIntent.getActivity(
					context, NOTIFICATION_SENDER_ID, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			createNotification(NOTIFICATION_SENDER_ID, SENDER_CHANNEL_ID,
					notifyMessage, resultPendingIntent, true, false);
		} else
			showSenderNotificationLegacy(statusName);
	}

	/**
	 * Displays a Notification that will show that the phone is sending a
	 * message. The notification is created only once.
	 * 
	 * @return NotificationInfo notification for canceling the event
	 */
	public NotificationInfo showSendingNotification() {
		Logger.d(TAG,
				"showSendingNotification sendingNotification="
						+ sendingNotification);
		NotificationInfo notificationEntry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Cached like the media notification: the first 8.0+ call posts and stores it, later
			// calls return it, and older systems get null.
			if (sendingNotification != null) {
				notificationEntry = sendingNotification;
			} else {
				String sending_message = context
						.getString(R.string.sending_notification_text);
				Intent intent = createServiceIntent();
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context,
						NotificationHandler.NOTIFICATION_SENDING_ID,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				this.sendingNotification = notificationEntry = createNotification(
						NotificationHandler.NOTIFICATION_SENDING_ID,
						LOW_LEVEL_CHANNEL_ID, sending_message, pendingIntent,
						true, false);
			}
		} else {
			notificationEntry = null;
		}
		return notificationEntry;
	}

	/**
	 * Displays the text to speech notification on the low level channel. The
	 * notification is created only once.
	 * 
	 * @return NotificationInfo notification for canceling the event
	 */
	public NotificationInfo showTextToSpeechNotification() {
		Logger.d(TAG,
				"showTextToSpeachNotification textToSpeachNotification="
						+ textToSpeechNotification);
		NotificationInfo notificationEntry;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Same cache-once behaviour as the sending and media notifications, using
			// NOTIFICATION_TO_SPEACH_ID as both the notification id and the request code.
			if (textToSpeechNotification != null) {
				notificationEntry = textToSpeechNotification;
			} else {
				String upgrading_to_speach = context
						.getString(R.string.text_to_speach_notification_text);
				Intent intent = createServiceIntent();
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context,
						NotificationHandler.NOTIFICATION_TO_SPEACH_ID,
						intent, PendingIntent.FLAG_UPDATE_CURRENT);
				this.textToSpeechNotification = notificationEntry = createNotification(
						NotificationHandler.NOTIFICATION_TO_SPEACH_ID,
						LOW_LEVEL_CHANNEL_ID, upgrading_to_speach,
						pendingIntent, true, false);
			}
		} else {
			notificationEntry = null;
		}
		return notificationEntry;
	}

	/**
	 * display notification that will explain the trial period is expiring and
	 * user can buy whatsapp option. tapping the notification or its buy
	 * button opens the main activity.
	 * 
	 * @param expired
	 *            true for trial expired. else trial expires soon
	 */
	public void showWhatsappTrailExpirationNotification(boolean expired) {
		Logger.d(TAG,
				"showWhatsappTrailExpirationNotification expired="
						+ expired);
		String title = getWhatsappTitle(expired);
		String body = getWhatsappMessage(expired);
		Intent notificationIntent = createMainActivityIntent("bue_whtsapp");
		// The tap and the buy action both target MainActivity and differ only by their extra key.
		// PendingIntent matching ignores extras, so the separate request codes 14 and 16 are what
		// keep FLAG_UPDATE_CURRENT from merging them into one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context,
				NOTIFICATION_SUBSCRIBE_ID, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		Intent buyIntent = createMainActivityIntent("bye_whatsapp_process");
		PendingIntent buyPendingIntent = PendingIntent.getActivity(context,
				NOTIFICATION_BUY_ID, buyIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// Always uses the WhatsApp channel, whatever the feature snapshot says.
		String channelId = WHATSAPP_CHANNEL_ID;

		Bitmap largeIcon = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.wa_large_notification);

		NotificationCompat.Builder builder = new NotificationCompat.Builder
				(context, channelId);
		builder.setColor(context.getResources()
				.getColor(R.color.apptheme_color_dark));
		builder.setSmallIcon(R.drawable.letter_wa);
		builder.setContentTitle(title);
		builder.setContentText(body);
		builder.setLargeIcon(largeIcon);
		builder.setPriority(Notification.PRIORITY_MAX);
		builder.setGroup(groupKey);
		builder.setContentIntent(resultPendingIntent);
		// Adds a buy button whose pending intent carries the purchase-process extra instead of the
		// one used for a plain tap.
		builder.addAction(R.drawable.notification_icon,
				context.getString(R.string.notification_buy_button), buyPendingIntent);
		builder.setAutoCancel(true);

		Notification notification = builder.build();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager
				.notify(NOTIFICATION_SUBSCRIBE_ID, notification);
	}

	// DEBUG
	public void createDebugNotificationChannel() {
		// Also called by showLogUploadNotification; below 8.0 it does nothing, because channels do
		// not exist there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.d(TAG,
					"createDebugNotificationChannel");
			createChannel(DEBUG_CHANNEL_ID,
					R.string.debug_notification_channel,
					NotificationManager.IMPORTANCE_LOW);
		}
	}

	public void showLogUploadNotification(int fileCount) {
		String title = context.getResources().getString(
				R.string.log_upload_title);
		String body = context.getResources().getString(R.string.log_upload_text);
		createDebugNotificationChannel();
		// A new builder replaces any earlier one, so later progress updates always change the most
		// recently started upload notification.
		uploadNotificationBuilder = new NotificationCompat.Builder(context,
				DEBUG_CHANNEL_ID);
		uploadNotificationBuilder.setContentTitle(title);
		uploadNotificationBuilder.setContentText(body);
		uploadNotificationBuilder.setSmallIcon(R.drawable.notification_icon);
		uploadNotificationBuilder.setVisibility(-1);
		uploadNotificationBuilder.setDefaults(-1);
		uploadNotificationBuilder.setPriority(Notification.PRIORITY_LOW);
		// Makes later notify calls with this builder update the notification quietly instead of
		// alerting again.
		uploadNotificationBuilder.setOnlyAlertOnce(true);
		// Shows a determinate bar of fileCount steps with the first step done; for example, 4
		// files draws it at one quarter.
		uploadNotificationBuilder.setProgress(fileCount, 1, false);
		notificationManager.notify(DEBUG_NOTIFICATION_ID, uploadNotificationBuilder.build());
	}

	/**
	 * Runs createDebugNotification with the turned-off text and then cancels id 5. If a debug
	 * notification is already cached, nothing new is posted before the cancel.
	 */
	public void stopDebugNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.d(TAG,
					"stopDebugNotification");
			createDebugNotification(R.string.debug_turned_off);
			notificationManager.cancel(DEBUG_NOTIFICATION_ID);
		}
	}

	/**
	 * Requires an earlier showLogUploadNotification, because it reuses uploadNotificationBuilder.
	 * A maximum and progress of 0 remove the bar, leaving only the finished text.
	 */
	public void updateLogUploadNotification() {
		String body = context.getResources().getString(
				R.string.log_upload_finished_text);
		uploadNotificationBuilder.setContentText(body);
		uploadNotificationBuilder.setProgress(0, 0, false);
		notificationManager.notify(DEBUG_NOTIFICATION_ID,
				uploadNotificationBuilder.build());
	}

	public void deleteApplicationActiveNotification() {
		Logger.d(TAG,
				"deleteApplicationActiveNotification");
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(APPLICATION_ACTIVE_NOTIFICATION_MARK);
	}

	/**
	 * gets ID of the shown channel according to user features: the responder
	 * channel if responder is on, else the keywords channel if user has
	 * keywords, else the whatsapp channel if whatsapp is on, else the
	 * responder channel.
	 * 
	 * @return
	 */
	protected String getChannelId() {
		// Uses the constructor snapshot; for example, with the responder and keywords off and
		// WhatsApp on, the result is the WhatsApp channel.
		String channelId = responderEnabled ? RESPONDER_CHANNEL_ID
				: keywordEnabled ? KEYWORD_CHANNEL_ID
						: whatsappEnabled ? WHATSAPP_CHANNEL_ID
								: RESPONDER_CHANNEL_ID;
		return channelId;
	}

	public void removeKeywordNotification() {
		Logger.d(TAG,
				"removeKeywordNotification");
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		notificationManager.cancel(NOTIFICATION_KEYWORD_ID);
	}

	public void removeKeywordWarningNotification() {
		Logger.d(TAG,
				"removeKeywordWarningNotification");
		// Uses the platform NotificationManager directly, so it also clears the legacy warning,
		// which was posted under the same id.
		notificationManager.cancel(NOTIFICATION_KEYWORD_WARNING_ID);
	}

	/**
	 * Meant for ids taken from the NotificationInfo values that the 8.0+ methods return; below 8.0
	 * it does nothing, matching those methods returning null there.
	 */
	public void removeNotificationById(int noificationId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Logger.d(TAG,
					"removeNotificationById id=" + noificationId);
			notificationManager.cancel(noificationId);
		}
	}

	public void removeResponderNotification() {
		Logger.d(TAG,
				"removeResponderNotification");
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
		// Cancels only the ongoing responder status under NOTIFICATION_ID; the per-contact
		// notifications and their summary use other ids.
		notificationManager.cancel(NOTIFICATION_ID);
	}

	public void updateLogUploadProgress(int currentProgres, int maxProgress) {
		// setProgress takes the maximum first, so the arguments are swapped relative to this
		// method's order; current 3 of max 10 draws the bar at 30 percent.
		// uploadNotificationBuilder must already have been created by showLogUploadNotification.
		uploadNotificationBuilder.setProgress(maxProgress, currentProgres, false);
		notificationManager.notify(DEBUG_NOTIFICATION_ID,
				uploadNotificationBuilder.build());
	}
}
