/*
 * Holds the process-wide application instance and its context in static fields, which stay null
 * until onCreate sets them, so the static getters that take a context fall back to that context's
 * application context until then. onCreate then loads feature flags and the logger, upgrades
 * default settings, reads the saved language and opens the database, in that order. The static
 * helpers fall into three groups: context and preference access, phone number checks and
 * formatting, and navigation. In navigation, status types 1 to 4 select the edit and schedule
 * screens and any other type yields null.
 */
package com.zalneren.callsautoresponder;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.EditKeywordRespStatus;
import com.zalneren.callsautoresponder.screen.EditResponderStatus;
import com.zalneren.callsautoresponder.screen.EditSenderStatus;
import com.zalneren.callsautoresponder.screen.EditSubscriptionMsgStatus;
import com.zalneren.callsautoresponder.screen.MainActivity;
import com.zalneren.callsautoresponder.screen.ReportsList;
import com.zalneren.callsautoresponder.screen.SetKeywordResponderStatus;
import com.zalneren.callsautoresponder.screen.SetProfile;
import com.zalneren.callsautoresponder.screen.SetResponderStatus;
import com.zalneren.callsautoresponder.screen.SetSenderStatus;
import com.zalneren.callsautoresponder.screen.SetSubscriptionMessage;
import com.zalneren.callsautoresponder.screen.Settings;
import com.zalneren.callsautoresponder.screen.ShortStatus;

import java.util.Locale;

import app.logging.Logger;

/**
 * The application: holds the app context, opens settings, logger and database at start, and tells
 * the screens, services and notifications which activity class stands for each screen.
 * Status types: 1 responder, 2 sender, 3 keyword responder, 4 subscription.
 */
public class CallsAutoresponderApplication extends Application {

    /** 11: ringer is silenced through the notification policy; 12: through WRITE_SETTINGS. */
    public static final int MODE_NOTIFICATION = 11;
    public static final int MODE_WRITE_SETTINGS = 12;

    /**
     * Static so that code without a Context can reach the application; it is null until onCreate
     * runs.
     */
    private static CallsAutoresponderApplication instance;
    private static Context appContext;
    /**
     * Cached copy of the "language_key" preference, kept in step by setLanguage so that
     * getApplicationLanguage needs no preference read.
     */
    private static String language;

    /**
     * Live activities: each create adds one and each destroy subtracts one through
     * ActivityCounter, so 0 means no activity of the app exists.
     */
    private int activityCount;
    /**
     * Guards prepare so that repeated calls neither reload the flags nor start the logger again.
     */
    private boolean prepared;

    @Override
    public void onCreate() {
        super.onCreate();
        // The statics are assigned before any other step, so code run by the later steps that
        // calls the static getters already sees this instance and context rather than null.
        instance = this;
        appContext = getApplicationContext();
        registerActivityLifecycleCallbacks(new ActivityCounter());
        // Flags and logger are brought up before the settings upgrade and the database open that
        // follow.
        prepare();
        SettingsHandler.getInstance(this).upgradeDefaultSettings();
        // Read after upgradeDefaultSettings, so the cached language reflects the settings as
        // upgraded and replaces any value setLanguage kept in memory earlier.
        language = getPreferences(this).getString("language_key", null);
        // Requesting a writable database here opens it at start, before any screen or service
        // needs it.
        AppDatabase.getInstance(this).getWritableDatabase();
    }

    /** Loads the feature flags and starts the logger with them; runs once. */
    public void prepare() {
        // Once the flag is set, later calls return at once, so a caller may invoke prepare without
        // checking first.
        if (prepared) {
            return;
        }
        prepared = true;
        UiConst.loadProperties(this);
        Logger.init(this);
    }

    public int getActivityCount() {
        return activityCount;
    }

