/*
 * Foreground service that runs media commands one at a time on a background HandlerThread.
 * onStartCommand maps four action strings to message codes 1 to 4, carrying stream type, ringer
 * type and a looping flag. MediaHandler then applies each message to the ringer and media player
 * controllers. Codes 2 and 4 stop playback and then the service, and onDestroy quits the thread's
 * looper. Callers go through startServiceCompat, which uses startForegroundService on API 26 and
 * up, so onCreate must promote the service to the foreground.
 */
package com.zalneren.callsautoresponder.callreceiver;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import app.logging.Logger;

public class MediaService extends Service {
	
    /**
     * The finish action becomes code 4. It stops the media player and the service, but unlike code
     * 2 it does not stop the ringer notification.
     */
    public static void sendFinishMediaPlayer(Context context) {
        if (Logger.enabled) {
            Logger.debug("MediaService", "MediaService finishMediaPlayer");
        }

        Intent intent = new Intent(context, MediaService.class);
        intent.setAction("com.zalneren.callsautoresponder.ACTION_FINISH_MEDIA_PLAYER");
        startServiceCompat(context, intent);
    }
	
    /**
     * On API 26 and up, a service started this way must call startForeground soon after starting.
     * onCreate does so only when showMediaNotification returns non-null.
     */
    public static void startServiceCompat(Context context, Intent intent) {
		Logger.info("MediaService", "MediaService.startIt");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * All of these fields are set in onCreate. The framework runs onCreate before onStartCommand,
     * so handler is ready when commands arrive.
     */
    private Context context;
    private MediaHandler handler;
    private MediaPlayerController mediaPlayerController;
    private RingerVolumeControl ringerController;
    private NotificationHandler notificationHelper;
    private Looper looper;
	
	/**
	 * handleMessage runs on the HandlerThread's looper. Commands therefore execute off the main
	 * thread, one at a time, in the order they were posted.
	 */
	private final class MediaHandler extends Handler {
        public MediaHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {

            if (Logger.enabled) {
                Logger.debug("MediaService", "MediaService handleMessage msg=" + msg.what);
            }


            switch (msg.what) {
            // arg1 is the stream type and arg2 the ringer type, both copied from the start intent
            // by onStartCommand.
            case 1:
                if (Logger.enabled) {
                    Logger.debug("MediaService", "MediaService handleMessage MSG_START");
                }
                final Bundle data = msg.getData();
                final boolean looping = data.getBoolean("looping");
                
                ringerController.notifyWithRingerType(context, msg.arg1, msg.arg2, looping);

                break;

            // Both the ringer notification and the player are stopped before stopSelf, which leads
            // to onDestroy and the looper quitting.
            case 2:
                if (Logger.enabled) {
                    Logger.debug("MediaService", "MediaService handleMessage MSG_STOP");
                }
                ringerController.stopNotification(true);
                mediaPlayerController.stop();

                stopSelf();
                break;

            case 3:
                if (Logger.enabled) {
                    Logger.debug("MediaService", "MediaService handleMessage MSG_VIBRATE");
                }

                Bundle vibrateData = msg.getData();
                final boolean vibrateLooping = vibrateData.getBoolean("looping");

                mediaPlayerController.vibrate(context, vibrateLooping);
                break;

            // Unlike code 2, this leaves the ringer controller alone.
            case 4:
                if (Logger.enabled) {
                    Logger.debug("MediaService", "MediaService handleMessage MSG_FINISH");
                }
                mediaPlayerController.stop();
                stopSelf();
                break;

            // onStartCommand only posts codes 1 to 4, so this branch runs only for messages from
            // elsewhere.
            default:
                if (Logger.enabled) {
                    Logger.debug("MediaService", "MediaService handleMessage default");
                }
                break;
            }
        }
    }
	
	@Override
	public void onCreate() {
		if (Logger.enabled) {
			Logger.debug("MediaService", "MediaService onCreate");
		}
		
		// The thread is started before getLooper, which waits until the looper exists.
		HandlerThread thread = new HandlerThread("MediaService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for handler
        looper = thread.getLooper();
        handler = new MediaHandler(looper);
        context = getApplicationContext();
        ringerController = RingerVolumeControl.getInstance(context);
        mediaPlayerController = MediaPlayerController.getInstance(context);
        notificationHelper = NotificationHandler.getInstance(context);

        final NotificationInfo foregroundInfo = notificationHelper.showMediaNotification();
        if(foregroundInfo != null) {
            startForeground(foregroundInfo.getNotificationId(), foregroundInfo.getNotification());
        }
	}
	
	@Override
    public void onDestroy() {
        if (Logger.enabled) {
            Logger.debug("MediaService", "MediaService onDestroy");
        }
        // quit discards messages still in the queue, so commands not yet handled when the service
        // is destroyed never run.
        looper.quit();
        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent arrives when the system recreates this sticky service. Nothing is posted
		// in that case.
		if (intent == null) {
			return START_STICKY;
		}
		
		final String action = intent.getAction();
		
		if (Logger.enabled) {
            Logger.debug("MediaService", "MediaService onStartCommand action=" + action);
        }
		
		Message msg = null;
		
		// Example: a start intent with no extras gives arg1 = 0, arg2 = 0 and looping = false.
		if ("com.zalneren.callsautoresponder.ACTION_START_MEDIA_PLAYER".equals(action)) {
			msg = handler.obtainMessage(1);
			msg.arg1 = intent.getIntExtra("streamType", 0);
			msg.arg2 = intent.getIntExtra("ringerType", 0);
			
			final boolean looping = intent.getBooleanExtra("looping", false);
			final Bundle data = new Bundle();
			data.putBoolean("looping", looping);
			msg.setData(data);
		} else if ("com.zalneren.callsautoresponder.ACTION_START_VIBRATE".equals(action)) {
			msg = handler.obtainMessage(3);
			
			final boolean looping = intent.getBooleanExtra("looping", false);
			final Bundle data = new Bundle();
			data.putBoolean("looping", looping);
			msg.setData(data);
		} else if ("com.zalneren.callsautoresponder.ACTION_STOP_MEDIA_PLAYER".equals(action)) {
			msg = handler.obtainMessage(2);
		} else if ("com.zalneren.callsautoresponder.ACTION_FINISH_MEDIA_PLAYER".equals(action)) {
			msg = handler.obtainMessage(4);
		}
		
		// An unrecognised action posts nothing, but START_STICKY is still returned.
		if (msg != null) {
			handler.sendMessage(msg);
		}
		
		return START_STICKY;
	}

}
