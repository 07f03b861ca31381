/*
 * Holds static feature flags and configuration for the app. loadProperties reads the asset file
 * once into a shared Properties object. Most isX, hasX and canX getters return a boolean saved
 * under a setting key, with the matching property as the default when nothing is saved.
 * updateFeatures writes those setting keys when billing state changes, and it first runs
 * disableFeature for any feature being lost. getProperty, getProviderName, getLanguages and
 * getPublicKey need a completed load; getBooleanProperty returns true while the properties are
 * absent.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.db.AppDatabase;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class UiConst {
    static String PROPERTIES_FILE = "app.properties";
    /**
     * Never assigned here, so it stays false unless set from outside this class.
     */
    static public boolean serverLogDefault;

    static Properties properties;
    public static boolean enabledByDefault = true;
    public static boolean debugEnabled;
    public static final CharSequence NEWLINE = "\n";
    public static final char NEWLINE_CHAR = '\n';
    public static final CharSequence REPLACEMENT_CHAR = "\uFFFD";
    public static int versionMode = 1;
    public static int defaultMode = 0;
    /**
     * Defaults to serverLogDefault, not to a property, when no setting is saved.
     */
    public static boolean isSendServerLog(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("send_server_log", serverLogDefault);
    }

    public static void setAdsRemoved(Context context, boolean value) {
        Logger.e("UiConst", "setIsAdsRemoved value=" + value);
        SettingsHandler.getInstance(context).saveBoolean("remove_ads", value, true);
    }

    /**
     * Like most getters below, it reads a saved setting keyed by a lowercase name and falls back
     * to the property of the related uppercase name; the two names do not always match, for
     * example "is_sms_key" pairs with IS_SMS_RESPONDER.
     */
    public static boolean isSkype(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_skype", getBooleanProperty("IS_SKYPE"));
    }

    public static boolean isSmsResponder(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_sms_key", getBooleanProperty("IS_SMS_RESPONDER"));
    }

    public static boolean isSupportAffiliate(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("support_affilate", getBooleanProperty("SUPPORT_AFFILATE"));
    }

    public static boolean isTelegram(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_telegram", getBooleanProperty("IS_TELEGRAM"));
    }

    public static boolean isViber(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_viber", getBooleanProperty("IS_VIBER"));
    }

    public static boolean isWhatsappResponderSetting(Context context) {
        // Reads only the saved setting, with false as the default; the property has no effect
        // here.
        return SettingsHandler.getInstance(context).getBoolean("is_whatsapp_responder", false);
    }

    public static boolean isWhatsappResponderOn(Context context) {
        SettingsHandler settingsHandler = SettingsHandler.getInstance(context);
        boolean isWhatsappResponder = getBooleanProperty("IS_WHATSAPP_RESPONDER");
        // A true property forces the result to true whatever is saved. The saved setting matters
        // only when the property is false or missing. Example: property true and saved false gives
        // true.
        return isWhatsappResponder ? true : settingsHandler.getBoolean("is_whatsapp_responder", isWhatsappResponder);
    }

    public static boolean isWhatsappUnlocked(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("unlock.whatsapp", false);
    }

    public static boolean isWhatsappBusinessResponder(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_whatsapp_business_responder", getBooleanProperty("IS_WHATSAPP_BUSINESS_RESPONDER"));
    }

    public static boolean isWhatsappResponderOnly(Context context) {
        // True only when the WhatsApp property is set and both the responder and keywords flags
        // are off.
        return getBooleanProperty("IS_WHATSAPP_RESPONDER") && !isResponder(context) && !hasKeywords(context);
    }

    /**
     * Maps a billing feature id to the string resource for its success message (feature true) or
     * failure message (feature false). An empty or null id, or any id not listed, gives 0.
     */
    public static int isBllingProperty(String iaBillingFeature, boolean feature) {
        if (TextUtils.isEmpty(iaBillingFeature))
            return 0;
        if (iaBillingFeature.equals("mms"))
            return feature ? R.string.billing_mms_sucess : R.string.billing_mms_failed;
        else if (iaBillingFeature.equals("alarm"))
            return feature ? R.string.billing_alarm_sucess : R.string.billing_alrm_failed;
        else if (iaBillingFeature.equals("default.status"))
            return feature ? R.string.billing_default_sucess : R.string.billing_defult_failed;
        else if (iaBillingFeature.equals("tts"))
            return feature ? R.string.billing_readsms_sucess : R.string.billing_readsms_failed;
        else if (iaBillingFeature.equals("add.group"))
            return feature ? R.string.billing_addgroup_sucess : R.string.billing_addgroup_failed;
        else if (iaBillingFeature.equals("remove.ads"))
            return feature ? R.string.billing_removeads_sucess : R.string.billing_removeads_failed;
        else if (iaBillingFeature.equals("has.sender"))
            return feature ? R.string.billing_addsender_sucess : R.string.billing_addender_failed;
        else if (iaBillingFeature.equals("has.responder"))
            return feature ? R.string.billing_addresponder_sucess : R.string.billing_addresponder_failed;
        else if (iaBillingFeature.equals("has.whatsapp"))
            return feature ? R.string.billing_addwhatsappresponder_sucess : R.string.billing_addwhatsappresponder_failed;
        else if (iaBillingFeature.equals("has.whatsapp.business"))
            return feature ? R.string.billing_addwhatsappbusinessresponder_sucess : R.string.billing_addwhatsappbusinessresponder_failed;
        else if (iaBillingFeature.startsWith("keywordmarketingautoresponder"))
            return feature ? R.string.billing_keyword_subscription_sucess : R.string.billing_keyword_subscription_failed;
        else if (iaBillingFeature.equals("has.facebook"))
            return feature ? R.string.billing_addfacebookresponder_sucess : R.string.billing_addfacebookresponder_failed;
        else if (iaBillingFeature.equals("has.google.voice"))
            return feature ? R.string.billing_addgooglevoiceresponder_sucess : R.string.billing_addgooglevoiceresponder_failed;
        else if (iaBillingFeature.equals("has.hangouts"))
            return feature ? R.string.billing_addhangoutsresponder_sucess : R.string.billing_addhangoutsresponder_failed;
        else if (iaBillingFeature.equals("has.instagram"))
            return feature ? R.string.billing_addinstagramresponder_sucess : R.string.billing_addinstagramresponder_failed;
        else if (iaBillingFeature.equals("has.telegram"))
            return feature ? R.string.billing_addtelegramresponder_sucess : R.string.billing_addtelegramresponder_failed;
        else if (iaBillingFeature.equals("has.linkedin"))
            return feature ? R.string.billing_addlinkedinresponder_sucess : R.string.billing_addlinkedinresponder_failed;
        else if (iaBillingFeature.equals("has.viber"))
            return feature ? R.string.billing_addviberresponder_sucess : R.string.billing_addviberresponder_failed;
        else if (iaBillingFeature.equals("has.skype"))
            return feature ? R.string.billing_addskyperesponder_sucess : R.string.billing_addskyperesponder_failed;
        return 0;

    }

    public static String getProviderName() {
        return getProperty("PROVIDER_NAME");
    }

    public static boolean isReadSms(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("read_sms", getBooleanProperty("READ_SMS"));
    }

    public static boolean isSaveSmsInNative(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("save_sms_in_native", getBooleanProperty("SAVE_SMS_IN_NATIVE"));
    }

    public static boolean isShowLinks(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("show_links", getBooleanProperty("SHOW_LINKS"));
    }

    private static String getProperty(String pName) {
        // Throws NullPointerException if loadProperties has not succeeded, because properties is
        // then null.
        return properties.getProperty(pName);
    }

    public static boolean hasImportExport(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_import_export", getBooleanProperty("HAS_IMPORT_EXPORT"));
    }

    static public void initFeatures(Context context) {
        loadProperties(context);
    }

    static public void loadProperties(Context context) {
        // Loads at most once per process; after a success, later calls return at once.
        if (properties == null) {
            try {
                InputStream rawProperties = context.getAssets().open(PROPERTIES_FILE);
                if (rawProperties != null) {
                    properties = new Properties();
                    // Properties.load reads key=value lines in the ISO-8859-1 encoding.
                    properties.load(rawProperties);
                    Enumeration<?> keys = properties.propertyNames();
                    while (keys.hasMoreElements()) {
                        String key = (String) keys.nextElement();
                        String value = properties.getProperty(key);
                    }
                }
                Logger.e("UiConst", "load " + PROPERTIES_FILE + " done.");
            } catch (Exception e) {
                // Reset so that a failed or partial load is not kept, and the next call tries to
                // load again.
                properties = null;
                Logger.e("UiConst", "load " + PROPERTIES_FILE + " error: " + e.getMessage());
            }
        }
    }

    public static boolean isShowHelpScreenOnStart(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("show_help_scren_on_start", getBooleanProperty("SHOW_HELP_SCREEN_ON_START"));
    }

    /**
     * Each billing id can map to several app feature keys read from the features table; each key
     * is saved with the new value.
     */
    public static void updateFeatures(Context context, String iaBillingFeature, boolean haveFeature) {
        Logger.e("UiConst", "updateUiConst iaBillingFeature=" + iaBillingFeature + " value=" + haveFeature);
        // An empty id returns before any database read.
        if (TextUtils.isEmpty(iaBillingFeature)) {
            return;
        }
        List<String> features = AppDatabase.getInstance(context).getFeaturesTable().getAppFeatures(iaBillingFeature);
        for (String feature : features) {
            if (!haveFeature) {
                // Runs before the new value is saved, so checks such as hasDefaultStatus still see
                // the old enabled value while the feature is being turned off.
                disableFeature(context, feature);
            }
            SettingsHandler.getInstance(context).saveBoolean(feature, haveFeature, true);
            Logger.e("UiConst", "turn app feature " + feature + " to " + haveFeature);
        }
    }

    public static void resetDefaultStatusIfEnabled(Context context) {
        // Acts only when the default-status flag is on, a profile is currently set (-1 means
        // none), and that profile is marked as default.
        boolean hasDefaultStatus = hasDefaultStatus(context);
        Logger.e("UiConst", "defaultStatusWasEnabled=" + hasDefaultStatus);

        if (hasDefaultStatus) {
            int currentWorkingProfileId = StatusHandlerUtils.getCurrentProfileId(context);
            Logger.e("UiConst", "currentWorkingProfileId=" + currentWorkingProfileId);
            if (currentWorkingProfileId != -1) {
                Profile profile = AppDatabase.getInstance(context).getProfile(currentWorkingProfileId, false);
                if (profile != null && profile.isDefault()) {
                    Logger.e("UiConst", "Remove current working default profile.");
                    // Deactivates only that running default profile; no other profile is changed.
                    StatusHandlerUtils.sendDeactivateProfile(false, context, currentWorkingProfileId);
                }
            }
        }
    }

    /**
     * The three checks are independent; any other key does nothing here.
     */
    public static void disableFeature(Context context, String iaBillingFeature) {
        Logger.e("UiConst", "disableFeature iaBillingFeature=" + iaBillingFeature);
        if ("has_default_status".equals(iaBillingFeature)) {
            resetDefaultStatusIfEnabled(context);
        }
        if ("is_responder".equals(iaBillingFeature)) {
            disableResponder(context);
        }
        if ("is_sender".equals(iaBillingFeature)) {
            disableSender(context);
        }
    }

    public static void disableResponder(Context context) {
        int currentWorkingProfileId = StatusHandlerUtils.getCurrentProfileId(context);
        // Deactivates the running profile first, then disables every stored profile of type 1.
        if (currentWorkingProfileId != -1) {
            StatusHandlerUtils.sendDeactivateProfile(false, context, currentWorkingProfileId);
        }
        AppDatabase.getInstance(context).getProfilesTable().disableByType(1);
    }

    public static void disableSender(Context context) {
        // Unlike disableResponder, this sends no deactivation for the current profile and only
        // disables stored profiles of type 2.
        AppDatabase.getInstance(context).getProfilesTable().disableByType(2);
    }

    public static String[] getLanguages() {
        String langString = getProperty("LANGUAGES");
        // A missing or empty property gives an empty array instead of an array holding one empty
        // string.
        if (TextUtils.isEmpty(langString)) {
            return new String[0];
        } else {
            // Splits on bare commas without trimming, so "en,fr" gives "en" and "fr", but "en, fr"
            // gives "en" and " fr".
            return langString.split(",");
        }
    }

    public static String getPublicKey() {
        // Returns the raw property string; nothing is decoded here.
        return getProperty("BASE64_ENCODED_PUBLIC_KEY");
    }
    private static boolean getBooleanProperty(String pName) {
        try {
            // parseBoolean is true only for "true", ignoring case; a missing key yields null and
            // so false.
            return Boolean.parseBoolean(properties.getProperty(pName));
        } catch (Exception e) {
            // Reached when properties is null because no load has succeeded, which makes every
            // property-backed default true.
            return true;
        }
    }

    public static boolean canAddDeleteStatuses(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("can_add_delete_statuses", getBooleanProperty("CAN_ADD_DELETE_STATUSES"));
    }

    public static boolean canAddGroup(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("can_add_group", getBooleanProperty("CAN_ADD_GROUP"));
    }

    public static boolean canSetAlarm(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("can_set_alarm", getBooleanProperty("CAN_SET_ALARM"));
    }

    public static boolean hasCsvProfileImport(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_csv_profile_import", getBooleanProperty("HAS_CSV_PROFILES_IMPORT"));
    }

    public static boolean hasDefaultStatus(Context context) {
        // Also the check that decides whether resetDefaultStatusIfEnabled does anything.
        return SettingsHandler.getInstance(context).getBoolean("has_default_status", getBooleanProperty("HAS_DEFAULT_STATUS"));
    }

    public static boolean hasFacebookLogin(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_facebook_login", getBooleanProperty("HAS_FACEBOOK_LOGIN"));
    }

    public static boolean hasGroupManagement(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_group_management", getBooleanProperty("HAS_GROUP_MANAGEMENT"));
    }

    public static boolean hasKeywords(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_keywords", getBooleanProperty("HAS_KEYWORDS"));
    }

    public static boolean hasMms(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_mms", getBooleanProperty("HAS_MMS"));
    }

    public static boolean hasSubscription(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("has_subscription", getBooleanProperty("HAS_SUBSCRIPTION"));
    }

    public static boolean hasTags(Context context) {
        // Gates the placeholder filling in ContactPlaceholders together with the contacts
        // permission.
        return SettingsHandler.getInstance(context).getBoolean("has_tags", getBooleanProperty("HAS_TAGS"));
    }

    public static boolean isFacebookResponder(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_facebook_responder", getBooleanProperty("IS_FACEBOOK_RESPONDER"));
    }

    public static boolean isGoogleVoice(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_google_voice", getBooleanProperty("IS_GOOGLE_VOICE"));
    }

    public static boolean isHangouts(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_hangouts", getBooleanProperty("IS_HANGOUTS"));
    }

    public static boolean isInstagram(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_instagram", getBooleanProperty("IS_INSTAGRAM"));
    }

    public static boolean isLinkedin(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_linkedin", getBooleanProperty("IS_LINKEDIN"));
    }

    public static boolean isResponder(Context context) {
        // Also checked by isWhatsappResponderOnly, where a true value makes that result false.
        return SettingsHandler.getInstance(context).getBoolean("is_responder", getBooleanProperty("IS_RESPONDER"));
    }

    public static boolean isSender(Context context) {
        return SettingsHandler.getInstance(context).getBoolean("is_sender", getBooleanProperty("IS_SENDER"));
    }
}
