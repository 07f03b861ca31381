/*
 * Shows one message dialog that works in three modes, chosen by the "type" argument: 1111 sets a
 * message for contacts given by lookup keys, 1112 sets a group's message, and 1113 edits an
 * existing contact message. Each factory method stores its mode's arguments. onCreateDialog reads
 * them, builds the title, fills in the existing text in edit mode and attaches the matching
 * positive-button listener. Each listener ignores empty text, passes the message to the host
 * activity, which must be a PersonalizedContactList, and then dismisses the dialog.
 */
package com.zalneren.callsautoresponder.screen.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import com.zalneren.callsautoresponder.db.ContactHelper;
import com.zalneren.callsautoresponder.screen.PersonalizedContactList;

public class AssignPersonilizedMessageDialog extends DialogFragment {

	/**
	 * These fields are filled in onCreateDialog and later read by the button listeners.
	 */
	private EditText messageEditText;
	private String[] contactsLookup;
	private Context context;
	private long groupId;
	private int messageId;
	int messageType;

	public static AssignPersonilizedMessageDialog newGroupInstance(long groupId, String groupName) {
		AssignPersonilizedMessageDialog f = new AssignPersonilizedMessageDialog();

		Bundle args = new Bundle();
		args.putInt("type", 1112);
		args.putLong("group_id", groupId);
		args.putString("group_name", groupName);

		f.setArguments(args);

		return f;
	}

	/**
	 * messageId names the stored message that UpdateMessageClickListener updates.
	 * personilizedMessage fills the text field in advance.
	 */
	public static AssignPersonilizedMessageDialog newContactInstance(long contactId, String displayName, int messageId, String personilizedMessage) {
		AssignPersonilizedMessageDialog f = new AssignPersonilizedMessageDialog();

		Bundle args = new Bundle();
		args.putInt("type", 1113);
		args.putLong("contact_id", contactId);
		args.putString("display_name", displayName);
		args.putInt("message_id", messageId);
		args.putString("personilized_message", personilizedMessage);

		f.setArguments(args);

		return f;
	}


	public static AssignPersonilizedMessageDialog newContactsInstance(String[] contactsLookup) {
		AssignPersonilizedMessageDialog f = new AssignPersonilizedMessageDialog();

		Bundle args = new Bundle();
		args.putInt("type", 1111);
		args.putStringArray("contacts_lookup", contactsLookup);
		
		f.setArguments(args);

		return f;
	}


	/**
	 * For empty text, returning early only skips the save. AlertDialog closes after a button's
	 * listener runs either way.
	 */
	private class UpdateMessageClickListener implements
	DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog,
				int which) {
			String message = messageEditText.getText().toString();
			if (TextUtils.isEmpty(message)) {
				Logger.debug("AssignPersonilizedMessageDialog", "OnUpdateMessageClickListener click on save button but message is empty.");
				return;
			}
			((PersonalizedContactList) getActivity()).assignGroupToContact(messageId, message);
			dismiss();
		}
	}

	private class GroupMessageClickListener implements
	DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog,
				int which) {
			String message = messageEditText.getText().toString();
			if (TextUtils.isEmpty(message)) {
				Logger.debug("AssignPersonilizedMessageDialog", "OnGroupMessageClickListener click on save button but message is empty.");
				return;
			}
			((PersonalizedContactList) getActivity()).setGroupMessage(groupId, message);
			dismiss();
		}
	}

	private class ContactsMessageClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String message = messageEditText.getText().toString();
			if (TextUtils.isEmpty(message)) {
				Logger.debug("AssignPersonilizedMessageDialog", "click on save button but message is empty.");
				return;
			}
			((PersonalizedContactList) getActivity()).setContactsMessage(contactsLookup, message);
			dismiss();
		}

	}


	// Method to create and return the alert dialog
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (Logger.enabled)
			Logger.info("AssignPersonilizedMessageDialog", "AssignPersonilizedMessageDialog");

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		context = getContext();
		Bundle args = getArguments();

		LayoutInflater factory = getActivity().getLayoutInflater();

		View dialogView = factory.inflate(
				R.layout.assign_personilized_message_dailog, null);
		messageEditText = (EditText) dialogView.findViewById(ViewIds.assign_message);

		String title = "";

		messageType = args.getInt("type");

		// The title names one contact only when exactly one lookup key is given. Null, zero or
		// several keys use the generic "all chosen contacts" text; for example, {"k1","k2"} gives
		// the generic title.
		if (messageType == 1111) {
			contactsLookup = args.getStringArray("contacts_lookup");

			String name;
			if (contactsLookup == null || contactsLookup.length == 0 || contactsLookup.length > 1) {
				name = null;
			}  else {
				String lookup = contactsLookup[0];
				name = lookup;
			}

			if (TextUtils.isEmpty(name))
				name = getResources().getString(R.string.all_choosed_contacts);
			else {
				ContactHelper contactsHandler = ContactHelper.getInstance(context);
				// The single lookup key is turned into displayable contact info through
				// ContactHelper.
				name = contactsHandler.getContactInfo(name);
			}
					

			String templ1 = getString(R.string.assign_message_dialog_title);
			// Fills the name in by plain text replacement of "%s", not by String.format.
			title = templ1.replace("%s", name);

			builder.setPositiveButton(R.string.btn_ok, new ContactsMessageClickListener());

		} else if (messageType == 1112) {
			groupId = args.getLong("group_id");
			String name = args.getString("group_name");
			String templ1 = getString(R.string.assign_message_dialog_title);
			title = templ1.replace("%s", name);

			builder.setPositiveButton(R.string.btn_ok, new GroupMessageClickListener());
		} else if (messageType == 1113) {
			long contactId = args.getLong("contact_id");
			String name = args.getString("display_name");
			messageId = args.getInt("message_id");
			String personilizedMessage = args.getString("personilized_message");
			
			// Only edit mode starts with text already in the field.
			messageEditText.setText(personilizedMessage);

			String templ1 = getString(R.string.edit_message_dialog_title);
			title = templ1.replace("%s", name);

			builder.setPositiveButton(R.string.btn_save, new UpdateMessageClickListener());
		}

		// For an unknown type, the title stays empty and no positive button is added.
		builder.setTitle(title);

		builder.setView(dialogView);


		builder.setCancelable(false);
		builder.setNegativeButton(R.string.btn_cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismiss();
			}
		});

		return builder.create();
	}

}
