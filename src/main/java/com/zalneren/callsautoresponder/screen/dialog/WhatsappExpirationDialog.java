package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;

import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.ui.ScoreBoard;

/**
 * Dialog shown for the first week after installation and after it, with a countdown to the end of
 * that week. The host activity must implement ExpirationListener.
 */
public class WhatsappExpirationDialog extends DialogFragment {
	
	private static String TAG = "WhatsappExpirationDialog";
	ExpirationListener listener;
	ScoreBoard scoreBoard;
    private SettingsHandler settingsHandler;
	
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */

	public interface ExpirationListener {
		void onUnlock(DialogFragment dialog);
		void onSkip(DialogFragment dialog);
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);

		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the host
			listener = (ExpirationListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		settingsHandler = SettingsHandler.getInstance(getActivity());

		// A missing "install_time" reads as 0, so the duration is the whole epoch time and the
		// dialog always opens in the expired state.
		long installedTime = settingsHandler.getLong("install_time", 0);

		long currentTime = System.currentTimeMillis();

		// The week is 7 * 24 * 3600 * 1000 = 604800000 ms. It is counted from the stored install
		// time.
		long duration = currentTime - installedTime;

		// expired one week after installation
		boolean licenseExpired = duration > 604800000L;


		// Build the dialog box from the custom layout
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.whatsapp_expiration_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		int titleId = licenseExpired ? R.string.whatsapp_expired_title_dialog : R.string.whatsapp_expiration_title_dialog;
		int messageId = licenseExpired ? R.string.whatsapp_expired_message_dialog : R.string.whatsapp_expiration_message_dialog;
		builder.setTitle(titleId);
		builder.setView(view);

		TextView  testUnderScoreboard = view.findViewById(R.id.test_under_scoreboard);
		testUnderScoreboard.setText(messageId);


		scoreBoard = (ScoreBoard) view.findViewById(R.id.expirationTime);

		// The deadline uses the same week constant as the check above, so the title and the
		// countdown agree.
		long expirationTime = installedTime + 604800000L;


		Runnable setScoreBoard = new Runnable() {
			public void run() {
				// Remaining time is taken again when the runnable fires, not when the dialog is
				// built. A negative value is clamped to 0, so an expired install shows zero.
				long time2 = expirationTime - System.currentTimeMillis();
				if(time2 < 0){
					time2 = 0;
				}
				scoreBoard.startCountDown(time2);
			}
		};
		Handler handler = new Handler();
		// The start is posted 100 ms later rather than run here.
		handler.postDelayed(setScoreBoard, 100);

		builder.setPositiveButton(R.string.btn_unlock, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Logger.debug(TAG, "onClick btn_buy");
				listener.onUnlock(WhatsappExpirationDialog.this);
			}
		});
			// Skip tells the host first and then closes the dialog itself.
			builder.setNegativeButton(R.string.btn_skip, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					listener.onSkip(WhatsappExpirationDialog.this);
					dismiss();
				}
			});

		// Create the AlertDialog object and return it
		return builder.create();
	}
}
