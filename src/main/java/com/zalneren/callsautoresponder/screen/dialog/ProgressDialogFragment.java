/*
 * Wraps a platform ProgressDialog in a DialogFragment so it is managed as a fragment. newInstance
 * stores the style, the title and message resource ids and the cancelable flag as arguments.
 * onCreate restores them and applies the cancelable flag, and onCreateDialog builds an
 * indeterminate dialog from them. Cancelling the dialog also finishes the host activity.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logging.Logger;

import com.zalneren.callsautoresponder.screen.BaseActivity;

public class ProgressDialogFragment extends DialogFragment {

	private static String TAG = "ProgressDialogFragment";

	private int progressStyle;
	private boolean cancelable;
	private int titleRes;
	private int messageRes;

	private ProgressDialog progressDialog;

	/**
	 * Pass -1 as titleRes or messageRes to leave out the title or the message.
	 */
	public static ProgressDialogFragment newInstance(int progressStyle, int titleRes,
			int messageRes, boolean cancelable) {

		if (Logger.enabled)
			Logger.info(TAG, "ProgressDialogFragment type=" + progressStyle);
		ProgressDialogFragment f = new ProgressDialogFragment();

		Bundle args = new Bundle();
		args.putInt("ProgressDialogFragment.type", progressStyle);
		args.putInt("ProgressDialogFragment.titleRes", titleRes);
		args.putInt("ProgressDialogFragment.messageRes", messageRes);
		args.putBoolean("ProgressDialogFragment.cancelable", cancelable);

		f.setArguments(args);

		return f;
	}

	public void setProgress(int persent) {
		if (Logger.enabled)
			Logger.info(TAG, "setProgress persent="+persent);
	}



	/**
	 * Cancelling, by back press or a touch outside when cancelable, closes the whole host activity
	 * before the base class handles the cancel.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		Activity activity = getActivity();
		if (activity != null)
			activity.finish();

		super.onCancel(dialog);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		// Without arguments, the fields keep their defaults of 0 and false, so the dialog is not
		// cancelable.
		if (bundle != null) {
			this.progressStyle = bundle.getInt("ProgressDialogFragment.type");
			this.titleRes = bundle.getInt("ProgressDialogFragment.titleRes");
			this.messageRes = bundle
					.getInt("ProgressDialogFragment.messageRes");
			this.cancelable = bundle.getBoolean("ProgressDialogFragment.cancelable");
		}
		// The fragment applies this flag to the dialog it creates.
		setCancelable(this.cancelable);

		BaseActivity activity = (BaseActivity) getActivity();
	}
	
	
	public Dialog onCreateDialog(Bundle paramBundle) {
		if (Logger.enabled)
			Logger.info(TAG, "onCreateDialog");
		
		// Uses the fragment's theme.
		progressDialog = new ProgressDialog(getActivity(), getTheme());
		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(progressStyle);

		int titleRes = this.titleRes;
		// Any value of 0 or more is treated as a resource id; only negative values skip the title
		// or message.
		if (titleRes > -1) {
			progressDialog.setTitle(titleRes);
		}
		if (this.messageRes > -1) {
			String stubMessage = getResources().getString(this.messageRes);
			progressDialog.setMessage(stubMessage);
		}
		return progressDialog;
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commit();
	}
}
