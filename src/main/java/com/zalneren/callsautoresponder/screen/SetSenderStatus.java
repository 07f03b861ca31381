/*
 * Status editor for a single send moment (status type 2). One date button and one time button both
 * edit startTime, and the profile's start and end times always get the same text. A repeat radio
 * group mirrors the profile's monthly and yearly flags. Saving is refused while the status has no
 * contacts in list 3.
 */
package com.zalneren.callsautoresponder.screen;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;
import com.zalneren.callsautoresponder.data.ContactData;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import java.util.ArrayList;

public class SetSenderStatus extends SetStatus {

    private static String logTag3 = "SetSenderStatus";

    protected RadioGroup repeatGroup;

    @Override
    protected int getLayoutResId() {
        return R.layout.set_sender_status;
    }

    @Override
    protected int getTitleResId() {
        return R.string.set_sender_title;
    }

    /**
     * Both pickers edit startTime: position 0 is the date and 1 the time. This matches the buttons
     * that initViews fills, so initViews must run first.
     */
    @Override
    protected void bindViews() {
        statusButtons[0].setOnClickListener(new DatePickerClickListener(context,
                0, startTime));
        statusButtons[1].setOnClickListener(new TimePickerClickListener(context, 1, startTime));
    }

    @Override
    protected void initViews() {
        super.initViews();
        findViewById(ViewIds.sender_type_data);
        statusButtons = new Button[2];
        statusButtons[0] = (Button) findViewById(ViewIds.sender_date);
        statusButtons[1] = (Button) findViewById(ViewIds.sender_time);
        repeatGroup = (RadioGroup) findViewById(ViewIds.repeat_group);
    }

    /**
     * The position is ignored because there is only one date. The start date key is stored, and
     * startTime keeps its hour and minute.
     */
    @Override
    protected void onDateChanged(int datePosition, int year, int monthOfYear, int dayOfMonth) {
        if(Logger.LOG) {
            Logger.e(logTag3, "onDateSet : " + year + " " + monthOfYear + " " +dayOfMonth);
        }

        profile.setStartDate(ProfileTimeUtils.formatDateKey(dayOfMonth, monthOfYear, year));
        startTime.set(0, startTime.minute, startTime.hour, dayOfMonth, monthOfYear, year);
        showDate();
    }

    @Override
    protected void onPickerOpening(int position) {
        if (Logger.LOG) {
            Logger.e(logTag3, "onTimeClickImpl");
        }
        super.onPickerOpening(position);
        // Only opening the date picker switches the profile to repeat type 1, after its repeat
        // flags are cleared.
        if(position == 0 && profile.getRepeatType() != 1) {
            resetRepeatFlags();
            profile.setRepeatType(1);
        }
    }

    /**
     * The position is ignored because there is only one time slot; e.g. 07:15 becomes both the
     * start and the end time of the profile.
     */
    @Override
    protected void setTime(int position, int hourOfDay, int minute) {
        startTime.set(0, minute, hourOfDay, startTime.monthDay, startTime.month, startTime.year);
        String timeText = ProfileTimeUtils.formatTime(hourOfDay, minute);
        profile.setStartTime(timeText);
        profile.setEndTime(timeText);
        showDate();
    }

    @Override
    protected void clearProfileTimes(Profile profile) {
        // The passed profile shadows the field. In date mode it keeps only the start date; the end
        // date is cleared because this screen has none.
        if(this.profile.getRepeatType() == 1) {
            profile.setStartDate(this.profile.getStartDate());
            profile.setEndDate(null);
        } else {
            super.clearProfileTimes(profile);
        }
    }

    @Override
    protected void refreshDayViews() {
        super.refreshDayViews();
        // Monthly is checked first, so a profile with both flags set shows monthly; with neither
        // flag set it shows none.
        if (profile.isRepeatMonthly()) {
            repeatGroup.check(ViewIds.repeat_monthly);
        } else if(profile.isRepeatYearly()) {
            repeatGroup.check(ViewIds.repeat_yearly);
        } else {
            repeatGroup.check(ViewIds.repeat_none);
        }
    }

    @Override
    protected void setRepeatType(int type) {
        if (Logger.LOG) {
            Logger.e(logTag3, "setRepeatType type=" + type);
        }
        super.setRepeatType(type);
        // Type 2 also resets the radio group to none; other types leave the group as it is.
        if (type == 2) {
            repeatGroup.check(ViewIds.repeat_none);
        }
    }

    protected void showDate() {
        if(Logger.LOG) {
            Logger.e(logTag3, "showDate");
        }
        statusButtons[0].setText(ProfileTimeUtils.formatDateWithShortMonth(startTime.monthDay, startTime.month, startTime.year));
        String timeText = formatTimeRange(startTime.hour, startTime.minute);
        statusButtons[1].setText(timeText);
    }

    @Override
    protected void showStatus(Status status, Bundle icicle) {
        // Time slot 1 holds the single time and is filled from startTime before the labels are
        // refreshed.
        setTimeValue(1, startTime.hour, startTime.minute);
        refreshDayViews();
        showDate();
    }

    @Override
    protected int getStatusType() {
        return 2;
    }

    /**
     * Takes the clicked RadioButton. None clears both flags without changing the repeat type.
     * Monthly or yearly first force repeat type 1 and then keep the two flags exclusive, storing
     * the button's checked state.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();
        if(Logger.LOG) {
            Logger.e(logTag3, "onRadioButtonClicked checked=" + checked);
        }
        if(view.getId() == ViewIds.repeat_none) {
            profile.setRepeatMonthly(false);
            profile.setRepeatYearly(false);
        } else if(view.getId() == ViewIds.repeat_monthly) {
            setRepeatType(1);
            profile.setRepeatMonthly(checked);
            profile.setRepeatYearly(false);
        } else if(view.getId() == ViewIds.repeat_yearly) {
            setRepeatType(1);
            profile.setRepeatMonthly(false);
            profile.setRepeatYearly(checked);
        }
    }

    @Override
    protected boolean canSaveStatus(Status status) {
        // List id 3 is read for this status. A null or empty result shows a warning with an edit
        // button (dialog id 65) and refuses the save.
        ArrayList<ContactData> contactDatas = dbHelper.getContactListDao().getContacts(status.getId(), 3);
        if(contactDatas == null || contactDatas.size() == 0) {
            AlertDialogFragment dialog = AlertDialogFragment.factory.newInstance(65,
                    R.string.warning, R.string.empty_send_list_message, R.string.btn_edit);
            dialog.setListener(this);
            dialog.show(getSupportFragmentManager(), "alertdialog");
            return false;
        }

        return true;
    }
}
