/*
 * Feedback screen for a bad rating: it shows the bad-rating caption with the bug-report icon and
 * uses request type 3, which Request sends as a "bug" report.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.ImageView;
import android.widget.TextView;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;

public class SendBadRaiting extends Request {

    @Override
    protected void setTypeViews(TextView captionView, ImageView typeImageView, Integer widgetId) {
        captionView.setText(R.string.bad_rating_text);
        typeImageView.setImageResource(DrawableIds.ic_menu_bug_report);
    }

    @Override
    protected void setRequestType() {
        requestType = 3;
    }

}
