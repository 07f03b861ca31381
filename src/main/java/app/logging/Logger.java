/*
 * Routes tagged log messages to two optional sinks, a server upload queue and a database write
 * queue, and never to the platform log. Loading the class runs init with the application context,
 * which builds the app tag and reads the two on/off flags from settings. Every level method puts
 * the app tag in front of the caller's tag and hands the text to whichever sinks are on. The
 * short-name methods only delegate. Server sending also checks a wifi-only preference on each
 * call.
 */
package app.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.service.ServerRequestService;
import com.zalneren.callsautoresponder.service.WriteLogService;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class Logger {
	public static boolean enabled = true;
	public static boolean DEBUG = enabled, ENABLED = enabled, LOG = enabled, debugEnabled = enabled, isDebug = enabled;

	private static boolean debugMode;

	/**
	 * App-wide tag, built from the application's prefix and suffix; each message is tagged
	 * "app/caller", and init rebuilds this value.
	 */
	private static String tag = CallsAutoresponderApplication.getLogTagPrefix(CallsAutoresponderApplication.getAppContext())
			+ CallsAutoresponderApplication.getLogTagSuffix(CallsAutoresponderApplication.getAppContext());
	private static Context context;
	/**
	 * Filled when the class loads; init replaces it with SettingsHandler.getInstance for the given
	 * context.
	 */
	private static SettingsHandler settings = CallsAutoresponderApplication.getSettingsHandler(CallsAutoresponderApplication.getAppContext());
	/**
	 * Send logs to the server to be processed
	 */
	private static boolean sendToServer = false;

	/**
	 * Save logs to the Database
	 */
	private static boolean saveToDb = false;

	static {
		// The field initializers above run first, so their false flag defaults can't overwrite
		// what init reads; if the context is null, init returns early and both sinks stay off.
		init(context = CallsAutoresponderApplication.getAppContext());
	}

	/**
	 * Logging method for error
	 */
	public static void logError(String TAG, String Text) {

		// For example, app tag "App" and TAG "Main" give "App/Main"; a null TAG stays null and
		// reaches the sinks as "null".
		if (TAG != null)
			TAG = tag + '/' + TAG;

		if (sendToServer)
			sendLogToServer(TAG, Text);
		if(saveToDb)
			writeLogToDb(TAG,Text);
	}

	/**
	 * Logging method for warning
	 */
	public static void logWarning(String TAG, String Text) {

		if (TAG != null)
			TAG = tag + '/' + TAG;

		if (sendToServer)
			sendLogToServer(TAG, Text);
		if(saveToDb)
			writeLogToDb(TAG,Text);
	}

	/**
	 * Logging method for info
	 */
	public static void logInfo(String TAG, String Text) {

		if (TAG != null)
			TAG = tag + '/' + TAG;

		if (sendToServer)
			sendLogToServer(TAG, Text);
		if(saveToDb)
			writeLogToDb(TAG,Text);
	}

	/**
	 * Logging method for exception
	 */
	public static void logException(String TAG, String Text, Throwable t) {

		if (TAG != null)
			TAG = tag + '/' + TAG;

		// Only the server copy carries the stack trace; the database gets Text alone.
		if (sendToServer)
			sendLogToServer(TAG, Text + getStackTraceText(t));
		if(saveToDb)
			writeLogToDb(TAG,Text);
	}

	/**
	 * Renders the full printStackTrace output into a string; a null t throws inside the try and so
	 * yields the initial empty result.
	 */
	private static String getStackTraceText(Throwable t) {
		PrintWriter pw = null;
		StringWriter sw = null;
		String str = "";

		try {
			sw = new StringWriter();
			pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			str = sw.toString();
		} catch (Exception e) {
			// an empty trace is returned on failure
		} finally {
			// The PrintWriter closes first, then the StringWriter it wraps; the StringWriter's
			// IOException is ignored because the text was already copied.
			if (pw != null)
				pw.close();
			if (sw != null) {
				try {
					sw.close();
				} catch (IOException e) {
				}
			}
		}
		return str;
	}

	/**
	 * Logging method for verbose
	 */
	public static void logVerbose(String TAG, String Text) {

		if (TAG != null)
			TAG = tag + '/' + TAG;

		if (sendToServer)
			sendLogToServer(TAG, Text);
		if(saveToDb)
			writeLogToDb(TAG,Text);
	}

	/**
	 * Logging method for debug
	 */
	public static void logDebug(String TAG, String Text) {

		if (TAG != null)
			TAG = tag + '/' + TAG;

		if (sendToServer)
			sendLogToServer(TAG, Text);
		if(saveToDb)
			writeLogToDb(TAG,Text);
	}

	// The short names the callers use for the methods above.
	public static void debug(String TAG, String Text) { logDebug(TAG, Text); }
	public static void d(String TAG, String Text) { logDebug(TAG, Text); }
	public static void log(String TAG, String Text) { logDebug(TAG, Text); }
	public static void verbose(String TAG, String Text) { logVerbose(TAG, Text); }
	public static void info(String TAG, String Text) { logInfo(TAG, Text); }
	public static void i(String TAG, String Text) { logInfo(TAG, Text); }
	public static void warning(String TAG, String Text) { logWarning(TAG, Text); }
	public static void warn(String TAG, String Text) { logWarning(TAG, Text); }
	public static void w(String TAG, String Text) { logWarning(TAG, Text); }
	public static void error(String TAG, String Text) { logError(TAG, Text); }
	public static void e(String TAG, String Text) { logError(TAG, Text); }
	public static void error(String TAG, String Text, Throwable t) { logException(TAG, Text, t); }
	public static void e(String TAG, String Text, Throwable t) { logException(TAG, Text, t); }
	public static void logError(String TAG, String Text, Throwable t) { logException(TAG, Text, t); }
	public static void exception(String TAG, String Text, Throwable t) { logException(TAG, Text, t); }
	public static void errorWithException(String TAG, String Text, Throwable t) { logException(TAG, Text, t); }

	/**
	 * A null context leaves all state as it was; a later call re-reads the settings, so flag
	 * changes take effect only through another init.
	 */
	public static void init(Context c) {
		if (c == null)
			return;
		context = c;
		tag = CallsAutoresponderApplication.getLogTagPrefix(context) + CallsAutoresponderApplication.getLogTagSuffix(context);
		settings = SettingsHandler.getInstance(c);

		sendToServer = settings.getBoolean("send_server_log", UiConst.serverLogDefault);
		// Database logging defaults to UiConst.debugEnabled when the key is unset.
		saveToDb = settings.getBoolean("db_server_log", UiConst.debugEnabled);
		// Sent after the flags are set, so the message reaches whichever sinks this call just
		// turned on.
		logWarning("Log", "Init values : APP_TAG=" + tag);
	}

	/**
	 * Reports true when there is no application context; a missing Wi-Fi NetworkInfo counts as not
	 * connected.
	 */
	private static boolean isWifiConnected() {
		Context context = CallsAutoresponderApplication.getAppContext();
		if (context == null)
			return true;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		return mWifi != null && mWifi.isConnected();
	}

	private static void sendLogToServer(String tag, String logText) {

		// Falls back to the application context when init never got one, and drops the message if
		// none exists.
		if(context == null)
			context = CallsAutoresponderApplication.getAppContext();
		if(context == null)
			return;

		// Read on every send; with wifi-only on and no Wi-Fi, the message is dropped rather than
		// held for later.
		boolean wifiOnly = settings.getBoolean("send_log_by_wifi", UiConst.enabledByDefault);
		String userName = settings.getString("debug_user_name", "Unknown");
		if (wifiOnly) {
			if (isWifiConnected()) {
				ServerRequestService.enqueueLog(context, userName, tag + ": " + logText);
			}
		} else {
			ServerRequestService.enqueueLog(context, userName, tag + ": " + logText);
		}
	}

	private static void writeLogToDb(String tag, String logText){
		// Tag and text are joined with a space here, not the ": " used on the server path.
		WriteLogService.enqueueLog(context, tag + " " + logText);
	}
}
