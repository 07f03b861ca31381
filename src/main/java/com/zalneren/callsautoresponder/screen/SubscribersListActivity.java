/*
 * Lists the active subscribers of one subscription, chosen by the subscription_id intent extra,
 * sorted by upper-cased display name. initContent builds the list, its adapter and a
 * ListQueryHandler, runs the parent's initialisation, and then starts an asynchronous query on the
 * subscribers content provider. onCursorLoaded passes the parent's cursor field to the adapter.
 * ContactsAdapter inflates rows with a name, a number and a checkbox whose checked state comes
 * from the parent's selectedIds set. Selecting an item does nothing on this screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.data.AbstractGroupData;
import com.zalneren.callsautoresponder.db.SubscribersContentProvider;
import com.zalneren.callsautoresponder.db.SubscribersTable;
import app.logging.Logger;

public class SubscribersListActivity extends ListSelectedActivity {

	/**
	 * This is -1 when the intent has no subscription_id, and the query still runs with "-1" as its
	 * argument.
	 */
	private int subscriptionId = -1;
	private ContactsAdapter adapter2;
	private ListQueryHandler queryHandler;
	private ListView contactList;

	private void startQuery() {
		if (Logger.DEBUG) {
			Logger.debug("SubscribersListActivity", "query subsribtionId=" + subscriptionId);
		}
		// The id is the only selection argument, so subscribersActiveSelection has to hold exactly
		// one placeholder; Upper() makes the sort case-insensitive, and COLLATE LOCALIZED orders
		// by the device locale.
		String[] params = new String[] { String.valueOf(subscriptionId) };
		queryHandler.startQuery(1, null, SubscribersContentProvider.getSubscribersUri(), SubscribersTable.columns,
				SubscribersTable.subscribersActiveSelection, params, "Upper(display_name) COLLATE LOCALIZED ASC");
	}

	@Override
	protected boolean initContent(Bundle savedInstanceState) {
		setContentView(R.layout.contact_list);
		initToolBarDefault(R.string.status_info, DrawableIds.ic_home_white, true);
		subscriptionId = getIntent().getIntExtra("subscription_id", -1);
		if (Logger.DEBUG) {
			Logger.debug("SubscribersListActivity", "initialization subsribtionId=" + subscriptionId);
		}
		Button addBtn = (Button) findViewById(ViewIds.add_btn);
		Button addGroup = (Button) findViewById(ViewIds.add_group);
		((TextView) findViewById(ViewIds.title)).setText(R.string.subscribers_title);
		queryHandler = new ListQueryHandler(context, this);
		contactList = (ListView) findViewById(ViewIds.contact_list);
		contactList.setAdapter(adapter2 = new ContactsAdapter(context));
		contactList.setItemsCanFocus(false);
		// The parent initialisation runs only once the list and adapter exist, and the query is
		// started after it.
		super.initContent(savedInstanceState);
		startQuery();
		return true;
	}

	@Override
	protected void onItemSelected(AbstractGroupData data) {
	}

	@Override
	protected void onCursorLoaded() {
		// changeCursor closes any previous cursor, so each reload replaces the old one without
		// leaking it.
		adapter2.changeCursor(cursor);
	}

	private class ContactsAdapter extends CursorAdapter {
		LayoutInflater inflater;

		ContactsAdapter(Context context) {
			super(context, null, false);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (Logger.DEBUG) {
				Logger.debug("SubscribersListActivity", "SubscribersAdapter CTOR");
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final int position = cursor.getPosition();
			if (Logger.DEBUG) {
				Logger.debug("SubscribersListActivity", "SubscribersAdapter bindView position=" + position);
			}
			ContactViewHolder views = (ContactViewHolder) view.getTag();
			// Column indexes follow SubscribersTable.columns: 0 is the row id, 2 the phone number
			// and 3 the display name.
			String displName = cursor.getString(3);
			String phoneNumber = cursor.getString(2);
			if (displName == null) {
				displName = "";
			}
			if (Logger.DEBUG) {
				Logger.debug("SubscribersListActivity", "SubscribersAdapter bindView displName=" + displName + " phoneNumber=" + phoneNumber);
			}
			views.nameView.setText(displName);
			views.numberView.setText(phoneNumber);
			// The checkbox state is set only when updateCheckBox reports the row shows one.
			if (updateCheckBox(position, views)) {
				// The row id from column 0 is the key looked up in selectedIds, the same value
				// getItemId returns for this row.
				long contactId = cursor.getLong(0);
				boolean checked = selectedIds.contains(contactId);
				views.checkBox.setChecked(checked);
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			if (Logger.DEBUG) {
				Logger.debug("SubscribersListActivity", "SubscribersAdapter newView");
			}
			// The holder is made once per inflated row and kept as the view's tag, so bindView can
			// reuse it without repeating findViewById.
			View view = inflater.inflate(R.layout.two_str_deleted_list_item, parent, false);
			ContactViewHolder holder = new ContactViewHolder();
			holder.nameView = (TextView) view.findViewById(ViewIds.text1);
			holder.numberView = (TextView) view.findViewById(ViewIds.text2);
			holder.checkBox = (CheckBox) view.findViewById(ViewIds.delete_id);
			holder.divider = view.findViewById(ViewIds.checkbox_delim);
			view.setTag(holder);
			return view;
		}

		/**
		 * Reads the id from column 0 of the row at that position. Any failure, such as a missing
		 * cursor, yields -1 instead of throwing.
		 */
		@Override
		public long getItemId(int position) {
			try {
				Cursor cursor = (Cursor) getCursor();
				cursor.moveToPosition(position);
				return cursor.getLong(0);
			} catch (Exception e) {
				if (Logger.DEBUG) {
					Logger.error("SubscribersListActivity", e.getMessage());
				}
				return -1;
			}
		}
	}

	/**
	 * Adds name and number labels to the checkBox and divider fields that CheckBoxHolder supplies.
	 */
	protected class ContactViewHolder extends CheckBoxHolder {
		TextView nameView;
		TextView numberView;
	}
}
