/*
 * Sends a diagnostic report through the inherited Request screen, listing the diagnostic steps
 * that failed. onCreate reads six step flags from the intent, and appendExtraInfo appends the
 * title of each step whose flag is false. A receiver registered with LocalBroadcastManager
 * dismisses the progress dialog on the UI thread when the server-request-finish broadcast arrives,
 * and onDestroy unregisters it.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;

public class DiagnosticReport extends Request {
	
	// one result per diagnostic step
	private boolean [] stepResults = new boolean[6];
	
	private ServerfRequestFinishReceiver requestReceiver;
		

@Override
protected void setRequestType() {
	this.requestType = 4;
}

@Override
protected void appendExtraInfo(StringBuilder sb){
	sb.append(" ").append( "Following diagnostic tests is failed:" );
	
	// A missing step extra defaults to false in onCreate, so it is reported as failed.
	for(int i = 0; i < 6; ++i ){
		if( !stepResults[i] ){
			sb.append(" ").append(Diagnostic.stepTitles[i] );
		}
	}
}

@Override
protected void setTypeViews(TextView typeTextView, ImageView imageView, Integer formatType){
	typeTextView.setText(R.string.diagnostic_sent_text);
	imageView.setImageResource(DrawableIds.ic_menu_bug_report);
}

@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
	
	final Intent intent = getIntent();
	
	for(int i = 0; i < 6; ++i ){
		this.stepResults[i] = intent.getBooleanExtra("result_step_" + i, false);
	}
	
	final IntentFilter filter = new IntentFilter("com.zalneren.callsautoresponder.SERVER_REQUEST_FINISH");
	// With a data scheme set, the filter matches only broadcasts that carry an http data URI.
	filter.addDataScheme("http");
	
	requestReceiver = new ServerfRequestFinishReceiver();
	
	LocalBroadcastManager.getInstance(this).registerReceiver(requestReceiver, filter);
}

private class ServerfRequestFinishReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        Logger.debug("DiagnosticReport", "UploadLogsStateReceiver.onReceive FINISH");
        
        // The dialog is touched only from the UI thread, because the receiver may be called
        // elsewhere.
        runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				dismissProgressDialog();
			}
		});

    }
}

@Override
protected void onDestroy() {
	// Also clears the field, so a second call does not unregister the receiver again.
	if( requestReceiver != null ){
		LocalBroadcastManager.getInstance(this).unregisterReceiver(requestReceiver);
		requestReceiver = null;
	}
	super.onDestroy();
}

@Override
protected int getNameVisibility(){
	return View.VISIBLE;
}


}
