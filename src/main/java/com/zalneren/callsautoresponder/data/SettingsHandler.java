/*
 * Wraps the app's private shared preferences file CallAR in a process-wide singleton. It offers
 * typed getters and save methods that all write through one shared Editor. A save with apply true
 * commits at once; with apply false the change waits on that editor until a later save with apply
 * true, or applyChanges, commits everything waiting. upgradeDefaultSettings uses this batching to
 * write three defaults in one apply. The nested Data class is a serializable bundle of per-profile
 * response settings, built from hard-coded defaults or from a cursor row.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import app.logging.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class SettingsHandler {

  /**
   * Created on the first getInstance call and reused from then on; the context passed on later
   * calls is not used.
   */
  private static SettingsHandler instance = null;
  private SharedPreferences preferences = null;
  /**
   * Created once in the constructor and reused, so pending puts from every caller collect on it
   * until the next apply.
   */
  private SharedPreferences.Editor editor = null;

  private SettingsHandler(Context context) {
    Logger.debug("SettingsHandler", "SettingsHandler CTOR " + this);
    preferences = CallsAutoresponderApplication.getAppContext(context).getSharedPreferences("CallAR", Context.MODE_PRIVATE);
    editor = preferences.edit();
  }

  /**
   * Synchronized so that two threads calling at the same moment cannot each build an instance.
   */
  public static synchronized SettingsHandler getInstance(Context context) {
    if (instance == null) {
      instance = new SettingsHandler(context);
    }
    return instance;
  }

  /**
   * Commits asynchronously every put still pending on the shared editor, including those saved
   * with apply false.
   */
  public void applyChanges() {
    editor.apply();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    return preferences.getBoolean(key, defaultValue);
  }

  public int getInt(String key, int defaultValue) {
    return preferences.getInt(key, defaultValue);
  }

  public long getLong(String key, long defaultValue) {
    return preferences.getLong(key, defaultValue);
  }

  public String getString(String key, String defaultValue) {
    return preferences.getString(key, defaultValue);
  }

  public HashSet<String> getStringSet(String key, Set<String> defaultValue) {
    // When the key is absent, the default set is returned as given, so it must be a HashSet or
    // null for the cast to succeed.
    return (HashSet<String>) preferences.getStringSet(key, defaultValue);
  }

  /**
   * With apply false the value only waits on the shared editor; getInt keeps returning the old
   * value until applyChanges runs or another save passes apply true.
   */
  public void saveInt(String key, int value, boolean apply) {
    if (Logger.enabled) {
      Logger.debug("SettingsHandler", "saveInSettings int key=" + key + " val=" + value);
    }
    editor.putInt(key, value);
    if (apply) {
      editor.apply();
    }
  }

  public void saveLong(String key, long value, boolean apply) {
    if (Logger.enabled) {
      Logger.debug("SettingsHandler", "saveInSettings long key=" + key + " val=" + value);
    }
    editor.putLong(key, value);
    if (apply) {
      editor.apply();
    }
  }

  public void saveString(String key, String value, boolean apply) {
    if (Logger.enabled) {
      Logger.debug("SettingsHandler", "saveInSettings String key=" + key + " val=" + value);
    }
    editor.putString(key, value);
    if (apply) {
      editor.apply();
    }
  }

  /**
   * Unlike the other save methods, this one logs whether or not Logger.enabled is set.
   */
  public void saveStringSet(String key, Set<String> value, boolean apply) {
    Logger.debug("SettingsHandler", "saveInSettings Set<String> key=" + key + " val=" + value);
    editor.putStringSet(key, value);
    if (apply) {
      editor.apply();
    }
  }

  public void saveBoolean(String key, boolean value, boolean apply) {
    if (Logger.enabled) {
      Logger.debug("SettingsHandler", "saveInSettings boolean key=" + key + " val=" + value);
    }
    editor.putBoolean(key, value);
    if (apply) {
      editor.apply();
    }
  }

  /**
   * Each check reads the key with the target value as its default, so an absent key and a key
   * already holding that value both lead to writing it explicitly, while any other stored value is
   * left alone. For example, an absent shorter_digits reads as 7 and 7 is saved, but a stored 5
   * stays 5, and a stored false for only_contacts is kept.
   */
  public void upgradeDefaultSettings() {
    if (Logger.enabled) {
      Logger.debug("SettingsHandler", "upgradeDefaultSettings");
    }
    if (getBoolean("only_contacts",
                   true)) {
      saveBoolean("only_contacts", true, false);
    }

    if (getInt("shorter_digits",
               7) == 7) {
      saveInt("shorter_digits", 7, false);
    }
    if (getInt("longer_digits",
               10) == 10) {
      saveInt("longer_digits", 10, false);
    }
    // Commits the three waiting writes together; without this call they would stay pending on the
    // shared editor.
    applyChanges();
  }

  public static class Data implements Serializable {

    /**
     * A fixed value lets objects serialized earlier still deserialize after fields are added.
     */
    private static final long serialVersionUID = 8226139100442940751L;
    public int id;
    public int profileId;
    public boolean onlyContacts;
    public boolean onlyNonContacts;
    public boolean onlyOnce;
    public boolean onlyPersonalized;
    public boolean needSilent;
    public boolean needVibrateOff;
    public boolean needSilentKeyword;
    public int shorterDigits;
    public int longerDigits;
    public int ttsVolume;
    public boolean needTextToSpeech;
    public float speechRate;
    public int settingsType;
    public boolean respondToWhatsappGroup;
    public boolean respondToWhatsappBusinessGroup;
    public boolean respondToFacebookGroup;
    public boolean respondToGoogleVoice;
    public boolean ttsOnlyNoRespond;

    /**
     * Defaults for a new settings record: among the flags only needSilentKeyword is true, the
     * digit bounds are 5 and 13, the tts volume is 5, the speech rate is 1.0 and settingsType is
     * 1.
     */
    public Data() {
      onlyContacts = false;
      onlyNonContacts = false;
      onlyOnce = false;
      onlyPersonalized = false;
      UiConst.hasKeywords(CallsAutoresponderApplication.getInstance());
      needSilent = false;
      needVibrateOff = false;
      needSilentKeyword = true;
      shorterDigits = 5;
      longerDigits = 13;
      ttsVolume = 5;
      needTextToSpeech = false;
      speechRate = 1f;
      settingsType = 1;
      respondToWhatsappGroup = false;
      respondToWhatsappBusinessGroup = false;
      respondToFacebookGroup = false;
      respondToGoogleVoice = false;
      ttsOnlyNoRespond = false;
      if (Logger.enabled) {
        Logger.debug("SettingsHandler", "Data onlyOnce=" + onlyOnce);
      }
    }

    /**
     * Deserialization leaves fields that are absent from the stream at 0 or false, so a
     * settingsType of 0 is taken as such a stream. It is then set to 1, and the group and tts-only
     * flags are forced to false.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      Logger.debug("SettingsHandler", "readObject");
      in.defaultReadObject();
      Logger.debug("SettingsHandler", "readObject se=" + settingsType);
      if (settingsType == 0) {
        settingsType = 1;
        respondToWhatsappGroup = false;
        respondToWhatsappBusinessGroup = false;
        respondToFacebookGroup = false;
        ttsOnlyNoRespond = false;
        Logger.debug("SettingsHandler", "readObject default value settingsType=" + settingsType);
      }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      Logger.debug("SettingsHandler", "writeObject");
      out.defaultWriteObject();
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append("SettingsData : ").append("id=").append(id).append(" profileId=").append(profileId).append(" onlyContacts=").append(onlyContacts).append(" onlyNonContacts=").append(onlyNonContacts).append(" onlyOnce=").append(onlyOnce).append(" onlyPersonilized=").append(onlyPersonalized).append(" needSilent=").append(needSilent).append(" needVibrateOff=").append(needVibrateOff).append(" shorterDigits=").append(shorterDigits).append(" longerDigits=").append(longerDigits).append(" needTextToSpeech=").append(
          needTextToSpeech).append(" speechRate=").append(speechRate).

              append(" needSilentKeyword=").append(needSilentKeyword).append(" settingsType=").append(settingsType).append(" respondToWhatsappGroup=").append(respondToWhatsappGroup).append(" respondToWhatsappBusinessGroup=").append(respondToWhatsappBusinessGroup).append(" respondToFacebookGroup=").append(respondToFacebookGroup).append(" ttsOnlyNoRespond=").append(ttsOnlyNoRespond);

      return sb.toString();
    }

    /**
     * Maps a row by fixed column positions that are read out of order, for example onlyOnce from
     * column 2 and ttsOnlyNoRespond from 23. Booleans are true only for the value 1. Columns 5, 6,
     * 13, 14, 16, 19 and 20 are not read, and respondToGoogleVoice stays false.
     */
    public Data(Cursor cursor) {
      id = cursor.getInt(0);
      profileId = cursor.getInt(1);
      onlyContacts = cursor.getInt(3) == 1;
      onlyNonContacts = cursor.getInt(4) == 1;
      onlyOnce = cursor.getInt(2) == 1;
      onlyPersonalized = cursor.getInt(12) == 1;
      needSilent = cursor.getInt(7) == 1;
      needVibrateOff = cursor.getInt(8) == 1;
      shorterDigits = cursor.getInt(9);
      longerDigits = cursor.getInt(10);
      needTextToSpeech = cursor.getInt(11) == 1;
      needSilentKeyword = cursor.getInt(15) == 1;
      ttsVolume = cursor.getInt(17);
      speechRate = cursor.getFloat(18);
      settingsType = cursor.getInt(21);
      respondToWhatsappGroup = cursor.getInt(22) == 1;
      respondToWhatsappBusinessGroup = cursor.getInt(24) == 1;
      respondToFacebookGroup = cursor.getInt(25) == 1;
      ttsOnlyNoRespond = cursor.getInt(23) == 1;
      if (Logger.enabled) {
        Logger.debug("SettingsHandler", "SettingsHandler.Data CTOR " + toString());
      }
    }
  }
}
