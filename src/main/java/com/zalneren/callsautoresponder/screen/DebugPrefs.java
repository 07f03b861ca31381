package com.zalneren.callsautoresponder.screen;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;

/**
 * The debug-mode switches that About turns on. They live in the app's SettingsHandler, where
 * Logger.init reads send_server_log and db_server_log.
 */
public class DebugPrefs {

    private static SettingsHandler settings() {
        // The application context, so these can be called where no activity is at hand.
        return SettingsHandler.getInstance(CallsAutoresponderApplication.getAppContext());
    }

    /**
     * The apply flag is passed on unchanged to SettingsHandler.
     */
    public static void saveBoolean(String key, boolean value, boolean apply) {
        settings().saveBoolean(key, value, apply);
    }

    public static void saveString(String key, String value, boolean apply) {
        settings().saveString(key, value, apply);
    }

    public static void saveLong(String key, long value, boolean apply) {
        settings().saveLong(key, value, apply);
    }
}
