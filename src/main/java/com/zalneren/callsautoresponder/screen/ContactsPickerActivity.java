/*
 * Lets the user pick contacts, either from the aggregated contacts that have a phone number or
 * from the raw contacts of one account named in the intent extras, with a live name search. Each
 * refresh starts an asynchronous query through the inherited query handler, and onCursorLoaded
 * hands the inherited cursor to the adapter. In multi-select mode each checkbox adds or removes a
 * key in selectedIds2, and the Add button returns those keys as the "contactsIds" extra. In
 * pickContactNumber mode, tapping a name looks up that contact's phone numbers and returns one as
 * "contactPhoneNumber". No query runs until READ_CONTACTS is held.
 */
package com.zalneren.callsautoresponder.screen;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.data.AbstractGroupData;

import java.util.ArrayList;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

public class ContactsPickerActivity extends ListSelectedActivity {
	
	private EditText searchEdit;
	private ImageButton cancelSearchButton;
	private Button addButton;
	private Button addGroupButton;
	private View bottomButtons;
	/**
	 * Text typed in the search field: null until the first edit and "" after cancel, and
	 * TextUtils.isEmpty treats both as no filter.
	 */
	private String searchString;
	/**
	 * When empty or absent, the aggregated contacts are listed and keyed by lookup key; otherwise
	 * the raw contacts of this account are listed and keyed by _ID.
	 */
	private String accountName;
	private String accountType;
	private boolean pickContactNumber;
	
    private ListSelectedActivity.ListQueryHandler queryHandler;
    private ListView contactList;
    private ContactsAdapter contactsAdapter;
    /**
     * Keys of the checked rows in the order they were checked; the add path checks contains first,
     * so a key is never stored twice.
     */
    private ArrayList<String> selectedIds2 = new ArrayList<String>();
    
    /**
     * Gates refreshQuery; set from the initial permission check or a later grant.
     */
    private boolean hasContactsPermission = false;
    
    /**
     * Returns null rather than an empty array so the Add handler can show the no-selection warning
     * instead of returning an empty result.
     */
    private String [] getSelectedIds2(){
    	if(null != selectedIds2 && selectedIds2.isEmpty()){
    		return null;
    	}
    	
    	String [] selIds = new String [selectedIds2.size()];
    	
    	for(int i=0; i<selectedIds2.size(); i++){
    		selIds[i] = selectedIds2.get(i);
    	}
  	
    	return selIds;
    }
    
    protected class ContactViewHolder {
    	TextView nameView;
    	CheckBox checkBox;

    }
    
    /**
     * Starts with no cursor; newView builds each row once with a ContactViewHolder tag, and
     * bindView refills recycled rows.
     */
    private class ContactsAdapter extends CursorAdapter {
        LayoutInflater inflater;

