/*
 * Shows the keyword rewards page with an invite button, which starts the base class's invite flow
 * through onInviteClicked. When that flow reaches sendInvitations, the base class handles the
 * chosen phone numbers and this screen then closes.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

public class RewardsKeywords extends BaseActivity {

    private static final String logTag = "RewardsKeywords";

    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        if (Logger.LOG) {
            Logger.e(logTag, "initialization");
        }

        setContentView(R.layout.keyword_rewards);
        initToolBarDefault(R.string.keyword_rewards_title, DrawableIds.ic_home_white, false);

        Button btnInvite = (Button) findViewById(ViewIds.btn_invite);
        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInviteClicked();
            }
        });

        return true;
    }

    /**
     * finish runs only after super.sendInvitations returns, so the base handling of the phone
     * numbers is never skipped by closing the screen.
     */
    @Override
    protected void sendInvitations(String[] phonesArray) {
        if (Logger.LOG) {
            Logger.e(logTag, "handleSentInvitation");
        }
        super.sendInvitations(phonesArray);
        finish();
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
