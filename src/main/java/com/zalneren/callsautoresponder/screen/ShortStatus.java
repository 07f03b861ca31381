/*
 * Shows a compact card for the currently active profile, with its status name, the sent-message
 * count and the time left until the stored responder end time. If no profile is active,
 * initContent sends the user to the main screen and returns false. A RefreshHandler posts itself a
 * message every minute and redraws the remaining time only while the activity is resumed, as
 * tracked by the visible flag. onDestroy clears the handler field so that the next tick stops
 * re-posting. The three buttons deactivate the profile, open the full app, or just close the card.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;
import app.logging.Logger;

public class ShortStatus extends BaseActivity {

	private TextView durationText;
	private Handler handler4;
	/**
	 * Stays -1 until initContent reads the stored end time, and the stored value also falls back
	 * to -1 when the setting is absent.
	 */
	long responderEndTime = -1;
	protected boolean visible = false;

	@Override
	protected boolean initContent(Bundle savedInstanceState) {
		if (Logger.DEBUG) {
			Logger.debug("ShortStatus", "initialization");
		}
		setContentView(R.layout.short_status);
		TextView statusName = (TextView) findViewById(ViewIds.status_name);
		durationText = (TextView) findViewById(ViewIds.time_duration);
		ImageView durationImg = (ImageView) findViewById(ViewIds.duration_img);
		TextView durationTextView = (TextView) findViewById(ViewIds.duration_text);
		TextView messagesCount = (TextView) findViewById(ViewIds.messages_count);
		Button offButton = (Button) findViewById(ViewIds.btn_off);
		Button appButton = (Button) findViewById(ViewIds.btn_app);
		Button cancelButton = (Button) findViewById(ViewIds.btn_cancel);
		final int profileId = StatusHandlerUtils.getCurrentProfileId(context);
		if (profileId == -1) {
			CallsAutoresponderApplication.goToMainScreen(context);
			return false;
		}
		handler4 = new RefreshHandler();
		Status status = database.getProfile(profileId, false).getStatus();
		// The literal "%s" in the localized template is swapped for the name with String.replace,
		// not formatted.
		statusName.setText(getString(R.string.widget_status).replace("%s", status.getName()));
		responderEndTime = SettingsHandler.getInstance(context).getLong("responder_end_time", -1l);
		// Starts the one-minute loop, and each handled message 1 posts the next one.
		handler4.sendEmptyMessageDelayed(1, 60000L);
		int messageCount = StatusHandlerUtils.getRespondCounter(context);
		messagesCount.setText(getString(R.string.sent_messages_count_txt).replace("%s", String.valueOf(messageCount)));
		offButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The profile is marked inactive in the table before StatusHandlerUtils is told of
				// it, and then the card closes.
				database.getProfilesTable().setActive(profileId, false);
				StatusHandlerUtils.sendDeactivateProfile(false, context, profileId);
				finish();
			}
		});
		appButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CallsAutoresponderApplication.openApplication(context, true);
				finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		return true;
	}

	public void refreshDuration() {
		String duration = ProfileTimeUtils.getDurationUntil(this, responderEndTime);
		// A null duration leaves the previous text on screen.
		if (duration != null) {
			durationText.setText(duration);
		}
	}

	// Updates the remaining time every minute while the screen is visible.
	protected class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (Logger.DEBUG) {
				Logger.debug("ShortStatus", "handleMessage " + msg.what);
			}
			switch (msg.what) {
			case 1:
				if (visible) {
					refreshDuration();
				}
				// onDestroy sets handler4 to null, so a message already queued still runs once but
				// posts no successor, which ends the loop.
				if (handler4 != null) {
					handler4.sendEmptyMessageDelayed(1, 60000L);
				}
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		handler4 = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		visible = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		visible = true;
		// Refreshes at once so the remaining time is current on return, without waiting up to a
		// minute for the next tick.
		refreshDuration();
	}

}
