/*
 * Asks the user to rate the app with five tappable stars and routes by the chosen rating. A rating
 * of 4 or 5 opens the market listing, 1 to 3 opens the SendBadRaiting screen, and no rating shows
 * a warning dialog. Both the market path and cancelling save the done_share_us setting and send a
 * tracking event.
 */
package com.zalneren.callsautoresponder.screen;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.zalneren.callsautoresponder.data.SettingsHandler;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.utils.MarketOpener;

import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import app.logging.Logger;

public class SupportUs extends Links {

    /**
     * Holds 0 until a star is tapped, then 1 to 5. onVisitWeb uses 0 to detect that no rating was
     * chosen.
     */
    private int selectedRating = 0;

    private class StarClickListener implements View.OnClickListener {

        private int index;

        StarClickListener(int starIndex) {
            index = starIndex;
        }

        @Override
        public void onClick(View v) {
            if (Logger.enabled) Logger.debug("SupportUs", "onClick index=" + index);
            // Example: tapping the third star (index 2) sets rating 3, fills stars 0 to 2 and
            // empties stars 3 and 4.
            selectedRating = index + 1;
            for (int i = 0; i <= index; i++) {
                images[i].setImageResource(DrawableIds.ic_rate_star);
            }
            for (int i = index + 1; i < 5; i++) {
                images[i].setImageResource(DrawableIds.ic_star_empty);
            }
            // High ratings go straight to the market
            if (selectedRating >= 4) {
                rateOnMarket();
                activity.finish();
            }
        }

    }

    /**
     * The done_share_us flag is saved only after the market opens without throwing. On failure a
     * snackbar is shown instead, and the rate event is sent in both cases.
     */
    private void rateOnMarket() {
        try {
            new MarketOpener(context).open();
            SettingsHandler.getInstance(context).saveBoolean("done_share_us", true, true);
        } catch (Exception ex) {
            if (Logger.enabled) Logger.error("SupportUs", "open Market error : " + ex.getMessage(), ex);
            String message = getString(R.string.no_market);
            Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
        }
        sendTrackEvent("ui_action", "button_press", "rate");
    }

    @Override
    protected void initContent() {
        initToolBarDefault(R.string.support_header, DrawableIds.ic_home_white, false);

        titleView.setText(R.string.support_title);
        bodyView.setText(R.string.support_text);
        // All five stars start empty to match selectedRating 0.
        images[0].setImageResource(DrawableIds.ic_star_empty);
        images[1].setImageResource(DrawableIds.ic_star_empty);
        images[2].setImageResource(DrawableIds.ic_star_empty);
        images[3].setImageResource(DrawableIds.ic_star_empty);
        images[4].setImageResource(DrawableIds.ic_star_empty);
        visitWebButton.setText(R.string.support_btn);
    }

    @Override
    protected void onCancel() {
        sendTrackEvent("ui_action", "button_press", "rate_later");
        settings.saveBoolean("done_share_us", true, true);
        super.onCancel();
    }

    @Override
    protected void onVisitWeb() {
        if (selectedRating == 0) {
            AlertDialogFragment dialogFragment = AlertDialogFragment.factory.create(56, R.string.warning, R.string.rate_us_before_text, R.string.btn_ok);
            dialogFragment.setListener(this);
            dialogFragment.show(getSupportFragmentManager(), "alertdialog");
        } else {
            // Uses the same threshold of 4 as the star listener: lower ratings go to the
            // SendBadRaiting screen instead of the market.
            if (selectedRating < 4) {
                Intent intent = new Intent(context, SendBadRaiting.class);
                startActivity(intent);
                finish();
            } else {
                rateOnMarket();
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each listener keeps its star's index, so a tap fills every star up to and including it.
        images[0].setOnClickListener(new StarClickListener(0));
        images[1].setOnClickListener(new StarClickListener(1));
        images[2].setOnClickListener(new StarClickListener(2));
        images[3].setOnClickListener(new StarClickListener(3));
        images[4].setOnClickListener(new StarClickListener(4));
    }
}
