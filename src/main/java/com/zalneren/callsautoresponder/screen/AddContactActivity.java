/*
 * Collects a first name, last name and mobile number and creates a contact through ContactHelper,
 * using the group and account passed in the launching intent. initContent reads the intent extras,
 * inflates the form and wires the buttons. The save button checks the input in saveContact and
 * then starts SaveContactTask, which shows a non-cancelable progress dialog, writes the contact
 * off the UI thread and finishes the activity. Cancel finishes with RESULT_CANCELED instead.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import app.logging.Logger;
import com.zalneren.callsautoresponder.db.ContactHelper;

import java.lang.ref.WeakReference;

public class AddContactActivity extends BaseActivity {

	/**
	 * Stays -1 when the launching intent has no groupId extra, and is passed unchanged to
	 * createContactInGroup.
	 */
	private long groupId = -1;
	private String accountName;
	private String accountType;
	private EditText firstNameField;
	private EditText lastNameField;
	private EditText mobileField;
	private Button saveButton;
	private Button cancelButton3;

	private void setupListeners() {
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveContact();
			}
		});
		
        cancelButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // RESULT_CANCELED with an empty Intent tells the caller that nothing was saved.
		        setResult(RESULT_CANCELED, new Intent());
		        finish();
			}
		});
	}
	
	@Override
	protected boolean initContent(Bundle saveInstanceState) {
        final Intent intent = getIntent();
        // Missing extras leave groupId at -1 and the account fields null; nothing checks them
        // here, so these values go straight to the save task.
        groupId = intent.getLongExtra("groupId", -1);
        accountName = intent.getStringExtra("accountName");
        accountType = intent.getStringExtra("accountType");
        
        if (Logger.enabled) Logger.debug("AddContactActivity", "initialization AddContactActivity"
        		+ " groupId=" + groupId + " accountName="+ accountName);

		// The layout must be inflated before findViewById; otherwise the fields below stay null
		// and setupListeners would fail on them.
		setContentView(R.layout.add_contact);
        initToolBarDefault(R.string.add_new_contact, DrawableIds.ic_home_white, false);
		firstNameField = (EditText)findViewById(ViewIds.first_name);
	    lastNameField = (EditText)findViewById(ViewIds.last_name);
	    mobileField = (EditText)findViewById(ViewIds.mobile_phone);
	    saveButton = (Button)findViewById(ViewIds.btn_save);
	    cancelButton3 = (Button)findViewById(ViewIds.btn_cancel);
	    // Listeners are attached last because they dereference saveButton and cancelButton3, which
	    // are assigned just above.
	    setupListeners();
	    
		return true;
	}

    protected void saveContact() {
    	String firstName = firstNameField.getText().toString();
    	String lastName = lastNameField.getText().toString();
    	String mobile = mobileField.getText().toString();
    	// A contact needs at least one name part: "Ann" with an empty last name passes, but when
    	// both are empty dialog 45 is shown and the save stops.
    	if(TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)){
    		showInfoDialog(45, R.string.error, R.string.please_input_name);
    		return;
    	}
    	// The mobile number is required on its own; any non-empty text passes, with no format
    	// check.
    	if(TextUtils.isEmpty(mobile)){
    		showInfoDialog(46, R.string.error, R.string.please_input_phone);
    		return;
    	}
    	// The texts are read here on the UI thread and handed to the task, so the background
    	// thread never touches the EditText views.
    	new SaveContactTask(context, firstName, lastName, mobile, groupId, accountName, accountType).execute();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Runs the insert off the UI thread; the dialog is shown in onPreExecute and dismissed in
	 * onPostExecute, both of which run on the UI thread.
	 */
	private class SaveContactTask extends AsyncTask<Void, Void, Boolean> {
	  private final ProgressDialog progressDialog = new ProgressDialog(AddContactActivity.this);
	  private WeakReference<Context> contextRef = null;
	  private WeakReference<String> firstNameRef = null;
	  private WeakReference<String> lastNameRef = null; 
	  private WeakReference<String> mobileRef = null;
	  private WeakReference<Long> groupIdRef = null;
      private WeakReference<String> accountNameRef = null; 
	  private WeakReference<String> accountTypeRef = null;
	  /**
	   * Holds strong references to the same six argument objects, so their weak references cannot
	   * be cleared while this task exists; the context is not among them.
	   */
	  private final Object[] heldArgs;

	  SaveContactTask(Context context, String firstName, String lastName, String mobile, long groupId, String accountName, String accountType) {
		  contextRef = new WeakReference<>(context);
		  firstNameRef = new WeakReference<>(firstName);
		  lastNameRef = new WeakReference<>(lastName);
		  mobileRef = new WeakReference<>(mobile);
		  // Boxed once so that groupIdRef and heldArgs refer to the same Long object.
		  Long boxedGroupId = groupId;
		  groupIdRef = new WeakReference<>(boxedGroupId);
		  accountNameRef = new WeakReference<>(accountName);
		  accountTypeRef = new WeakReference<>(accountType);
		  heldArgs = new Object[] {firstName, lastName, mobile, boxedGroupId, accountName, accountType};
	  }
	  
	  @Override
      protected Boolean doInBackground(Void... arg0) {
          Context context = contextRef.get(); 
		  String firstName = firstNameRef.get();
		  String lastName = lastNameRef.get();
		  String mobile = mobileRef.get();
		  Long groupId = groupIdRef.get();
		  String accountName = accountNameRef.get();
		  String accountType = accountTypeRef.get();
		  // The Boolean returned by createContactInGroup becomes the result passed to
		  // onPostExecute.
		  return ContactHelper.getInstance(context).createContactInGroup(firstName, lastName, mobile, groupId, accountName, accountType);
      }

      @Override
      protected void onPostExecute(Boolean result) {
          if (progressDialog.isShowing()) {
              progressDialog.dismiss();
          }
          // The result is not acted on, so a failed save closes the screen the same way as a
          // successful one.
          finish();
      }

      @Override
      protected void onPreExecute() {
          progressDialog.setMessage(getResources().getString(R.string.wait));
          // Not cancelable, so the user cannot dismiss it with Back while the insert runs.
          progressDialog.setCancelable(false);
          progressDialog.show();
      }
  }
	
	
}
