/*
 * Immutable, serializable snapshot of the autoresponder settings. One constructor reads the values
 * from the app's SharedPreferences with built-in defaults; the other copies them from a
 * SettingsHandler.Data. saveToPreferences writes most fields back under the key names the first
 * constructor reads. Every field is final, so changing a setting means building a new instance.
 */
package com.zalneren.callsautoresponder.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import app.logging.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SharedPreferenceData implements Serializable {
    /**
     * Fixed so that instances serialized earlier still deserialize after compatible class changes;
     * changing it makes old streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = -8560599241216375571L;

    public final boolean respondOnce;

    public final boolean respondToWhatsappGroup;

    public final boolean respondToWhatsappBusinessGroup;

    public final boolean respondToFacebookGroup;

    public final boolean respondToFacebookTitle;

    public final boolean notRespondToEmailBySms;

    public final boolean respondToPersonalizedList;

    public final int respondAfterMinutes;

    public final boolean respondToContactsOnly;

    public final boolean respondToNonContactsOnly;

    public final boolean ignoreShortNumbers;

    public final boolean ignoreLongNumbers;

    /**
     * Digit-count thresholds that go with ignoreShortNumbers and ignoreLongNumbers; the preference
     * defaults are 7 and 13.
     */
    public final int shortNumberLength;

    public final int longNumberLength;

    public final boolean readOutIncomingMessage;

    public final boolean ttsOnlyNoRespond;

    /**
     * Stored as an int preference and widened to float on read. saveToPreferences casts back with
     * (int), so any fractional part is dropped on save: 1.5 is written as 1.
     */
    public final float speechRate;

    public final boolean turnOffVibration;

    public final boolean turnOffRinger;

    public final boolean respondHasDelay;
    public final int respondDelaySeconds;

    /**
     * Falls back to hard-coded defaults when getAppPreferences returns null. These match the
     * preference defaults except respondDelaySeconds, which is 0 here instead of 15.
     */
    public SharedPreferenceData(Context context) {
        SharedPreferences pref = CallsAutoresponderApplication.getAppPreferences(context);
        if (pref != null) {
            respondOnce = pref.getBoolean("respond_once_key", false);
            respondToWhatsappGroup = pref.getBoolean("respond_to_whatsapp_group_key", false);

            respondToWhatsappBusinessGroup = pref.getBoolean("respond_to_whatsappbusiness_group_key", false);
            respondToFacebookGroup = pref.getBoolean("respond_to_facebook_group_key", false);
            respondToFacebookTitle = pref.getBoolean("respond_to_facebook_title_key", false);
            notRespondToEmailBySms = pref.getBoolean("not_respond_to_email_by_sms", false);
            respondToPersonalizedList = pref.getBoolean("respond_to_personilized_list_key", false);
            // These numeric keys hold strings, so the value is parsed. A non-numeric string throws
            // NumberFormatException, and a non-string value stored under the key makes getString
            // throw ClassCastException.
            respondAfterMinutes = Integer.parseInt(pref.getString("respond_after_key", "0"));
            respondToContactsOnly = pref.getBoolean("respond_to_contacts_only_key", false);
            respondToNonContactsOnly = pref.getBoolean("respond_to_noncontacts_only_key", false);
            ignoreShortNumbers = pref.getBoolean("ignore_short_numbers_key", true);
            ignoreLongNumbers = pref.getBoolean("ignore_long_numbers_key", true);
            String shortNumberLengthStr = pref.getString("short_number_length_key", "7");
            String longNumberLengthStr = pref.getString("long_number_length_key", "13");
            shortNumberLength = Integer.parseInt(shortNumberLengthStr);
            longNumberLength = Integer.parseInt(longNumberLengthStr);
            readOutIncomingMessage = pref.getBoolean("read_out_key", false);
            ttsOnlyNoRespond = pref.getBoolean("tts_only_no_reepond_key", false);
            // getInt's result is widened to the float field, with a default of 2.
            speechRate = pref.getInt("tts_spead_key", 2);
            turnOffVibration = pref.getBoolean("turn_off_vibration_key", false);
            turnOffRinger = pref.getBoolean("turn_off_ringer_key", false);
            respondHasDelay = pref.getBoolean("respond_has_delay_key", false);
            respondDelaySeconds = Integer.parseInt(pref.getString("respond_delay_sec_key", "15"));
        } else {
            respondOnce = false;
            respondToWhatsappGroup = false;

            respondToWhatsappBusinessGroup = false;
            respondToFacebookGroup = false;
            respondToFacebookTitle = false;
            notRespondToEmailBySms = false;
            respondToPersonalizedList = false;
            respondAfterMinutes = Integer.parseInt("0");
            respondToContactsOnly = false;
            respondToNonContactsOnly = false;
            ignoreShortNumbers = true;
            ignoreLongNumbers = true;
            shortNumberLength = Integer.parseInt("7");
            longNumberLength = Integer.parseInt("13");
            readOutIncomingMessage = false;
            ttsOnlyNoRespond = false;
            speechRate = 2f;
            turnOffVibration = false;
            turnOffRinger = false;
            respondHasDelay = false;
            respondDelaySeconds = 0;
        }
    }

    /**
     * The custom hooks only log and then use default field serialization, so the stream layout is
     * the same as without them.
     */
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        Logger.log("SharedPreferenceData", "readObject");
        stream.defaultReadObject();
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        Logger.log("SharedPreferenceData", "writeObject");
        stream.defaultWriteObject();
    }

    /**
     * Requires getAppPreferences to return non-null, since edit() is called on its result
     * directly. apply() updates the in-memory preferences at once and writes to disk
     * asynchronously.
     */
    public void saveToPreferences(Context context) {
        SharedPreferences.Editor editor = CallsAutoresponderApplication.getAppPreferences(context).edit();
        editor.putBoolean("respond_once_key", respondOnce);
        editor.putBoolean("respond_to_whatsapp_group_key", respondToWhatsappGroup);

        editor.putBoolean("respond_to_whatsappbusiness_group_key", respondToWhatsappBusinessGroup);
        editor.putBoolean("respond_to_facebook_group_key", respondToFacebookGroup);
        editor.putBoolean("respond_to_facebook_title_key", respondToFacebookTitle);
        editor.putBoolean("not_respond_to_email_by_sms", notRespondToEmailBySms);
        editor.putBoolean("respond_to_personilized_list_key", respondToPersonalizedList);
        editor.putString("respond_after_key", String.valueOf(respondAfterMinutes));
        editor.putBoolean("respond_to_contacts_only_key", respondToContactsOnly);
        editor.putBoolean("respond_to_noncontacts_only_key", respondToNonContactsOnly);
        editor.putBoolean("ignore_short_numbers_key", ignoreShortNumbers);
        editor.putBoolean("ignore_long_numbers_key", ignoreLongNumbers);
        editor.putString("short_number_length_key", String.valueOf(shortNumberLength));
        editor.putString("long_number_length_key", String.valueOf(longNumberLength));
        editor.putBoolean("read_out_key", readOutIncomingMessage);
        editor.putBoolean("tts_only_no_reepond_key", ttsOnlyNoRespond);
        editor.putInt("tts_spead_key", (int) speechRate);
        editor.putBoolean("turn_off_vibration_key", turnOffVibration);
        editor.putBoolean("turn_off_ringer_key", turnOffRinger);
        editor.apply();
    }

    @Override
    public String toString() {
        // The labels use names other than the fields, such as onlyOnce for respondOnce and
        // needSilent for turnOffRinger. The two delay fields are not included.
        return "onlyOnce=" + respondOnce +
                " respondToWhatsappGroup=" + respondToWhatsappGroup +
                " respondToWhatsappBusinessGroup=" + respondToWhatsappBusinessGroup +
                " respondToFacebookGroup=" + respondToFacebookGroup +
                " respondToFacebookTitle=" + respondToFacebookTitle +
                " dontRespondToEmailBySms=" + notRespondToEmailBySms +
                " onlyPersonilized=" + respondToPersonalizedList +
                " onceInMin=" + respondAfterMinutes +
                " onlyContacts=" + respondToContactsOnly +
                " onlyNonContacts=" + respondToNonContactsOnly +
                " ignoreShortNumbers=" + ignoreShortNumbers +
                " ignoreLongNumbers=" + ignoreLongNumbers +
                " shorterDigits=" + shortNumberLength +
                " longerDigits=" + longNumberLength +
                " readIncomingMessage=" + readOutIncomingMessage +
                " ttsOnlyNoRespond=" + ttsOnlyNoRespond +
                " speechRate=" + speechRate +
                " needVibrateOff=" + turnOffVibration +
                " needSilent=" + turnOffRinger;
    }

    /**
     * Copies values from the SettingsHandler.Data model, but derives the ignore flags: a threshold
     * of 0 turns the matching flag off. For example, shorterDigits 0 gives ignoreShortNumbers
     * false, while shorterDigits 5 gives true. respondToFacebookTitle, respondHasDelay and
     * respondDelaySeconds are fixed at false, false and 0.
     */
    public SharedPreferenceData(SettingsHandler.Data settings) {
        respondOnce = settings.onlyOnce;
        respondToWhatsappGroup = settings.respondToWhatsappGroup;
        respondToWhatsappBusinessGroup = settings.respondToWhatsappBusinessGroup;
        respondToFacebookGroup = settings.respondToFacebookGroup;
        respondToFacebookTitle = false;
        notRespondToEmailBySms = settings.respondToGoogleVoice;
        respondToPersonalizedList = settings.onlyPersonalized;
        respondAfterMinutes = settings.ttsVolume;
        respondToContactsOnly = settings.onlyContacts;
        respondToNonContactsOnly = settings.onlyNonContacts;
        shortNumberLength = settings.shorterDigits;
        longNumberLength = settings.longerDigits;
        ignoreShortNumbers = shortNumberLength != 0;
        ignoreLongNumbers = settings.longerDigits != 0;
        readOutIncomingMessage = settings.needTextToSpeech;
        ttsOnlyNoRespond = settings.ttsOnlyNoRespond;
        speechRate = settings.speechRate;
        turnOffVibration = settings.needVibrateOff;
        turnOffRinger = settings.needSilent;
        respondHasDelay = false;
        respondDelaySeconds = 0;
    }
}
