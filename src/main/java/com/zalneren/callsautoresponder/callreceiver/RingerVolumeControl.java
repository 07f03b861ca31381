/*
 * A lazily created singleton that saves, silences and restores stream volumes and plays default
 * sounds through one shared MediaPlayer. Ring and notification volumes are saved in
 * SettingsHandler under per-stream keys, where -1 means nothing is saved. When a sound plays on
 * the music stream, the current music volume and a silent ringer mode are stashed under temporary
 * keys, and the music volume is scaled from the saved stream level.
 * returnFromTmpVolumeAndRingerMode puts these back when playback completes or fails, or when it is
 * stopped with returnRingerMode. All fields are static, so the Context from the first getInstance
 * call is kept.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.data.SettingsHandler;

public class RingerVolumeControl {

    private static final String TAG = "RingerVolumeControl";

    private static RingerVolumeControl instance = null;
    /**
     * This is the one shared player. Each playNotification call that finds a default sound
     * releases the previous player. Completion, error and stopNotification release it and set the
     * field to null.
     */
    private static MediaPlayer mediaPlayer;
    /**
     * Fetched in the constructor. getVolume repeats the lookup if it is still null.
     */
    private static AudioManager audioManager = null;
    private static SettingsHandler settings;
    /**
     * Set from the Context of the first getInstance call. notifyAlarm and stopNotification use it
     * in place of a caller's context.
     */
    private static Context appContext;

    /**
     * If the audio-service lookup fails, the exception is only logged and audioManager stays null
     * for getVolume to retry.
     */
    private RingerVolumeControl(Context context) {
        appContext = context;
        settings = SettingsHandler.getInstance(context);

        try {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            Logger.i(TAG, "Exception get audio service=" + e.getMessage());
        }

    }

    /**
     * Being synchronized, concurrent first calls create only one instance. Every later call
     * ignores its context argument.
     */
    public static synchronized RingerVolumeControl getInstance(Context context) {
        if (instance == null) {
            instance = new RingerVolumeControl(context);
        }

        return instance;
    }

    /**
     * Calls getVolume with save true. If a level is already saved for this stream, that level is
     * returned and left unchanged. Only when nothing is saved is the current device level stored
     * and returned. Repeated calls therefore keep the first saved level until restoreVolume clears
     * it.
     */
    public synchronized int getVolumeAndSave(Context context, int streamType) {
        int streamVolume = getVolume(context, streamType, true);

        if (Logger.enabled) {
            Logger.d(TAG, "---- getVolumeAndSave streamType=" + streamType + " streamVolume=" + streamVolume);
        }
        return streamVolume;
    }

    /**
     * Streams other than ring and notification have no key and always give -1, as does a keyed
     * stream with nothing saved.
     */
    public synchronized int getSavedVolume(Context context, int streamType) {
        String key = getVolumeKey(streamType);
        if (!TextUtils.isEmpty(key)) {
            int streamVolume = settings.getInt(key, -1);
            if (Logger.enabled) {
                Logger.d(TAG, "---- getSavedVolume : " + streamVolume + " for type " + streamType);
            }
            return streamVolume;
        } else {
            return -1;
        }
    }

    private int getTmpSavedMusicVolume(Context context) {
        int musicVolume = settings.getInt("tmp_music_volume", -1);
        if (Logger.enabled) {
            Logger.d(TAG, "---- getTmpSavedMusicVolume musicVolume=" + musicVolume);
        }
        return musicVolume;
    }

    /**
     * Gives -1 when nothing was stashed. playNotification stashes the ringer mode only when the
     * ringer was silent.
     */
    private int getTmpSavedRingerMode(Context context) {
        int ringerMode = -1;
        try {
            ringerMode = settings.getInt("tmp_ringer_mode", -1);
            Logger.d(TAG, "---- getTmpSavedRingerMode ringerMode=" + ringerMode);
        } catch (Exception e) {
            Logger.d(TAG, "getTmpSavedRingerMode exception=" + e.getMessage());
        }
        return ringerMode;
    }

    /**
     * Reads the current and maximum volume, falling back to 7 for both when no AudioManager can be
     * obtained. maxVolume appears only in log lines.
     */
    private synchronized int getVolume(Context context, int streamType, boolean save) {
        if (audioManager == null) {
            audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        }
        int streamVolume;
        int maxVolume;
        streamVolume = audioManager == null ? 7 : audioManager.getStreamVolume(streamType);
        maxVolume = audioManager == null ? 7 : audioManager.getStreamMaxVolume(streamType);

        // With save false, as notifyAlarm calls it, the saved value is returned whatever the
        // device level is, so STREAM_ALARM, which has no key, gives -1. Example with save true on
        // the ring stream: if 5 is saved, 5 is returned and the device level is ignored; if
        // nothing is saved, a device level of 3 is stored and returned.
        if (!save || hasSavedVolume(context, streamType)) {
            int savedVolume = getSavedVolume(context, streamType);
            if (Logger.enabled) {
                Logger.d(TAG, "---- getVolume saved " + savedVolume + " maxVolume=" + maxVolume + " for type " + streamType);
            }
            return savedVolume;
        } else {
            saveVolume(context, streamType, streamVolume);
            if (Logger.enabled) {
                Logger.d(TAG, "---- getVolume from device " + streamVolume + " maxVolume=" + maxVolume + " for type " + streamType);
            }
            return streamVolume;
        }
    }

    /**
     * Any stored value of 0 or more counts as saved. restoreVolume stores -1 afterwards to clear
     * it.
     */
    private boolean hasSavedVolume(Context context, int streamType) {

        String key = getVolumeKey(streamType);

        int volume = settings.getInt(key, -1);

        if (Logger.enabled) {
            Logger.d(TAG, "---- hasSavedVolume volume=" + volume + " for type " + streamType);
        }

        boolean hasVolume = volume > -1;
        if (Logger.enabled) {
            Logger.d(TAG, "---- hasSavedVolume=" + hasVolume + " for type " + streamType);
        }
        return volume > -1;
    }

    /**
     * Streams without a key are ignored, so only ring and notification levels are ever stored.
     */
    public synchronized void saveVolume(Context context, int streamType, int streamVolume) {
        if (Logger.enabled) {
            Logger.d(TAG, "---- saveVolume : " + streamVolume + " for type " + streamType);
        }
        String volumeKey = getVolumeKey(streamType);

        if (!TextUtils.isEmpty(volumeKey)) {
            settings.saveInt(volumeKey, streamVolume, true);
        }
    }

    private void saveTmpRingerMode(Context context, int ringerMode) {
        if (Logger.enabled) {
            Logger.d(TAG, "---- saveTmpRingerMode ringerMode=" + ringerMode);
        }

        settings.saveInt("tmp_ringer_mode", ringerMode, true);
    }

    /**
     * The stashed music volume and ringer mode use fixed keys that are shared by every stream.
     * Each playback on the music stream overwrites the stashed music volume.
     */
    private void saveTmpMusicVolume(Context context, int musicVolume) {
        if (Logger.enabled) {
            Logger.d(TAG, "---- saveTmpMusicVolume musicVolume=" + musicVolume);
        }

        settings.saveInt("tmp_music_volume", musicVolume, true);
    }

    /**
     * Only STREAM_RING and STREAM_NOTIFICATION map to keys; every other stream gives null.
     * getSavedVolume and saveVolume test that null with TextUtils.isEmpty.
     */
    private String getVolumeKey(int streamType) {
        String key = null;
        switch (streamType) {
            case AudioManager.STREAM_RING:
                key = "ringer_volume";
                break;
            case AudioManager.STREAM_NOTIFICATION:
                key = "sms_volume";
                break;
        }
        return key;
    }

    /**
     * Plays only when a level above 0 is saved for the stream, so a saved 0 or an unsaved stream
     * plays nothing. Playback always uses the music stream, so the saved level is rescaled in
     * playNotification.
     */
    synchronized void notifyWithRingerType(Context context, int type, int audioType, boolean looping) {
        int streamVolume = getSavedVolume(context, type);
        if (Logger.enabled) {
            Logger.d(TAG, "---- notify streamType=" + type + " ringerType=" + audioType + " volume " + streamVolume);
        }
        if (streamVolume > 0) {
            notifyWithVolume(context, streamVolume, type, audioType, looping, true);
        }
    }

    /**
     * Plays the default alarm sound on STREAM_ALARM itself, looping. Because useMusicStream is
     * false, the music volume and ringer mode are not changed and nothing is stashed for restore.
     */
    public synchronized void notifyAlarm(Context context, NotificationInfo notofication) {
        if (Logger.enabled) {
            Logger.d(TAG, "---- notifyAlarm ");
        }
        int streamVolume = getVolume(context, AudioManager.STREAM_ALARM, false);
        if (Logger.enabled) {
            Logger.d(TAG, "---- notifyAlarm alarmVolume=" + streamVolume);
        }
        notifyWithVolume(appContext, streamVolume, AudioManager.STREAM_ALARM, AudioManager.STREAM_ALARM, true, false);
    }

    /**
     * Requests permanent audio focus on the music stream before playing, whatever stream the sound
     * will use. A failed request or an exception is only logged, and playback still starts.
     */
    synchronized void notifyWithVolume(final Context context, int saveVolume, int streamType, int audioType, boolean looping, final boolean useMusicStream) {
        if (Logger.enabled) {
            Logger.d(TAG, "---- notifyWithVolume savedVolume=" + saveVolume + " streamType=" + streamType + " ringerType=" + audioType + " looping=" + looping + " useMusikStream=" + useMusicStream);
        }

        // Request audio focus for playback
        try {
            // A new anonymous listener is created on each call.
            int result = audioManager.requestAudioFocus(
                    new AudioManager.OnAudioFocusChangeListener() {
                        public void onAudioFocusChange(int focusChange) {
                            if (Logger.enabled) {
                                Logger.d(TAG, "---- AudioFocusChange : " + focusChange);
                            }
                            switch (focusChange) {
                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                    if (Logger.enabled) {
                                        Logger.d(TAG, "---- AudioFocusChange : AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                                    }
                                    break;

                                case AudioManager.AUDIOFOCUS_LOSS:
                                    if (Logger.enabled) {
                                        Logger.d(TAG, "AudioFocusChange : AUDIOFOCUS_LOSS");
                                    }
                                    // Handled like a transient loss

                                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                                    try {
                                        if (Logger.enabled) {
                                            Logger.d(TAG, "AudioFocusChange : AUDIOFOCUS_LOSS_TRANSIENT");
                                        }
                                    // The listener reads the shared static player, so it acts on
                                    // whichever player is current when focus changes, which need
                                    // not be the one this call started.
                                    if (mediaPlayer == null) {
                                        if (Logger.enabled) {
                                            Logger.d(TAG, "AUDIOFOCUS mediaPlayer == null");
                                        }
                                        return;
                                    } else {
                                        try {
                                            if (mediaPlayer.isPlaying()) {
                                                // Request the focus again while still playing
                                                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                                                        AudioManager.AUDIOFOCUS_GAIN);
                                            }

                                        } catch (IllegalStateException e) {
                                            if (Logger.enabled) {
                                                Logger.w(TAG, "AUDIOFOCUS_LOSS_TRANSIENT IllegalStateException=" + e.getMessage());
                                            }
                                        }
                                    }

                                    } catch (Exception e) {
                                        if (Logger.enabled) {
                                            Logger.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT Exception: " + e.getMessage());
                                        }
                                    }


                                    break;

                                case AudioManager.AUDIOFOCUS_GAIN:
                                    if (Logger.enabled) {
                                        Logger.d(TAG, "---- AudioFocusChange : AUDIOFOCUS_GAIN");
                                    }
                                    break;
                            }
                        }
                    },
                    // Use the music stream.
                    AudioManager.STREAM_MUSIC,
                    // Request permanent focus.
                    AudioManager.AUDIOFOCUS_GAIN);
            if (Logger.enabled) {
                Logger.d(TAG, "---- requestAudioFocus result : " + result);
            }
        } catch (Exception e) {
            Logger.w(TAG, "notifyWithVolume exception=" + e.getMessage());
        }
        playNotification(context, streamType, audioType, looping, useMusicStream);
    }

    public void playNotification(final Context context, int type, int audioType, boolean looping, final boolean useMusicStream) {
        // State is stashed before the music volume is changed, so returnFromTmpVolumeAndRingerMode
        // has values to go back to.
        if (useMusicStream) {

            try {
                int tmpRingerMode = audioManager.getRingerMode();
                if (Logger.enabled) {
                    Logger.d(TAG, "---- initMediaPlayer ringerMode=" + tmpRingerMode);
                }

                // Only a silent ringer mode is stashed. Any other mode leaves an earlier stash in
                // place.
                if (tmpRingerMode == AudioManager.RINGER_MODE_SILENT) {
                    saveTmpRingerMode(context, tmpRingerMode);
                }

                saveTmpMusicVolume(context, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

                // Scale the saved volume to the music stream range
                int audioTypeVolume = getSavedVolume(context, type);
                int musicMaxVoulme = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                int audioTypeMaxVolume = audioManager.getStreamMaxVolume(type);
                // Integer scaling from the source stream's range to the music range, truncated.
                // Example: a saved ring volume of 5 out of a maximum of 7, with a music maximum of
                // 15, gives 5*15/7 = 75/7 = 10.
                int resultSoundVolume = audioTypeVolume * musicMaxVoulme / audioTypeMaxVolume;
                if (Logger.enabled) {
                    Logger.d(TAG, "MAX for Music:" + musicMaxVoulme
                            + " Max for Notification:" + audioTypeMaxVolume
                            + " result set Volume " + resultSoundVolume);
                }

                Logger.d(TAG, "setStreamVolume");
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, resultSoundVolume, AudioManager.FLAG_PLAY_SOUND);
            } catch (Exception e) {
                Logger.w(TAG, "initMediaPlayer exception=" + e.getMessage());
            }
        }

        Uri notificationUri = RingtoneManager.getActualDefaultRingtoneUri(context, audioType);
        if (Logger.enabled) {
            Logger.d(TAG, "notificationUri : " + notificationUri);
        }

        if (notificationUri != null) {
            try {
                // Any earlier player is released before the new one replaces the static field.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mediaPlayer = new MediaPlayer();
                // On the music path the sound plays at the rescaled music level. Otherwise it
                // plays on the given stream at that stream's current level.
                mediaPlayer.setAudioStreamType(useMusicStream ? AudioManager.STREAM_MUSIC : type);
                mediaPlayer.setDataSource(context, notificationUri);

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Logger.d(TAG, "-- mediaPlayer onError : what " + what + " extra " + extra);
                        // The callbacks use the static field rather than mp, so they release
                        // whatever player is current at that moment.
                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        if (useMusicStream) {
                            returnFromTmpVolumeAndRingerMode(context);
                        }
                        MediaService.sendFinishMediaPlayer(context);
                        // Nulling the field after release keeps stopNotification and later
                        // callbacks from touching a released player.
                        mediaPlayer = null;
                        // Returning false tells MediaPlayer the error was not handled, which under
                        // its contract also leads to the completion listener being called.
                        return false;
                    }
                });

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // prepareAsync returns at once, so playback starts here when preparation
                        // finishes rather than at the prepareAsync call.
                        Logger.d(TAG, "-- mediaPlayer onPrepared");
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                        }

                    }
                });

                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        Logger.d(TAG, "-- mediaPlayer onInfo what=" + what + " extra=" + extra);
                        return false;
                    }
                });
                mediaPlayer.setLooping(looping);
                mediaPlayer.prepareAsync();
                // A partial wake lock keeps the CPU running while the player plays; it needs the
                // WAKE_LOCK permission.
                mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        Logger.d(TAG, "-- mediaPlayer onCompletion. Return STREAM_MUSIC volume. Return RingerMode.");

                        if (mediaPlayer != null) {
                            mediaPlayer.release();
                        }
                        if (useMusicStream) {
                            returnFromTmpVolumeAndRingerMode(context);
                        }
                        MediaService.sendFinishMediaPlayer(context);
                        mediaPlayer = null;
                    }
                });

            } catch (Exception e) {
                Logger.e(TAG, "-- Error play sound", e);
            }
        } else {
            // With no default sound set, no player is created, and on the music path the stash is
            // put back at once.
            if (useMusicStream) {
                returnFromTmpVolumeAndRingerMode(context);
            }

        }
    }

    /**
     * Restores only while a profile is active, meaning the current profile id is not -1. It steps
     * the music volume back to the stash, then sets the ring stream to 0, and sets the ringer back
     * to silent only when silent was stashed.
     */
    private void returnFromTmpVolumeAndRingerMode(Context context) {
        if (Logger.enabled) {
            Logger.d(TAG, "returnFromTmpVolumeAndRingerMode");
        }
        // if status was already turned off, no return, no reset, just skip it
        if (StatusHandlerUtils.getCurrentProfileId(context) == -1) {
            if (Logger.enabled) {
                Logger.d(TAG, "returnFromTmpVolumeAndRingerMode. Status was turned off in the ringing time. Return.");
            }
            return;
        }

        int tmpMusicVolume = getTmpSavedMusicVolume(context);
        int musicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        try {
            adjustMusicStreamVolume(musicVolume, tmpMusicVolume);


            int ringerMode = getTmpSavedRingerMode(context);

            audioManager.setStreamVolume(
                    AudioManager.STREAM_RING,
                    0,
                    0);
            if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);

            }
        } catch (Exception e) {
            Logger.w(TAG, "returnFromTmpVolumeAndRingerMode exception=" + e.getMessage());
        }
    }

    /**
     * Moves the music volume in unit steps toward the target. It stops when the target is reached
     * or after |difference| steps, and always runs at least once. Example: from 10 to 4 is at most
     * 6 lowers.
     */
    private void adjustMusicStreamVolume(int musicVolume, int tmpMusicVolume) {
        Logger.d(TAG, "adjustMusicStreamVolume musicVolume=" + musicVolume + " setVolume=" + tmpMusicVolume);


        // Step the music volume toward the target one unit at a time
        int direction;
        if (musicVolume < tmpMusicVolume) {
            direction = AudioManager.ADJUST_RAISE;
        } else if (musicVolume > tmpMusicVolume) {
            direction = AudioManager.ADJUST_LOWER;
        } else {
            direction = AudioManager.ADJUST_SAME;
        }

        // Equal volumes give ADJUST_SAME with count 0, so one adjust that changes nothing runs and
        // --count makes -1, which ends the loop. If nothing was stashed the target is -1: from 5
        // the loop lowers with count 6, reaches 0 after five steps, and the sixth pass ends it
        // because -1 is never read back.
        int count = Math.abs(musicVolume - tmpMusicVolume);
        Logger.d(TAG, "adjustMusicStreamVolume direction=" + direction + " count=" + count);

        int realMusicVolume;
        do {
            audioManager.adjustStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    direction,
                    0);
            // The level is read again after each step, so the loop stops as soon as the device
            // reports the target.
            realMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            Logger.d(TAG, "realMusicVolume=" + realMusicVolume);
        }

        while (--count > 0 && realMusicVolume != tmpMusicVolume);
    }

    /**
     * Writes the saved level back to the stream, then stores -1 in finally. The saved level is
     * cleared even if setStreamVolume throws, so a later getVolumeAndSave records a fresh level. A
     * stream with no saved level is left alone.
     */
    synchronized void restoreVolume(Context context, int type) {
        if (Logger.enabled) {
            Logger.d(TAG, "---- restoreVolume for type " + type);
        }
        int savedVolume = getSavedVolume(context, type);

        if (Logger.enabled) {
            Logger.d(TAG, "---- restoreVolume for type " + type + " to Volume " + savedVolume);
        }

        if (savedVolume > -1) {
            try {
                audioManager.setStreamVolume(type, savedVolume, 0);
            } catch (Exception e) {
                Logger.w(TAG, "---- SecurityException " + e.getMessage());
            } finally {
                saveVolume(context, type, -1);
                if (Logger.enabled) {
                    Logger.d(TAG, "---- restoreVolume for type " + type + " finished.");
                }
            }
        }
    }

    /**
     * streamVolume is the caller's earlier reading. The stream is set to 0 only when that reading
     * was above 0, and the saved value is not changed.
     */
    synchronized void setSilenceVolume(Context context, int type, int streamVolume) {
        Logger.d(TAG, "---- setSilenceVolume for type " + type + " old streamVolume=" + streamVolume);
        if (streamVolume > 0) {
            try {
                audioManager.setStreamVolume(type, 0, 0);
            } catch (Exception e) {
                Logger.e(TAG, "setSilenceVolume Exception=" + e.getMessage(), e);

            }
        }
    }

    /**
     * The stash is restored only when returnRingerMode is true and a player existed. Unlike the
     * completion and error callbacks, this path does not call MediaService.sendFinishMediaPlayer.
     */
    public synchronized void stopNotification(boolean returnRingerMode) {
        if (Logger.enabled) {
            Logger.d(TAG, "---- stopNotification");
        }
        try {
            if (mediaPlayer != null) {
                // A player that is not yet playing is released without being stopped.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();

                mediaPlayer = null;
                if (returnRingerMode) {
                    // return turned on sounds
                    returnFromTmpVolumeAndRingerMode(appContext);
                }
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.e(TAG, "---- stop notification error : " + e.getMessage(), e);
            }
        }
    }

}
