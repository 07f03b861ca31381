/*
 * Bug report variant of the Request screen: it shows the bug report label and icon and sets
 * requestType to 2.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.ImageView;
import android.widget.TextView;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;

public class BugReport extends Request {

    @Override
    protected void setTypeViews(TextView itemView, ImageView imageView, Integer type) {
        itemView.setText(R.string.bug_report_text);
        imageView.setImageResource(DrawableIds.ic_menu_bug_report);
    }

    @Override
    protected void setRequestType() {
        requestType = 2;
    }

}
