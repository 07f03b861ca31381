/*
 * Shows a full-screen alarm screen with the current time, starts the alarm notification through
 * RingerVolumeControl, and stops it when the user presses Close or Back, or after one minute.
 * initContent takes a partial wake lock, sets the window flags, fills in the time, starts the
 * notification with the static receiver and schedules DismissHandler's close message. Every way of
 * dismissing the alarm runs dismissAlarm, which stops the notification and finishes. The wake lock
 * is released in onPause and the receiver is cleared in onDestroy.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import app.logging.Logger;
import com.zalneren.callsautoresponder.callreceiver.NotificationInfo;
import com.zalneren.callsautoresponder.callreceiver.RingerVolumeControl;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

public class AlarmDialog extends BaseActivity {
    private Handler dismissHandler;
	private PowerManager.WakeLock wakeLock;
	private RingerVolumeControl responder;
	/**
	 * Static, so it is shared by all instances; it is passed to notifyAlarm and set back to null
	 * in onDestroy.
	 */
	private static NotificationInfo receiver;
	
    private void dismissAlarm() {
    	responder.stopNotification(false);
    	finish();
    }
    
    @Override
	protected boolean initContent(Bundle saveInstanceState) {
    	if (Logger.enabled) Logger.debug("AlarmDialog", "AlarmDialog initialization");
    	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    	// A partial wake lock keeps the CPU running, not the screen, while the alarm plays; it is
    	// released in onPause.
    	wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Flashlight");
    	wakeLock.acquire();
    	
    	// dismiss the keyguard, show over the lock screen, turn the screen on and go full screen
    	getWindow().setFlags(6816896, 6816768);
    	
		setContentView(R.layout.alarm_dialog);
        boolean mode24hours = DateFormat.is24HourFormat(context);
        final TextView timeView = (TextView) findViewById(ViewIds.alarm_time);
		Time time = ProfileTimeUtils.getCurrentTime();
		final String timeStr = ProfileTimeUtils.formatTimeOfDay(time.hour, time.minute, mode24hours);
		timeView.setText(timeStr);
		
		final Button closeButton = (Button) findViewById(ViewIds.btn_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAlarm();
			}
        });

        responder = RingerVolumeControl.getInstance(context);
        responder.notifyAlarm(context, receiver);
        dismissHandler = new DismissHandler();
        // 60 * 1000 ms: if nobody presses Close within one minute, CLOSE_MSG triggers
        // dismissAlarm.
        dismissHandler.sendEmptyMessageDelayed(DismissHandler.CLOSE_MSG, 60 * 1000);
		return true;
	}
    
    @Override
	public void onBackPressed() {
    	dismissAlarm();
		super.onBackPressed();
	}
    
    @Override
    protected void onDestroy() {
    	receiver = null;
    	super.onDestroy();
    }
    
    
    @Override
	protected void onPause() {
		super.onPause();
		// The isHeld check stops a second release, which would throw: onPause can run more than
		// once, but the lock is acquired only once, in initContent.
		if(wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that runs
	 * initContent; messages other than CLOSE_MSG are ignored.
	 */
	class DismissHandler extends Handler {
    	public static final int CLOSE_MSG = 10;
    	
    	@Override
    	public void handleMessage(Message msg) {
    		int what = msg.what;
    		if(what == CLOSE_MSG) {
    			if (Logger.enabled) Logger.debug("AlarmDialog", "CLOSE_MSG received");
	    		dismissAlarm();
    		}
    	}
    }

}