    /**
     * Registered once in onCreate; only the create and destroy callbacks change the count, and the
     * rest do nothing.
     */
    private class ActivityCounter implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activityCount++;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activityCount--;
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }

    // ---- context and instance

    public static CallsAutoresponderApplication getInstance() {
        return instance;
    }

    public static CallsAutoresponderApplication getInstance(Context context) {
        // Before onCreate sets instance, this casts the given context's application context
        // instead, which throws ClassCastException if that object is not this class.
        return instance != null ? instance : (CallsAutoresponderApplication) context.getApplicationContext();
    }

    /** Null until the application is created. */
    public static Context getAppContext() {
        return appContext;
    }

    public static Context getAppContext(Context context) {
        // Before onCreate, the given context's application context is returned instead of the
        // static one.
        return appContext != null ? appContext : context.getApplicationContext();
    }

    public static Context getContext() {
        return getAppContext();
    }

    /** The context whose files hold the database. */
    public static Context getStorageContext(Context context) {
        return getAppContext(context);
    }

    public static Context from(Context context) {
        return getStorageContext(context);
    }

    public static String getDatabaseFilePath(Context context) {
        // Resolves the database file through the storage context, so the path is the same whatever
        // context the caller passes.
        return getStorageContext(context).getDatabasePath("autoresponses.db").getPath();
    }

    public static void restoreProfiles(Context context) {
        StatusHandlerUtils.sendRefreshAllIntent(true, context);
    }

    // ---- preferences, language, version

    /** The preferences that the settings screen writes. */
    public static SharedPreferences getAppPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext(context));
    }

    public static SharedPreferences getPreferences(Context context) {
        return getAppPreferences(context);
    }

    public static SettingsHandler getSettingsHandler(Context context) {
        return context == null ? null : SettingsHandler.getInstance(context);
    }

    public static void setLanguage(String lang) {
        language = lang;
        if (appContext != null) {
            // Persisted only once appContext exists; before onCreate the language lives in memory
            // alone and is replaced when onCreate reads the saved value.
            getAppPreferences(appContext).edit().putString("language_key", lang).apply();
        }
    }

    /** Null while the user has chosen no language, so the device language stays. */
    public static String getApplicationLanguage() {
        return language;
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name yields an empty string, which makes getLogTagSuffix return
            // just "-".
            return "";
        }
    }

    public static int getAppType() {
        // Fixed value: both getAppType and getPermissionsMode report the notification-policy mode.
        return MODE_NOTIFICATION;
    }

    public static int getPermissionsMode() {
        return MODE_NOTIFICATION;
    }

    /** The status type that the dashboard tiles open. */
    public static int getResponderType(Context context) {
        // The flags are checked in order, so a build that is both responder and sender opens type
        // 1; when no flag is set the result is also 1.
        if (UiConst.isResponder(context)) {
            return 1;
        } else if (UiConst.isSender(context)) {
            return 2;
        } else if (UiConst.hasKeywords(context)) {
            return 3;
        }
        return 1;
    }

    // ---- names

    public static String getLogTagPrefix(Context context) {
        return "CallsAR";
    }

    public static String getLogTagSuffix(Context context) {
        // With version name "2.3" the suffix is "-2.3"; a null context gives "", so tags carry no
        // version.
        return context == null ? "" : "-" + getVersionName(context);
    }

    public static String getAppName() {
        return CallsAutoresponderApplication.class.getSimpleName();
    }

    public static String getAppDirName(String appName) {
        return appName + "/";
    }

    public static String getAppFolderName(Context context) {
        // The context is ignored: the folder is the simple class name plus "/", that is
        // "CallsAutoresponderApplication/".
        return getAppDirName(getAppName());
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getCurrentPackageName(Context context) {
        return getAppPackageName(context);
    }

    public static String getShareUrl(Context context) {
        return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
    }

    public static String getDeviceInfo(Context context) {
        return "manufacturer=" + Build.MANUFACTURER + " model=" + Build.MODEL + " sdk=" + Build.VERSION.SDK_INT
                + " appVersion=" + getVersionName(context) + " language=" + Locale.getDefault().getLanguage();
    }

    // ---- phone numbers

    public static boolean isPhoneNumber(String text) {
        // Spaces and parentheses are removed before the check, so "(555) 123 4567" is tested as
        // "5551234567"; null or empty text is never a number.
        return !TextUtils.isEmpty(text) && PhoneNumberUtils.isGlobalPhoneNumber(text.replaceAll("[\\s()]", ""));
    }

    /** Formats the number for the device's country; a number that does not parse is returned as given. */
    public static String formatPhoneNumber(String number, PhoneNumberUtil.PhoneNumberFormat format) {
        if (TextUtils.isEmpty(number)) {
            return number;
        }
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try {
            // The number is parsed against the region from getCountryCode, so a national number
            // without "+" takes that country's code; any parse failure falls through to returning
            // the input unchanged.
            return util.format(util.parse(number, getCountryCode()), format);
        } catch (NumberParseException e) {
            return number;
        }
    }

    /**
     * Takes the SIM country first, then the network country, then the default locale's country; if
     * all three are empty the result is "".
     */
    private static String getCountryCode() {
        String country = null;
        if (appContext != null) {
            TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                country = tm.getSimCountryIso();
                if (TextUtils.isEmpty(country)) {
                    country = tm.getNetworkCountryIso();
                }
            }
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing independent of the device language.
        return country.toUpperCase(Locale.US);
    }

    public static AudioManager getAudioHelper(Context context) {
        return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    // ---- navigation

    public static void goHome(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        // A new task is required because the context may not be an activity.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }

    public static void goToMainScreen(Context context) {
        Intent main = new Intent(context, getMainActivityClass(context));
        // CLEAR_TOP closes the activities above an existing main screen instead of stacking a
        // second one.
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(main);
    }

    public static void openApplication(Context context, boolean newTask) {
        Intent app = new Intent(context, getLauncherActivityClass(context));
        if (newTask) {
            // Without newTask the intent carries no flags, so the caller is expected to pass an
            // activity context.
            app.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        context.startActivity(app);
    }

    /** The first-start tutorial ends on the main screen. */
    public static void onTutorialFinished(Context context) {
        // Starts from the application context, which works because goToMainScreen always sets
        // FLAG_ACTIVITY_NEW_TASK.
        goToMainScreen(getAppContext(context));
    }

    /** Shows or hides the launcher entry. */
    public static void setAppEnabled(Context context, boolean enabled) {
        // The launcher class is the main screen, so disabling the component hides the launcher
        // entry together with that activity; DONT_KILL_APP keeps the running process alive.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, getLauncherActivityClass(context)),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }

    /** Turns server and database logging off and restarts the logger with it. */
    public static void stopDebugMode(Context context, SettingsHandler settings) {
        settings.saveBoolean("send_server_log", false, false);
        settings.saveBoolean("db_server_log", false, true);
        // Logger.init runs after both saves, so the restarted logger reads the new values.
        Logger.init(context);
    }

    public static void setDebugSettings(Context context, SettingsHandler settings) {
        // Behaves exactly as stopDebugMode.
        stopDebugMode(context, settings);
    }

    // ---- screens

    public static Class<?> getMainActivityClass(Context context) {
        return MainActivity.class;
    }

    public static Class<?> getLauncherActivityClass(Context context) {
        return getMainActivityClass(context);
    }

    /** The profiles list, the home of the builds without a dashboard. */
    public static Class<?> getDefaultActivityClass(Context context) {
        return SetProfile.class;
    }

    public static Class<?> getActivateActivity(Context context) {
        return SetProfile.class;
    }

    /** Opened by the engine's low-level notifications. */
    public static Class<?> getServiceActivityClass(Context context) {
        return ShortStatus.class;
    }

    public static String getStatusesScreen(Context context) {
        return SetProfile.class.getName();
    }

    public static String getSentMessagesScreen(Context context) {
        return ReportsList.class.getName();
    }

    public static String getReportsClassName(Context context) {
        return getSentMessagesScreen(context);
    }

    public static String getSettingsScreen(Context context) {
        return Settings.class.getName();
    }

    /** The screen that edits the statuses of a type. */
    public static Class<?> getEditStatusActivityClass(int statusType) {
        // Types 1 to 4 follow the class comment; any other value returns null, which callers
        // building an Intent have to handle.
        switch (statusType) {
            case 1:
                return EditResponderStatus.class;
            case 2:
                return EditSenderStatus.class;
            case 3:
                return EditKeywordRespStatus.class;
            case 4:
                return EditSubscriptionMsgStatus.class;
            default:
                return null;
        }
    }

    public static Class<?> getAddStatusClass(int statusType) {
        // Adding and editing a status use the same screen class.
        return getEditStatusActivityClass(statusType);
    }

    public static Class<?> getCreateActivity(int statusType) {
        return getEditStatusActivityClass(statusType);
    }

    /** The screen that schedules a profile of a type. */
    public static Class<?> getSetTimeActivity(Context context, int statusType) {
        // Uses the same numbering as getEditStatusActivityClass, and unknown types give null here
        // too.
        switch (statusType) {
            case 1:
                return SetResponderStatus.class;
            case 2:
                return SetSenderStatus.class;
            case 3:
                return SetKeywordResponderStatus.class;
            case 4:
                return SetSubscriptionMessage.class;
            default:
                return null;
        }
    }

    public static Class<?> getResponderClass(Context context) {
        return getSetTimeActivity(context, 1);
    }

    public static Class<?> getSenderClass(Context context) {
        return getSetTimeActivity(context, 2);
    }

    public static Class<?> getKeywordResponderClass(Context context) {
        return getSetTimeActivity(context, 3);
    }

    public static Class<?> getSubscriptionClass(Context context) {
        return getSetTimeActivity(context, 4);
    }

    /**
     * The Sms, Mms, Media and Other variants map to types 1, 2, 3 and 4 in that order.
     */
    public static Class<?> getSmsSetTimeClass(Context context) {
        return getSetTimeActivity(context, 1);
    }

    public static Class<?> getMmsSetTimeClass(Context context) {
        return getSetTimeActivity(context, 2);
    }

    public static Class<?> getMediaSetTimeClass(Context context) {
        return getSetTimeActivity(context, 3);
    }

    public static Class<?> getOtherSetTimeClass(Context context) {
        return getSetTimeActivity(context, 4);
    }
}
