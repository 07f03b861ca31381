/*
 * Responder status editor with status type 3 that adds a manual run mode beside the parent's time,
 * date and weekday modes. Choosing manual sets repeat type 3, clears the profile's start and end
 * dates and its repeat flags, and hides every time and date section. Any other mode shows the
 * from-to time row again and leaves the rest to the parent.
 */
package com.zalneren.callsautoresponder.screen;

import android.view.View;
import android.widget.RadioButton;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

public class SetKeywordResponderStatus extends SetResponderStatus {

    /**
     * Optional view; every use is null-checked, so layouts without a manual option still work.
     */
    protected RadioButton manualRadio;
    protected View fromToTimeLayout;

    @Override
    protected void findViews() {
        super.findViews();
        manualRadio = (RadioButton) findViewById(ViewIds.choose_run_manual);
        fromToTimeLayout = findViewById(ViewIds.from_to_time_layout);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.set_keyword_responder_status;
    }

    @Override
    protected int getTitleResId() {
        return R.string.set_keyword_title;
    }

    @Override
    protected void setRepeatListeners() {
        super.setRepeatListeners();
        if(manualRadio != null) {
            manualRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Logger.LOG) {
                        Logger.e(SetResponderStatus.logTag2, "onClick turn on manual");
                    }
                    setRepeatType(3);
                    setRepeatByVisibility(4);
                }
            });
        }
    }

    @Override
    protected void initRepeatVisibility() {
        // Repeat type 0 is treated like manual, so a profile with no chosen mode opens in manual
        // mode.
        if(profile.getRepeatType() == 0 || profile.getRepeatType() == 3) {
                setRepeatByVisibility(4);
        } else {
            super.initRepeatVisibility();
        }
    }

    @Override
    protected void setRepeatByVisibility(int type) {
        if(type == 4) { // manual run: hide the time settings
            sendDateView.setVisibility(View.GONE);
            runByDateDescription.setVisibility(View.GONE);
            repeatDataView.setVisibility(View.GONE);
            if(manualRadio != null) {
                manualRadio.setChecked(true);
            }
            runByTimeRadio.setChecked(false);
            runByDateRadio.setChecked(false);
            runByWeekdaysRadio.setChecked(false);
            fromToTimeLayout.setVisibility(View.GONE);
            // Forcing repeat type 3 here keeps the profile in step with the UI when
            // initRepeatVisibility shows manual mode on load.
            setRepeatType(3);
        } else {
            if(manualRadio != null) {
                manualRadio.setChecked(false);
            }
            fromToTimeLayout.setVisibility(View.VISIBLE);
            super.setRepeatByVisibility(type);
        }
    }

    @Override
    protected void setRepeatType(int type) {
        // Type 3 is handled entirely here and never reaches the parent. Both dates are set to null
        // so no date range is left over from an earlier mode.
        if(type == 3) {
            profile.setRepeatType(3);
            profile.setStartDate(null);
            profile.setEndDate(null);
            resetRepeatFlags();
        } else {
            super.setRepeatType(type);
        }
    }

    @Override
    protected int getStatusType() {
        return 3;
    }
}
