/*
 * Speaks texts with TextToSpeech inside a foreground service. startSpeaking sends a text and a
 * speech rate. onStartCommand then builds a new engine (on first use or when the rate changes) and
 * queues the text until onInit, queues it while init is still pending, or speaks it at once. Each
 * utterance uses the service start id as its utterance id. When speech finishes or fails, the
 * listener calls stopSelfResult with that id, so the service stops only after the latest start has
 * been spoken. onDestroy stops and shuts down the engine.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.logging.Logger;

public class TextToSpeachService extends Service {

    /**
     * The rate is a TextToSpeech speech rate; for example, 1.5 speaks faster than the default of
     * 1.0.
     */
    public static void startSpeaking(final Context context, float speechRate, String text) {
        if (Logger.enabled) {
            Logger.debug("TextToSpeachService", "speak run service text=" + text);
        }

        final Intent speeachService = new Intent(context, TextToSpeachService.class);
        speeachService.putExtra("speech_rate", speechRate);
        speeachService.putExtra("text", text);
        startTtsService(context, speeachService);
    }

    /**
     * A new engine replaces this one whenever the requested rate differs from speechRate.
     */
    private TextToSpeech tts;

    private String text;
    private float speechRate;
    private boolean ttsReady;
    /**
     * pendingTexts and pendingStartIds are parallel lists: index i in each belongs to the same
     * start. They are appended together and cleared together in onInit.
     */
    private final ArrayList<String> pendingTexts = new ArrayList<>();
    private final ArrayList<Integer> pendingStartIds = new ArrayList<>();
    private NotificationHandler notificationHelper;
    private NotificationInfo foregroundInfo;

    /**
     * A null or empty text produces no utterance, so no progress callback calls stopSelfResult for
     * that start id.
     */
    private void speakOut(String text, final int serviceStartId) {
        if (Logger.enabled) {
            Logger.debug("TextToSpeachService", "speakOut text=" + text);
        }

        if (!TextUtils.isEmpty(text)) {
            HashMap<String, String> params = new HashMap<>();
            // The start id becomes the utterance id as a string, and the listener parses it back
            // with Integer.parseInt.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(serviceStartId));
            
            // QUEUE_ADD appends to speech already playing instead of interrupting it.
            int textSpeachResult = tts.speak(text, TextToSpeech.QUEUE_ADD, params);
            if (Logger.enabled) {
                Logger.debug("TextToSpeachService", "speak result=" + textSpeachResult);
            }
        }
    }

    private class UtteranceInitListener implements TextToSpeech.OnInitListener {
        private int utteranceId;
        
        UtteranceInitListener(int startId) {
            utteranceId = startId;
        }
        
        @Override
        public void onInit(int status) {
            if (Logger.enabled) {
                Logger.debug("TextToSpeachService", "onInit status=" + status);
            }

            if (status == TextToSpeech.SUCCESS) {
                if (Logger.enabled) {
                    Logger.debug("TextToSpeachService", "Initilization SUCCESS tts=" + String.valueOf(tts));
                }
                
                // This can only fail if tts has been set back to null after the engine was
                // created.
                if (tts == null) {
                    return;
                }
                int setListenerResult = tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    
                    @Override
                    public void onError(String utteranceId) {
                        if (Logger.enabled) {
                            Logger.debug("TextToSpeachService", "UtteranceProgressListener onError utteranceId=" + utteranceId);
                        }
                        if (!TextUtils.isEmpty(utteranceId)) {
                            // stopSelfResult stops the service only if the id is the most recent
                            // start id. Example: with starts 1 and 2 queued, the callback for "1"
                            // leaves the service running and the callback for "2" stops it.
                            stopSelfResult(Integer.parseInt(utteranceId));
                        }
                    }
                    
                    @Override
                    public void onStart(String utteranceId) {
                        if (Logger.enabled) {
                            Logger.debug("TextToSpeachService", "UtteranceProgressListener onStart utteranceId=" + utteranceId);
                        }
                    }
                    
                    @Override
                    public void onDone(String utteranceId) {
                        Logger.debug("TextToSpeachService", "UtteranceProgressListener onDone utteranceId=" + utteranceId);
                        
                        // The foreground notification is removed after each finished utterance.
                        if (foregroundInfo != null) {
                            notificationHelper.removeNotificationById(foregroundInfo.getNotificationId());
                        }

                        if (!TextUtils.isEmpty(utteranceId)) {
                            stopSelfResult(Integer.parseInt(utteranceId));
                        }
                    }
                });
                if (Logger.enabled) {
                    Logger.warn("TextToSpeachService", "setListenerResult=" + setListenerResult);
                }

                // Speaks every text that arrived before init finished, in arrival order.
                ttsReady = true;
                // Texts are spoken in index order, and QUEUE_ADD keeps that order in the engine.
                for (int i = 0; i < pendingTexts.size(); i++) {
                    speakOut(pendingTexts.get(i), pendingStartIds.get(i));
                }
                pendingTexts.clear();
                pendingStartIds.clear();

            } else {
                // On failure the pending texts stay queued and ttsReady stays false. Later starts
                // at the same rate keep adding to the queue.
                if (Logger.enabled) {
                    Logger.warn("TextToSpeachService", "Initilization Failed!");
                }
            }
        }
        
    }

    /**
     * Uses startForegroundService on API 26 and up, so onCreate has to call startForeground; below
     * that it uses startService.
     */
    public static void startTtsService(Context context, Intent intent) {
        Logger.info("TextToSpeachService", "#### TextToSpeachService.startIt");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Logger.enabled) {
            Logger.debug("TextToSpeachService", "onCreate");
        }

        notificationHelper = NotificationHandler.getInstance(getApplicationContext());
        foregroundInfo = notificationHelper.showTextToSpeechNotification();
        if(foregroundInfo != null) {
            startForeground(foregroundInfo.getNotificationId(), foregroundInfo.getNotification());
        }

        HandlerThread thread = new HandlerThread("TextToSpeachService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (Logger.enabled) {
            Logger.debug("TextToSpeachService", "onStartCommand intent=" + intent);
        }

        if (intent != null) {
            // Each start overwrites the text field.
            text = intent.getStringExtra("text");
            // A missing rate defaults to 1.0.
            float newSpeechRate = intent.getFloatExtra("speech_rate", 1.0f);

            if (Logger.enabled) {
                Logger.debug("TextToSpeachService", "onStart startId=" + startId + " mText=" + text +
                        " speechRate=" + newSpeechRate );
            }

            // A new engine is built when none exists or the speech rate changed; otherwise the
            // ready engine speaks at once, or the text waits for init.
            if (tts == null || speechRate != newSpeechRate) {
                // ttsReady is reset so that starts arriving before this engine's onInit are queued
                // rather than spoken on an engine that is not ready.
                ttsReady = false;
                pendingTexts.add(text);
                pendingStartIds.add(startId);

                tts = new TextToSpeech(this, new UtteranceInitListener(startId));
                // The rate is stored for comparison with the next start. The check is an exact
                // float match: 1.0 followed by 1.0 reuses the engine, while 1.0 followed by 1.2
                // builds a new one.
                speechRate = newSpeechRate;

                int result = tts.setSpeechRate(speechRate);
                if (Logger.enabled) {
                    if (result == TextToSpeech.ERROR) {
                        Logger.debug("TextToSpeachService", "setSpeechRate mSpeechRate=" + speechRate + " result ERROR.");
                    } else if (result == TextToSpeech.SUCCESS) {
                        Logger.debug("TextToSpeachService", "setSpeechRate mSpeechRate=" + speechRate + " result SUCCESS.");
                    }
                }

            } else if (!ttsReady) {
                pendingTexts.add(text);
                pendingStartIds.add(startId);
            } else {
                speakOut(text, startId);
            }
        }
        // START_NOT_STICKY means a killed service is not recreated until a new start arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (Logger.enabled) {
            Logger.debug("TextToSpeachService", "onDestroy tts=" + tts);
        }

        // stop ends the current speech and shutdown releases the engine.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }

        super.onDestroy();
    }

}
