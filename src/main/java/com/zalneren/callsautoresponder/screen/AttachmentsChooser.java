/*
 * Lets the user pick a video, image or audio item from another app and returns its URI to the
 * caller. Each button calls openChooser with a MIME type and a request code: 1 for video, 2 for
 * image, 3 for audio. openChooser builds a PICK or GET_CONTENT intent and launches it for a
 * result. onActivityResult turns the request code into an ExtraType extra, puts the chosen URI on
 * the launching intent and returns that intent as this activity's result before finishing.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import app.logging.Logger;

public class AttachmentsChooser extends BaseActivity {

	private View videoButton;
	private View imageButton;
	private View audioButton;

	/**
	 * Video uses a plain PICK intent, audio uses GET_CONTENT, and any other type goes through a
	 * system chooser titled chooserTitle. In every branch a missing handler is only logged, and
	 * this screen stays open.
	 */
	private void openChooser(String type, String chooserTitle, int requestCode) {
		if (Logger.enabled) Logger.debug("AttachmentsChooser", "openCooserByType type " + type + " cooserTitle " + chooserTitle + " requestCode " + requestCode);
		Intent target;
		if("video/*".equals(type)){
            target = new Intent("android.intent.action.PICK");
            target.setType(type);
	        try {		    		
	    		startActivityForResult(target, requestCode);
	    	    
	    	} catch(ActivityNotFoundException e) {
	    		if (Logger.enabled) Logger.error("AttachmentsChooser", "ActivityNotFoundException ", e);
	    	}
		} else if("audio/*".equals(type)){
            target = new Intent(Intent.ACTION_GET_CONTENT);
            target.setType(type);
	        try {		    		
	    		startActivityForResult(target, requestCode);
	    	    
	    	} catch(ActivityNotFoundException e) {
	    		if (Logger.enabled) Logger.error("AttachmentsChooser", "ActivityNotFoundException ", e);
	    	}
		} else {
			target = new Intent(Intent.ACTION_PICK);
			target.setType(type);
		

	    	try {
	    		startActivityForResult(Intent.createChooser(target, chooserTitle), requestCode);
	    	    
	    	} catch(ActivityNotFoundException e) {
	    		if (Logger.enabled) Logger.error("AttachmentsChooser", "ActivityNotFoundException ", e);
	    	}
		}
	}

	@Override
	protected boolean initContent(Bundle saveInstanceState) {
    	if (Logger.enabled) Logger.debug("AttachmentsChooser", "initialization");

		setContentView(R.layout.attachment_chooser);
		
		videoButton = (View)findViewById(ViewIds.video_att);
		imageButton = (View)findViewById(ViewIds.image_att);
		audioButton = (View)findViewById(ViewIds.audio_att);
		
		videoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChooser("video/*", getString(R.string.select_video), 1);
			}
		});
		
		imageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChooser("image/*", getString(R.string.select_picture), 2);
			}
		});
		
		audioButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openChooser("audio/*", getString(R.string.select_audio), 3);
			}
		});
		
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown on this screen.
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Logger.enabled) Logger.debug("AttachmentsChooser", "onActivityResult requestCode " + requestCode + " resultCode " + resultCode + " data " + data);
		// Stays -1 for any request code other than 1, 2 or 3.
		int extraType = -1;
	    if(resultCode == RESULT_OK && data != null) {
	    	Uri uri = data.getData();
        	switch (requestCode) {
        	// Request codes map one to one: an image pick started with code 2 returns ExtraType 2.
        	case 1:
        		extraType = 1;
        		break;	       
        	case 2:
        		extraType = 2;
        		break;
        	case 3:
        		extraType = 3;
        		break;
        	}
		      
    	    // Reusing the launching intent sends its existing extras back along with ExtraType and
    	    // the URI.
    	    Intent intent = getIntent();
    	    intent.putExtra("ExtraType", extraType);
    	    intent.setData(uri);

	    	setResult(resultCode, intent);
    	    finish();
	    } else {
	    	// Canceled or empty results are passed on with the same result code and no data.
	    	setResult(resultCode);
    	    finish();
	    }
	}

}
