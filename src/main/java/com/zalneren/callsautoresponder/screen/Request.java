/*
 * Base screen that sends a text request to the server. A subclass fixes the request kind and fills
 * the caption and icon; this class builds the form and submits it. initContent calls
 * setRequestType first, then inflates the shared layout and lets the subclass fill the type views.
 * Tapping send builds the text, hands it to ServerRequestService and closes the screen.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.service.ServerRequestService;

public abstract class Request extends BaseActivity {

    /**
     * Set by setRequestType before the layout is built. Values 1 and 4 map to their own server
     * types; every other value is sent as "bug".
     */
    protected int requestType;
    /**
     * Fills the caption and icon for the concrete request kind; initTypeViews calls it once the
     * layout is inflated.
     */
    protected abstract void setTypeViews(TextView captionView, ImageView typeImageView, Integer widgetId);
    protected abstract void setRequestType();

    EditText nameField;
    EditText messageField;
    EditText emailField;

    /**
     * Send closes the screen after sendRequest whether or not a request was submitted.
     */
    private void setupButtons() {
        Button btnSend = (Button) findViewById(ViewIds.btn_send);
        Button btnCancel = (Button) findViewById(ViewIds.btn_cancel);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRequest();
                finish();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        setRequestType();
        setContentView(R.layout.request);
        initTypeViews();
        nameField = (EditText) findViewById(ViewIds.name);
        messageField = (EditText) findViewById(ViewIds.user_msg);
        emailField = (EditText) findViewById(ViewIds.email);
        nameField.setVisibility(getNameVisibility());
        setupButtons();
        return true;
    }

    protected void initTypeViews() {
        TextView txtOptionDesc = (TextView) findViewById(ViewIds.text);
        ImageView iconImageView = (ImageView) findViewById(ViewIds.type_image);
        Integer widgetId = -1;
        setTypeViews(txtOptionDesc, iconImageView, widgetId);
        initToolBarDefault(widgetId, -1, false);
    }

    protected void sendRequest() {
        if(messageField == null || messageField.getText() == null || TextUtils.isEmpty(messageField.getText().toString()) ) {
            finish();
        }

        String type;
        if(requestType == 1) {
            type = "feature";
        } else if(requestType == 4) {
            type = "diagnostic_report";
        } else {
            type = "bug";
        }

        String messageText = messageField.getText().toString();
        String email = null;
        if(emailField != null && emailField.getText() != null) {
            email = emailField.getText().toString();
        }

        StringBuilder builder = new StringBuilder();

        if(!TextUtils.isEmpty(email)) {
            builder.append(" email: ");
            builder.append(email);
            builder.append(" ");
        }
        builder.append(messageText);

        appendExtraInfo(builder);

        // Nothing is submitted when the message text is empty, even if an email or extras were
        // added.
        if(!TextUtils.isEmpty(messageText)) {
            ServerRequestService.startRequest(this, type, builder.toString());
            Snackbar.make(findViewById(android.R.id.content), R.string.toast_report_sent, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Hook for subclasses to append text after the message; it adds nothing by default.
     */
    protected void appendExtraInfo(StringBuilder builder) {
    }

    /**
     * The name field stays hidden unless a subclass returns another visibility.
     */
    protected int getNameVisibility() {
        return View.GONE;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
