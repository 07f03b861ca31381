/*
 * Keeps a single shared holder of the system vibrator, created lazily from the application
 * context. vibrate starts the fixed pattern once or in a loop, and stop cancels whatever is
 * running; both are synchronized on the one instance.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.content.Context;
import android.os.Vibrator;

import app.logging.Logger;

/**
 * Process-wide singleton that MediaService uses to vibrate and to stop the vibration again.
 */
public class MediaPlayerController {

    private static final String TAG = "MediaPlayerController";

    /**
     * Waits 0 ms, vibrates for 500 ms, then pauses for 500 ms.
     */
    private static final long[] VIBRATE_PATTERN = {0L, 500L, 500L};

    private static MediaPlayerController instance = null;

    private Vibrator vibrator;

    private MediaPlayerController(Context context) {
        // Uses the application context so that the long-lived singleton holds no activity.
        vibrator = (Vibrator) context.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    public static synchronized MediaPlayerController getInstance(Context context) {
        if (instance == null) {
            instance = new MediaPlayerController(context);
        }
        return instance;
    }

    /**
     * A looping vibration repeats the pattern until stop() is called.
     */
    public synchronized void vibrate(Context context, boolean looping) {
        Logger.d(TAG, "vibrate looping=" + looping);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Repeat index 0 restarts the pattern from its start until cancelled; -1 plays it
            // once.
            vibrator.vibrate(VIBRATE_PATTERN, looping ? 0 : -1);
        }
    }

    public synchronized void stop() {
        Logger.d(TAG, "stop");
        if (vibrator != null) {
            vibrator.cancel();
        }
    }
}