        ContactsAdapter(Context context) {
            super(context, null, false);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ContactViewHolder tag = (ContactViewHolder) view.getTag();
            // Columns 0 and 1 are _ID and display name in both projections, but column 2 (the
            // lookup key) exists only in the aggregated-contacts projection, so it is read only
            // when accountName is empty.
            final String id = cursor.getString(0);
            final String name = cursor.getString(1);
            String _idtmp = id;
            try {
            	if(TextUtils.isEmpty(accountName)) {
            		_idtmp = cursor.getString(2);// field "lookup"
            	} else {
            		_idtmp = null;
            	}
            } catch (Exception e) {
            	Logger.logException("ContactsPickerActivity", "contact lookup extract failed", e);
            	// If the lookup key cannot be read, the row is keyed as "Default", so every such
            	// row shares one selection state.
            	_idtmp = "Default";
            }
            
            // In account mode the raw contact _ID replaces the null set above and becomes the
            // selection key.
            if(!TextUtils.isEmpty(accountName)) {
            	_idtmp = id;
            }
            
            final String lookupKey = _idtmp;
            
            tag.nameView.setText(name);
            
            tag.checkBox.setVisibility(pickContactNumber ? View.GONE : View.VISIBLE);
            
            // The checkbox is hidden in this mode, and the row's _ID is passed on, which matches
            // the CONTACT_ID or RAW_CONTACT_ID column used in chooseNumberForContact.
            if(pickContactNumber) {
            	tag.nameView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {	
						chooseNumberForContact(id);
					}
				});
            	
            } else {
	            tag.checkBox.setOnCheckedChangeListener(
	            		new OnCheckedChangeListener() {
	                        @Override
	                        public void onCheckedChanged(CompoundButton buttonView,
	                                boolean isChecked) {
	                        	Logger.info("ContactsPickerActivity", "onCheckedChanged for id="+lookupKey + " isChecked="+isChecked);
	                        	if(isChecked){
		    						if(!selectedIds2.contains(lookupKey)){
		    							selectedIds2.add(lookupKey);
		    						}
		    					} else {
		    						selectedIds2.remove(lookupKey);
		    					}
	                        }
	                    });
	            
	
	            // Runs after the new listener is attached because the view is recycled. If the
	            // state were set first, the previous row's listener would add or remove that row's
	            // key. Any callback this fires now only re-applies the state already stored for
	            // lookupKey.
	            tag.checkBox.setChecked(isSelected(lookupKey));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View view = inflater.inflate(R.layout.simple_list_item, parent, false);
            ContactViewHolder viewHolder = new ContactViewHolder();            
            viewHolder.nameView = (TextView)view.findViewById(ViewIds.text);
            viewHolder.checkBox = (CheckBox)view.findViewById(ViewIds.check);

            view.setTag(viewHolder);
            return view;
        }
    }
    
    /**
     * Maps a Phone.TYPE value to a label resource; any type other than mobile, home or work, such
     * as a custom type, gets the "other" label.
     */
    private int getPhoneTypeLabel(final int type) {
    	switch(type){
    	case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
    		return R.string.mobile_phone_type;
    	case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
    		return R.string.home_phone_type;
    	case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
    		return R.string.work_phone_type;
    	default:
    		return R.string.other_phone_type;
    	}
    }
    
    /**
     * Called on every resume, on each search edit, on cancel and after the permission is granted;
     * the account setting decides which table is queried.
     */
    private void refreshQuery(){
        if(!hasContactsPermission) {
        	return;
        }
        
        if(TextUtils.isEmpty(accountName)) {
        	queryContacts();
        } else {
        	queryRawContactsByAccount();
        }
	}
    
    private void queryContacts() {
    	if(Logger.DEBUG){
        	Logger.info("ContactsPickerActivity", "query native Contacts _searchStr="+searchString);
        }
        
        StringBuilder selectionSb = new StringBuilder();
        
        // An empty search lists all contacts. Otherwise the encoded text is appended to the filter
        // URI and the provider does the name matching; for example, "Ann" becomes the path segment
        // after .../filter/.
        Uri uri = TextUtils.isEmpty(searchString) ? ContactsContract.Contacts.CONTENT_URI
        	    : Uri.withAppendedPath(
        	    			ContactsContract.Contacts.CONTENT_FILTER_URI,
        	            Uri.encode(searchString));
 
        if (Logger.DEBUG) {
            Logger.info("ContactsPickerActivity", "query native uri="+uri.toString());
        }
        
        // Keeps only contacts that have at least one phone number.
        selectionSb.append(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER).append("=1");
        
        String [] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, 
        		ContactsContract.Contacts.LOOKUP_KEY};
        // Token 1 with no cookie. Sorting on the upper-cased name with the localized collation
        // keeps names that differ only in case next to each other.
        queryHandler.startQuery(1, null,
        		uri, projection,
                selectionSb.toString(), null, "Upper(" + ContactsContract.Contacts.DISPLAY_NAME
                + ") COLLATE LOCALIZED ASC");
    }
    
    private void queryRawContactsByAccount() {
    	if(Logger.DEBUG) {
    		Logger.info("ContactsPickerActivity", "queryRawContactsByAccount accountName="+accountName + " accountType="+accountType);
    	}
    	// The account name and type query parameters limit the raw contacts to that account.
    	Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
              .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
              .appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
              .build();
    	StringBuilder selectionSb = new StringBuilder();
   	 
        // Skips raw contacts marked as deleted. Account mode has no phone-number condition, unlike
        // queryContacts.
        selectionSb.append(RawContacts.DELETED).append("<>1");
      // additional filter
        appendSearchFilter(selectionSb);
		
        // No lookup column here, which matches bindView keying account rows by _ID.
        String [] projection = {RawContacts._ID, RawContacts.DISPLAY_NAME_PRIMARY};
        queryHandler.startQuery(1, null,
        		rawContactUri, projection,
        		selectionSb.toString(), null, "Upper(" + RawContacts.DISPLAY_NAME_PRIMARY
                + ") COLLATE LOCALIZED ASC");
    }
    
    private void setCanceledResult(){
    	Intent res = new Intent();
    	
		setResult(Activity.RESULT_CANCELED, res);
		finish();
    }
    
    private void returnPhoneNumber(final String phoneNumber){
    	Intent res = new Intent();
    	res.putExtra("contactPhoneNumber", phoneNumber);
    	
		setResult(Activity.RESULT_OK, res);
		finish();
    }
    
    /**
     * Queries the phone rows synchronously on the UI thread. Exactly one row is returned at once;
     * any other count, zero included, goes to the list branch and builds a dialog with that many
     * entries.
     */
    private void chooseNumberForContact(final String contactId) {	
    	Logger.info("ContactsPickerActivity", "showChooseNumberDialog contactId="+contactId);
    	
    	Uri phoneUri = CommonDataKinds.Phone.CONTENT_URI;
		
		ContentResolver cr = context.getContentResolver();
		
		Cursor c = null;
		
		String [] projection = { CommonDataKinds.Phone.NUMBER, CommonDataKinds.Phone.TYPE };
		
		// contactId comes from column 0 of the contacts or raw contacts cursor, the numeric _ID, so it is
		// concatenated without quoting.
		String selectionStr = (TextUtils.isEmpty(accountName) ? CommonDataKinds.Phone.CONTACT_ID
				: CommonDataKinds.Phone.RAW_CONTACT_ID)+"="+contactId;
		
		try {
		
		  c = cr.query(phoneUri, projection, selectionStr, null, null);			
		
		  if(null == c){
				setCanceledResult();
				return;
			}
			
		  final int count = c.getCount();
		  int i=0;
		
		  if(count == 1){
			   c.moveToFirst();
			
			   final String tmpPhoneNumber = c.getString(0);
			   returnPhoneNumber(tmpPhoneNumber);
			
		  } else {
		  
			   // Both arrays are sized by count, and the loop starts before the first row, so
			   // indices 0 to count-1 are filled in cursor order. For example, a mobile and a work
			   // number give two entries, each formatted as the number followed by its label in
			   // parentheses.
			   final String [] items = new String[count];
			
			   final String [] phoneNumbers = new String[count];
			
			   while(c.moveToNext()) {
			        final String tmpPhoneNumber = c.getString(0);// PHONE NUMBER
			        final int type = c.getInt(1);// PHONE NUMBER TYPE
			        Logger.debug("ContactsPickerActivity", "next phone="+tmpPhoneNumber+ " type="+type);
			        items[i] = tmpPhoneNumber + " (" + context.getString (getPhoneTypeLabel(type)) +")";
			        phoneNumbers[i] = tmpPhoneNumber;
			        i++;
			   }
			        	 
			   showPhoneListDialog(items, phoneNumbers);
		  }
		} catch(Exception e) {
			Logger.error("ContactsPickerActivity", "showChooseNumberDialog exception="+e.getMessage());
		 
		} finally {
			// Runs on every path, including after returnPhoneNumber has already called finish.
			if(c !=null){
		    	c.close();
		    }
		}
    }
    
    /**
     * items and phoneNumbers are parallel arrays, so the tapped position indexes the raw number.
     */
    private void showPhoneListDialog(final String [] items, final String [] phoneNumbers){
    	Logger.debug("ContactsPickerActivity", "showPhoneListDialog");
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(ContactsPickerActivity.this);
    	builder.setTitle(R.string.choose_number);
    	
    	builder.setItems(items, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(Logger.DEBUG){
					Logger.info("ContactsPickerActivity", "Chosed which="+which + " phone number="+phoneNumbers[which]);	
				}
				
				returnPhoneNumber(phoneNumbers[which]);
			}
		});
    	
    	AlertDialog alert = builder.create();
    	alert.show();

    }
    
    private void returnContactIds(final String [] contactIds){
    	Intent res = new Intent();
    	
    	res.putExtra("contactsIds", contactIds);
    	
		setResult(Activity.RESULT_OK, res);
		finish();
    }
    
    /**
     * Used only for raw contacts. The lowered text is wrapped in % wildcards; for example, a
     * search for O'Neil appends " AND display_name LIKE '%o''neil%'" using the primary display
     * name column.
     */
    private void appendSearchFilter(StringBuilder selectionSb) {
		if(TextUtils.isEmpty(searchString)) {
			return;
		}
		
		selectionSb.append(" AND ");
		selectionSb.append(RawContacts.DISPLAY_NAME_PRIMARY);
		selectionSb.append(" LIKE '%");
		// quotes are doubled so the search text stays inside the SQL literal
		selectionSb.append(searchString.toLowerCase().replace("'", "''"));
		selectionSb.append("%'");		
	}
	
	
		
