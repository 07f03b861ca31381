/*
 * Status editor for responder statuses (status type 1), whose active window is a from and to time
 * plus, in date mode, a start and end date. Four buttons share positions 0 to 3 with the picker
 * listeners. Positions 0 and 1 open time pickers that report through setTime; 2 and 3 open date
 * pickers that report through onDateChanged. Both paths update startTime or endTime and the
 * profile, then refresh the labels. Opening a date picker switches the profile to repeat type 1,
 * and saving in that mode is refused unless the start is before the end.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

public class SetResponderStatus extends SetStatus {

    /**
     * Log tag kept separate from the base class; SetKeywordResponderStatus reuses it.
     */
    protected static String logTag2 = "SetResponderStatus";

    protected CheckBox alarmCheckBox;
    protected View alarmSettingsLayout;
    
    @Override
    protected int getLayoutResId() {
        return R.layout.set_responder_status;
    }

    @Override
    protected int getTitleResId() {
        return R.string.set_responder_title;
    }

    /**
     * Depends on initViews having filled statusButtons. Each listener receives the startTime or
     * endTime object for its position.
     */
    @Override
    protected void bindViews() {
        statusButtons[0].setOnClickListener(new TimePickerClickListener(this.context, 0,
                this.startTime));
        statusButtons[1].setOnClickListener(new TimePickerClickListener(this.context, 1,
                this.endTime));
        statusButtons[2].setOnClickListener(new DatePickerClickListener(this.context,
                2, this.startTime));
        statusButtons[3]
                .setOnClickListener(new DatePickerClickListener(this.context, 3, this.endTime));
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(ViewIds.responder_type_data);
        alarmSettingsLayout = findViewById(ViewIds.alarm_sttings);
        alarmCheckBox = (CheckBox) findViewById(ViewIds.set_alarm);
        // The alarm row is shown and wired only when UiConst.canSetAlarm allows it. Otherwise the
        // checkbox has no listener and never changes the profile.
        if(UiConst.canSetAlarm(context)) {
            alarmSettingsLayout.setVisibility(View.VISIBLE);
            alarmCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    profile.setAlarm(isChecked);
                }
            });
        } else {
            alarmSettingsLayout.setVisibility(View.GONE);
        }

        // The index order here defines the picker positions used by bindViews, setTime,
        // onDateChanged and showDate.
        statusButtons = new Button[4];
        statusButtons[0] = (Button) findViewById(ViewIds.from_time);
        statusButtons[1] = (Button) findViewById(ViewIds.to_time);
        statusButtons[2] = (Button) findViewById(ViewIds.start_date);
        statusButtons[3] = (Button) findViewById(ViewIds.end_date);
    }

    @Override
    protected void onDateChanged(int datePosition, int year, int monthOfYear, int dayOfMonth) {
        if (Logger.LOG) {
            Logger.e(logTag2, "onDateSet index=" + datePosition + " : " + year + " " + monthOfYear + " " + dayOfMonth);
        }
        if (datePosition == 2) {
            profile.setStartDate(ProfileTimeUtils.formatDateKey(dayOfMonth, monthOfYear, year));
            // Only the date part changes: seconds go to 0 and the current hour and minute are
            // kept, e.g. picking a new day for a 09:30 start keeps 09:30.
            startTime.set(0, startTime.minute, startTime.hour, dayOfMonth, monthOfYear, year);
        } else if (datePosition == 3) {
            profile.setEndDate(ProfileTimeUtils.formatDateKey(dayOfMonth, monthOfYear, year));
            endTime.set(0, endTime.minute, endTime.hour, dayOfMonth, monthOfYear, year);
        }
        showDate();
    }

    @Override
    protected void onPickerOpening(int position) {
        if (Logger.LOG) {
            Logger.e(logTag2, "onTimeClickImpl index=" + position);
        }
        super.onPickerOpening(position);
        // Opening either date picker moves the profile into repeat type 1, clearing its repeat
        // flags first, if it is not already in that mode. Time pickers leave the mode alone.
        if((position == 2 || position == 3) && profile.getRepeatType() != 1) {
            resetRepeatFlags();
            profile.setRepeatType(1);
        }
    }

    @Override
    protected void setTime(int position, int hourOfDay, int minute) {
        // A negative position has no slot in timeValues and is ignored.
        if (position < 0) {
            return;
        }

        if (Logger.LOG) {
            Logger.e(logTag2, "onTimeSet index=" + position + " time=" + hourOfDay + ":" + minute);
        }
        timeValues[position][0] = hourOfDay;
        timeValues[position][1] = minute;

        // E.g. setTime(1, 18, 30) moves endTime to 18:30 on its current day and stores the
        // formatted 18:30 as the profile's end time. Positions 2 and 3 only update timeValues.
        if (position == 0) {
            startTime.set(0, minute, hourOfDay, startTime.monthDay, startTime.month, startTime.year);
            profile.setStartTime(ProfileTimeUtils.formatTime(hourOfDay, minute));
        } else if (position == 1) {
            endTime.set(0, minute, hourOfDay, endTime.monthDay, endTime.month, endTime.year);
            profile.setEndTime(ProfileTimeUtils.formatTime(hourOfDay, minute));
        }

        refreshStatusButton(position);
    }

    @Override
    protected void clearProfileTimes(Profile profile) {
        // The parameter shadows the field. In date mode the passed profile receives this screen's
        // start and end dates instead of the parent's handling.
        if(this.profile.getRepeatType() == 1) {
            profile.setStartDate(this.profile.getStartDate());
            profile.setEndDate(this.profile.getEndDate());
        } else {
            super.clearProfileTimes(profile);
        }
    }

    protected void showDate() {
        if (Logger.LOG) {
            Logger.e(logTag2, "showDate");
        }
        statusButtons[2].setText(ProfileTimeUtils.formatDateWithShortMonth(startTime.monthDay, startTime.month, startTime.year));
        statusButtons[3].setText(ProfileTimeUtils.formatDateWithShortMonth(endTime.monthDay, endTime.month, endTime.year));
    }

    @Override
    protected void initSavedData(int statusId, Bundle savedInstanceState) {
        super.initSavedData(statusId, savedInstanceState);
        // Runs after the parent has restored the profile, so the checkbox reflects the saved alarm
        // flag.
        alarmCheckBox.setChecked(profile.isAlarm());
    }

    @Override
    protected void showStatus(Status status, Bundle savedInstanceState) {
        if (Logger.LOG) {
            Logger.e(logTag2, "initDuration startTime hour=" + startTime.hour + " minute=" + startTime.minute + " endTime hour=" + endTime.hour + " minute=" + endTime.minute);
        }
        // Copies the hours and minutes held in startTime and endTime into time slots 0 and 1
        // before the labels are refreshed.
        setTimeValue(0, startTime.hour, startTime.minute);
        setTimeValue(1, endTime.hour, endTime.minute);
        refreshDayViews();
        showDate();
    }

    @Override
    protected int getStatusType() {
        return 1;
    }

    @Override
    protected boolean canSaveStatus(Status status) {
        // Only date mode is checked. An equal start and end is refused too, e.g. the same day from
        // 10:00 to 10:00. The error dialog is shown with id 51 and this activity as its listener.
        if (this.profile.getRepeatType() == 1 && this.profile.getStartDateTime() >= this.profile.getEndDateTime()) {
            AlertDialogFragment dialog = AlertDialogFragment.factory.newInstance(51,
                    R.string.error, R.string.dialog_end_time_after_start,
                    R.string.btn_close);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "alertdialog");
            return false;
        }
        return true;
    }
}
