/*
 * Supplies the feature-specific parts of the Request form: setTypeViews puts the feature caption
 * and icon into the views the parent passes, and setRequestType sets the inherited requestType
 * field.
 */
package com.zalneren.callsautoresponder.screen;

import android.widget.ImageView;
import android.widget.TextView;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;

/**
 * Feature request form. requestType 1 is sent as "feature".
 */
public class FeatureRequest extends Request {

    @Override
    protected void setTypeViews(TextView captionView, ImageView typeImageView, Integer widgetId) {
        captionView.setText(R.string.feature_request_text);
        typeImageView.setImageResource(DrawableIds.ic_menu_feature_request);
    }

    @Override
    protected void setRequestType() {
        requestType = 1;
    }
}
