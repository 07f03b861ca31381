/*
 * Offers a list of ways to add contacts to a group: pick from existing contacts, enter one by
 * hand, or import a file. The account name, account type and group id go into the arguments, so
 * they survive when the system re-creates the fragment, and onCreate restores them into fields. A
 * tapped row is matched by its text against three label strings. Each choice starts an activity
 * from the host activity with request code 1, 2 or 3, so results reach the activity's
 * onActivityResult and not this fragment.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;

import com.zalneren.callsautoresponder.screen.AddContactActivity;
import com.zalneren.callsautoresponder.screen.ContactsPickerActivity;

public class ChooseAddContactTypeDialog extends DialogFragment {
	private static String TAG = "ChooseAddContactTypeDialog";

	private String[] options;
	private String accountType;
	private String accountName;
	private long groupId;

	private String pickLabel;
	private String manualLabel;
	private String importLabel;

	/** The system re-creates the fragment through this constructor; the arguments come back. */
	public ChooseAddContactTypeDialog() {
		super();
	}

	/**
	 * Values go into the arguments bundle and not straight into fields, because only arguments are
	 * restored when the no-argument constructor is used.
	 */
	public ChooseAddContactTypeDialog(String accountName, String accountType, long groupId) {
		super();

		Bundle args = new Bundle();
		args.putString("accountName", accountName);
		args.putString("accountType", accountType);
		args.putLong("groupId", groupId);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requireArguments throws IllegalStateException if the fragment was built with the
		// no-argument constructor and never given arguments.
		Bundle args = requireArguments();
		this.accountName = args.getString("accountName");
		this.accountType = args.getString("accountType");
		this.groupId = args.getLong("groupId");

		// Each entry of this array must equal one of the three labels below, or tapping it does
		// nothing.
		options = getResources().getStringArray(R.array.add_contacts_types);
		
		pickLabel = getResources().getString(R.string.add_type_pick);
		manualLabel = getResources().getString(R.string.add_type_manual);
		importLabel = getResources().getString(R.string.add_type_import);
	}

	protected void addContact() {
		if (Logger.enabled)
			Logger.info(TAG, "addContact accountType="+accountType+" accountName="+accountName);
		Intent intent = new Intent(getActivity(), AddContactActivity.class);
		intent.putExtra("groupId", groupId);
		intent.putExtra("accountName", accountName);
		intent.putExtra("accountType", accountType);
		// Request code 1 marks manual entry; the result goes to the host activity.
		getActivity().startActivityForResult(intent, 1);
	}

	protected void importContacts() {
		if (Logger.enabled)
			Logger.info(TAG, "importContacts");
		
		Intent in = new Intent(Intent.ACTION_GET_CONTENT);
		in.addCategory(Intent.CATEGORY_OPENABLE);
		in.setType("*/*");
		getActivity().startActivityForResult(Intent.createChooser(in, "Open CSV"), 3);
	}

	protected void pickFromContacts() {
		if (Logger.enabled)
			Logger.info(TAG, "pickFromContacts");
		Intent intent = new Intent(getActivity(), ContactsPickerActivity.class);
		intent.putExtra("accountName", accountName);
		intent.putExtra("accountType", accountType);
		// Request code 2 marks picking from contacts. Only the account, not the group id, is
		// passed to the picker.
		getActivity().startActivityForResult(intent, 2);
	}


	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Logger.enabled)
			Logger.info(TAG, "onCreateDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				String option = options[position];
				if (option.equals(pickLabel)) {
					pickFromContacts();
				} else if (option.equals(manualLabel)) {
					addContact();
				} else if (option.equals(importLabel)) {
					importContacts();
				}
			}
		});

		return builder.create();
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commit();
	}
}