@Override
protected boolean initContent(Bundle savedInstanceState) {
		
	if(Logger.DEBUG){
	Logger.info("ContactsPickerActivity", "initialization");
	}
	// Returns whether the permission is already held. Otherwise the answer arrives in
	// onRequestPermissionsResult under the same request code 15.
	hasContactsPermission = requestPermissionsIfNeeded(15,
			new String [] {Manifest.permission.READ_CONTACTS}, true);
	
	setContentView(R.layout.contact_list);
	initToolBarDefault(R.string.choose_contacts, DrawableIds.ic_home_white, false);
	
	final Intent intent = getIntent();
	accountName = intent.getStringExtra("accountName");
	accountType = intent.getStringExtra("accountType");
	pickContactNumber = intent.getBooleanExtra("pickContactNumber", false);
	
	findViewById(ViewIds.search_layout).setVisibility(View.VISIBLE);
	searchEdit = (EditText)findViewById(ViewIds.searchEdit);
	cancelSearchButton = (ImageButton)findViewById(ViewIds.cancelSearchButton);
	addButton  = (Button)findViewById(ViewIds.adds_btn);
	addGroupButton  = (Button)findViewById(ViewIds.add_group);
	bottomButtons = findViewById(ViewIds.bottom_buttons);
	bottomButtons.setVisibility(View.GONE);
	addGroupButton.setVisibility(View.GONE);
	addButton.setText(R.string.btn_add);
	
	// Every keystroke stores the text and re-runs the query immediately.
	searchEdit.addTextChangedListener(new TextWatcher() {
	
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
				searchString = cs.toString();
				refreshQuery();
				
			}
	
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
	
			@Override
			public void afterTextChanged(Editable s) {
				
			}
			
		});
	
	

	cancelSearchButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The field is cleared after searchString is reset, so the watcher's own refresh
				// also sees an empty filter.
				searchString = "";
				searchEdit.setText("");
				refreshQuery();		
			}
		});
	
	addButton.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(Logger.DEBUG){
				Logger.info("ContactsPickerActivity", "onClick Add button.");	
			}
			final String [] idList = getSelectedIds2();
			
			if(null == idList){
				showInfoDialog(47, R.string.warning_title, R.string.dlg_msg_no_selected_contacts);
				return;
			}
			
			// The ids are lookup keys or raw contact _IDs depending on account mode, as chosen in
			// bindView.
			returnContactIds(idList);
		}
	});
		
    queryHandler = new ListSelectedActivity.ListQueryHandler(context, this);
    contactList = (ListView) findViewById(ViewIds.contact_list);
    contactsAdapter = new ContactsAdapter(context);
    contactList.setAdapter(contactsAdapter);
    
    super.initContent(savedInstanceState);
    
    return true;
	}
    
