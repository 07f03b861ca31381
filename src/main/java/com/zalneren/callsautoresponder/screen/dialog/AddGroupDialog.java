/*
 * Shows a dialog that creates a contact group on a chosen contact account. The spinner lists the
 * accounts that ContactHelper returns, and a text field takes the new group's name. The Add button
 * passes the name together with the selected account's name and type to the host activity, which
 * must implement GroupChooser.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import com.zalneren.callsautoresponder.data.ContactAccount;
import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.screen.GroupChooser;

import java.util.ArrayList;

public class AddGroupDialog extends DialogFragment {
	private static String TAG = "AddGroupDialog";
	/**
	 * Kept as a field so the Add listener can turn the spinner's selected position back into an
	 * account.
	 */
	private ArrayAdapter<ContactAccount> adapter;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Logger.enabled)
			Logger.info(TAG, "onCreateDialog");

		ContactHelper contactsHandler = ContactHelper.getInstance(getActivity());

		// inflate the dialog layout
		LayoutInflater factory = getActivity().getLayoutInflater();
		// Inflated without a parent because AlertDialog supplies the container once setView is
		// called.
		final View dialoglayout = factory.inflate(R.layout.add_group, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.btn_add_group);
		builder.setView(dialoglayout);
		if (Logger.enabled)
			Logger.info(TAG, "dialoglayout");
		
		final Spinner spinner = (Spinner) dialoglayout.findViewById(ViewIds.accounts);
		if (Logger.enabled) Logger.info(TAG, "AppCompatSpinner");

		ArrayList<ContactAccount> list = contactsHandler.getAccounts();

		adapter = new ArrayAdapter<ContactAccount>(getActivity(), android.R.layout.simple_spinner_item, list);
		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		if (Logger.enabled)
			Logger.info(TAG, "setAdapter");
		spinner.setAdapter(adapter);

		final EditText newAccountName = (EditText) dialoglayout.findViewById(ViewIds.new_account_name);

		// With no accounts listed, Add does nothing except close the dialog. The group name is
		// passed on as typed, even when it is empty.
		builder.setPositiveButton(R.string.btn_add, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (spinner.getCount() > 0) {
					int selectedItemPosition = spinner.getSelectedItemPosition();
					ContactAccount item = (ContactAccount) adapter.getItem(selectedItemPosition);
					String groupName = newAccountName.getText().toString();
					((GroupChooser) getActivity()).createGroup(groupName, item.getName(), item.getType());
					dismiss();					
				}
			}
		});

		builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Adds the fragment through a plain transaction commit. Like any commit, this throws
	 * IllegalStateException if it is called after the host has saved its state.
	 */
	@Override
	public void show(FragmentManager manager, String tag) {
		FragmentTransaction ft = manager.beginTransaction();
		ft.add(this, tag);
		ft.commit();
	}
}
