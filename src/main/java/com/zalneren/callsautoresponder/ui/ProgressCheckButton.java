/*
 * Compound view that shows one of four children, a loading spinner or the ok, error and block
 * buttons, and cross-fades between them. init inflates the layout and shows only the spinner. Each
 * setState then picks the child for that state and fades it in while the previously active child
 * fades out over switchDuration ms. activeView tracks the child last faded in and stays null until
 * the first setState.
 */
package com.zalneren.callsautoresponder.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import app.logging.Logger;

public class ProgressCheckButton extends FrameLayout {

    private static final String LOG_TAG = ProgressCheckButton.class
            .getSimpleName();

    private View activeView;
    private ImageButton okButton, errorButton, blockButton;
    private ProgressBar loadingSpinner;
    private int state;
    /**
     * Fade length in ms, used for both the fade-in and the fade-out.
     */
    private int switchDuration;

    public ProgressCheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        state = 0;

        switchDuration = 1000;

        init(context, attrs);
    }

    private void switchView(final View oldView, final View newView) {
        activeView = newView;

        if (newView != null) {
            // Setting alpha 0 before making the view visible avoids a flash at full opacity.
            newView.setAlpha(0);
            newView.setVisibility(View.VISIBLE);
            newView.animate().alpha(1f).setDuration(switchDuration)
                    .setListener(null);
        }
        if (oldView != null)
            oldView.animate().alpha(0f).setDuration(switchDuration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // INVISIBLE keeps the view's layout space, so the overlapping children
                            // do not cause a reflow.
                            oldView.setVisibility(View.INVISIBLE);
                        }
                    });
        else Logger.info(LOG_TAG, "oldView=NULL");
    }

    // States: 1 loading, 2 ok, 3 error, 4 blocked
    private View viewForState(int state) {
        // Unknown states return null, so switchView only fades out the old child and activeView
        // becomes null.
        View result = null;
        switch (state) {
            case 3:
                result = errorButton;
                break;
            case 1:
                result = loadingSpinner;
                break;
            case 2:
                result = okButton;
                break;
            case 4:
                result = blockButton;
                break;

        }
        return result;
    }

    private void showLoading() {
        okButton.setVisibility(View.INVISIBLE);
        errorButton.setVisibility(View.INVISIBLE);
        blockButton.setVisibility(View.INVISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
    }

    public void init(Context context, AttributeSet attributeSet) {
        inflate(context, R.layout.progress_check_button, this);
        okButton = (ImageButton) findViewById(ViewIds.ok_button);
        errorButton = (ImageButton) findViewById(ViewIds.error_button);
        blockButton = (ImageButton) findViewById(ViewIds.block_button);
        loadingSpinner = (ProgressBar) findViewById(ViewIds.loading_spinner);

        showLoading();
    }

    public void setState(int newState) {
        Logger.info(LOG_TAG, "setState newState=" + newState);
        state = newState;
        if (newState == 1) {
            // On the first call activeView is null, so nothing fades out and the spinner, already
            // visible from init, fades in again.
            switchView(activeView, loadingSpinner);
        } else {
            View newView = viewForState(newState);
            Logger.info(LOG_TAG, "newView=" + newView);
            // Every non-loading state fades out activeView, or the spinner shown by init before
            // the first switch.
            switchView(activeView != null ? activeView : loadingSpinner, newView);
        }
    }
}