@Override
protected void onItemSelected(AbstractGroupData agd) {
	Logger.info("ContactsPickerActivity", "onListItemClick");
	
}

/**
 * Used by bindView to restore each recycled row's checkbox.
 */
public boolean isSelected(final String idStr){
	return !selectedIds2.isEmpty() && selectedIds2.contains(idStr);
}
    
@Override
protected void onCursorLoaded() {
   // changeCursor closes the cursor it replaces.
   contactsAdapter.changeCursor(cursor);
	
}

@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	if(Logger.DEBUG){
		Logger.info("ContactsPickerActivity", "onRequestPermissionsResult requestCode="+requestCode);
	}
	
	switch(requestCode){
	case 15:
	{
		// An empty results array, as when the request is interrupted, is treated as a denial: only
		// a snackbar is shown and the list stays empty.
		if(grantResults.length > 0 
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED){
			hasContactsPermission = true;
			refreshQuery();
		} else {			
			Snackbar.make(findViewById(android.R.id.content),
					R.string.read_contacts_denied, Snackbar.LENGTH_LONG).show();
		}
	}
	break;
	default:
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
	}
}

@Override
protected void onResume() {
	super.onResume();
	// The first resume follows initContent, so this also runs the initial query once the
	// permission is held.
	refreshQuery();
}

@Override
protected void onDeleteModeToggled(final boolean newState){
	super.onDeleteModeToggled(newState);
	
}

}
