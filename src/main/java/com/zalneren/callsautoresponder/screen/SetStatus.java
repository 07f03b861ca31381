/*
 * Lets the user pick a status and schedule when it runs. A subclass supplies the layout, the time
 * and date buttons and the status display through abstract hooks. This class loads or creates a
 * Profile, fills a spinner with statuses of the subclass's type, and keeps the profile's repeat
 * type, weekdays and dates in step with three radio buttons. Setup runs from initContent in this
 * order: initCurrentProfile seeds startTime and endTime, initUi wires views and listeners,
 * initRepeatVisibility picks the mode, initSavedData fills the spinner, and a delayed task picks
 * the status. Picker, weekday and spinner changes all end in updateStartStatusDescription, which
 * the RefreshHandler also reruns each minute while the screen is resumed.
 */
package com.zalneren.callsautoresponder.screen;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import app.logging.Logger;
import app.res.DrawableIds;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;
import com.zalneren.callsautoresponder.callreceiver.StatusHandlerUtils;
import com.zalneren.callsautoresponder.data.Attachment;
import com.zalneren.callsautoresponder.data.Message;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.Status;
import com.zalneren.callsautoresponder.data.UiConst;
import com.zalneren.callsautoresponder.data.UiUtils;
import com.zalneren.callsautoresponder.db.AppDatabase;
import com.zalneren.callsautoresponder.screen.dialog.AlertDialogFragment;
import com.zalneren.callsautoresponder.ui.CustomSpinner;
import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import java.util.ArrayList;

/**
 * Acts as the spinner's selection listener and empty-click listener, so choosing a status or
 * tapping an empty spinner both come back to this class.
 */
public abstract class SetStatus extends BaseActivity implements AdapterView.OnItemSelectedListener,
        CustomSpinner.OnEmptyClickListener {

    /**
     * Tag used by every Logger call in this class.
     */
    private static String logTag = "SetStatus";

    /**
     * Shown only in the run-by-date mode of setRepeatByVisibility.
     */
    protected View sendDateView;

    /**
     * Ends up visible only in the weekdays mode of setRepeatByVisibility.
     */
    protected View repeatDataView;

    /**
     * Shown only in the run-by-date mode, together with sendDateView.
     */
    protected View runByDateDescription;

    /**
     * Filled by updateStartStatusDescription and emptied when the profile is always on.
     */
    protected TextView startTimeDescription;

    /**
     * Loaded or created in initCurrentProfile, before any listener is attached. Most handlers use
     * it without a null check.
     */
    protected Profile profile;

    /**
     * Hidden in initViews when UiConst.canAddDeleteStatuses is false, along with the edit button.
     */
    protected ImageView addStatusButton;

    protected ImageView editStatusButton;

    /**
     * May be null; initStatuses, selectStatusById, saveCurrentStatus and initCurrentState all
     * check for that before using it.
     */
    protected CustomSpinner statusSpinner;

    /**
     * Indexed with the same index as timeValues by refreshStatusButton. This class never assigns
     * it, so a subclass has to fill it before labels are refreshed.
     */
    protected Button[] statusButtons;

    protected Button saveButton;

    protected Button cancelButton;

    protected RadioButton runByTimeRadio;

    protected RadioButton runByDateRadio;

    protected RadioButton runByWeekdaysRadio;

    /**
     * Read here only by the log line in onSaveInstanceState.
     */
    protected boolean turnOn;

    /**
     * Index 0 is Sunday through 6 Saturday, as set up in findViews. The same index is used for
     * profile.isDaySelected and setDaySelected.
     */
    protected TextView[] dayViews;

    protected CheckBox repeatWeeklyCheckBox;

    /**
     * Set by initContent and cleared by onPause. While it is false, onResume reloads the spinner
     * and the status.
     */
    protected boolean wasInitialized;

    /**
     * When true, refreshStatusButton always breaks time labels onto separate lines.
     */
    protected boolean compactLabels;

    /**
     * Read from the system setting in initContent. Passed to the time pickers and to
     * formatTimeRange.
     */
    protected boolean is24HourFormat;

    protected ArrayAdapter<Status> statusAdapter;

    /**
     * Holds the start time of day and, in date mode, the start date. Seeded in initCurrentProfile
     * and shared with the picker listeners.
     */
    protected Time startTime;

    protected Time endTime;

    /**
     * One row per time index (0 to 2). Column 0 holds the hour and column 1 the minute, both
     * written by setTimeValue.
     */
    protected int[][] timeValues = new int[3][2];

    protected UiUtils dayViewHelper;

    /**
     * Set in onResume and cleared in onPause. RefreshHandler checks it to decide whether to keep
     * its per-minute chain going.
     */
    protected boolean isResumed = false;

    /**
     * Id of the status last applied from the spinner, recorded by applyStatus.
     */
    protected int shownStatusId = 0;

    /**
     * Receives the hour and minute chosen in a time picker for one time index. setTimeValue is the
     * shared helper that stores them and relabels the button.
     */
    protected abstract void setTime(int timeIndex, int hour, int minute);

    /**
     * Called by initUi after findViews and before the button and day listeners are set, so
     * subclass views exist when listeners attach.
     */
    protected abstract void bindViews();

    protected abstract int getLayoutResId();

    protected abstract int getTitleResId();

    /**
     * Selects which statuses the spinner lists and is sent as the status_type extra. Types 1 and 3
     * get a later default end time; type 4 skips the empty-message check.
     */
    protected abstract int getStatusType();

    /**
     * Can receive a null status (from initSavedData when the id is not in the list) and a null
     * state (from applyStatus).
     */
    protected abstract void showStatus(Status status, Bundle state);

    /**
     * The month is zero-based, as DatePickerDialog reports it and as Time stores it.
     */
    protected abstract void onDateChanged(int dateIndex, int year, int month, int day);

    /**
     * Hook that runs before a picker dialog reads its Time. A subclass that updates that Time
     * object here changes the values the dialog opens with.
     */
    protected void onPickerOpening(int index) {
    }

    /**
     * Final subclass check in saveCurrentStatus, run after the repeat fields are set. Returning
     * false stops the save before anything is written to the database.
     */
    protected abstract boolean canSaveStatus(Status status);

    /**
     * Handler for refreshing start status description box.
     *
     */
    protected class RefreshHandler extends Handler {

        /**
         * Only message 1 is handled. Each one refreshes the description and posts the next, so
         * every scheduleTimeRefresh call starts one chain. After onPause clears isResumed, the
         * next message ends the chain without posting another.
         */
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (isResumed) {
                        updateStartStatusDescription();
                        // update status text description each minute
                        refreshHandler.sendEmptyMessageDelayed(1, 60000L);
                    }
                    break;
            }
        }
    }

    /**
     * Stores the value in the row for timeIndex and relabels the matching button. timeIndex must
     * be 0 to 2 and must also be a valid index into statusButtons.
     */
    protected void setTimeValue(int timeIndex, int hour, int minute) {
        timeValues[timeIndex][0] = hour;
        timeValues[timeIndex][1] = minute;
        refreshStatusButton(timeIndex);
    }

    /**
     * Opens a TimePickerDialog seeded from the fields of the Time object it was given, read at
     * click time. The chosen value goes back through TimeSetListener under the same index.
     */
    protected class TimePickerClickListener implements View.OnClickListener {

        protected int pickerIndex;

        protected TimePickerDialog timePicker;

        protected Time time;
        protected Context context;

        public TimePickerClickListener(Context context, int pickerIndex, Time time) {
            this.context = context;
            this.pickerIndex = pickerIndex;
            this.time = time;
        }

        @Override
        public void onClick(View v) {
            onPickerOpening(pickerIndex);
            timePicker = new TimePickerDialog(context, new TimeSetListener(pickerIndex),
                    time.hour, time.minute, is24HourFormat);
            timePicker.show();
        }
    }

    /**
     * Same as the time listener but for dates. Time.month and DatePickerDialog both count months
     * from 0, so the values pass through unchanged.
     */
    protected class DatePickerClickListener implements View.OnClickListener {

        protected int pickerIndex;

        protected DatePickerDialog datePicker;

        protected Time time;

        protected Context context;

        public DatePickerClickListener(Context context, int pickerIndex, Time time) {
            this.context = context;
            this.pickerIndex = pickerIndex;
            this.time = time;
        }

        @Override
        public void onClick(View v) {
            onPickerOpening(pickerIndex);
            datePicker = new DatePickerDialog(context, new DateSetListener(pickerIndex),
                    time.year, time.month, time.monthDay);
            datePicker.show();
        }
    }

    /**
     * Sends the picked time to the subclass through setTime and then recomputes the start
     * description. Both steps run on the UI thread inside the dialog callback.
     */
    public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

        protected int timeIndex;

        public TimeSetListener(int timeIndex) {
            this.timeIndex = timeIndex;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (Logger.enabled) {
                Logger.debug(logTag, "onTimeSet index=" + timeIndex + " hourOfDay " + hourOfDay
                        + " minute " + minute);
            }
            // setTime has to run first so that updateStartStatusDescription reads the new
            // startTime or endTime.
            setTime(timeIndex, hourOfDay, minute);
            updateStartStatusDescription();
        }
    }

    /**
     * Passes the picked date to onDateChanged under its index, then refreshes the start
     * description.
     */
    protected class DateSetListener implements DatePickerDialog.OnDateSetListener {

        int dateIndex;

        DateSetListener(int dateIndex) {
            this.dateIndex = dateIndex;
        }

        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            onDateChanged(dateIndex, year, monthOfYear, dayOfMonth);
            updateStartStatusDescription();
        }
    }

    /**
     * Toggles one weekday on the profile. It switches to date mode when no day is left selected
     * and to repeat type 2 otherwise.
     */
    protected class WeekDayClickListener implements View.OnClickListener {

        protected int dayIndex;

        WeekDayClickListener(int day) {
            this.dayIndex = day;
        }

        @Override
        public void onClick(View v) {
            if (Logger.enabled) {
                Logger.debug(logTag, "Click on day " + dayIndex);
            }
            boolean selected = profile.isDaySelected(dayIndex);
            profile.setDaySelected(dayIndex, !selected);

            // Example: if only Monday (index 1) is selected, tapping Monday clears it,
            // hasSelectedDays turns false, and setRepeatType(1) writes dates from startTime and
            // endTime and resets the weekly flags.
            if (!profile.hasSelectedDays()) {
                setRepeatType(1);
            } else {
                setRepeatType(2);
            }
            // setRepeatType(1) has already redrawn all days through resetRepeatFlags; this line
            // redraws only the day that was tapped.
            dayViewHelper.setDayViewState(dayViews, dayIndex, !selected, false);

            updateStartStatusDescription();
        }
    }

    /**
     * Created in initContent and set to null in onDestroy. It carries the per-minute refresh
     * messages and the 200 ms delayed initialisation tasks.
     */
    protected Handler refreshHandler;

    /**
     * Builds a new Profile from the current one and gives it the screen's startTime and endTime.
     * It clears its dates and, unless in date mode, lets ProfileTimeUtils choose the right start
     * and end days. ProfileTimeUtils.appendStartText then returns -1, 0 or 1, which this method
     * maps to past, running now, or runs in a given time.
     */
    protected void updateStartStatusDescription() {
        Profile sourceProfile = new Profile(profile);

        // A status id of -1 leaves the text untouched. An always-on profile gets empty text.
        if (profile.getStatusId() == -1) {
            return;
        }
        if (profile.isAlwaysOn()) {
            startTimeDescription.setText("");
            return;
        }
        sourceProfile.setStartTime(startTime);
        sourceProfile.setEndTime(endTime);
        // Dates are cleared so that updateProfileTimes can derive them from the current time for
        // the repeating modes.
        clearProfileTimes(sourceProfile);

        if (Logger.enabled) {
            Logger.debug(logTag, "initStartStatusDescription for " + sourceProfile.toLogString());
        }

        long curTime = System.currentTimeMillis();

        updateProfileTimes(curTime, sourceProfile);

        StringBuilder timeDiffStr = new StringBuilder();

        String description = "";
        // Any return value other than -1, 0 or 1 leaves the description empty, which is still
        // shown.
        int runResult = ProfileTimeUtils.appendStartText(this, timeDiffStr, sourceProfile, true,
                curTime);
        switch (runResult) {
            case -1:
                description = getString(R.string.status_run_in_past);
                break;
            case 1:
                // The time difference is put in by plain text replacement of %s, not by
                // String.format.
                description = getString(R.string.status_will_run_in).replace("%s",
                        timeDiffStr.toString());
                break;
            case 0:
                description = getString(R.string.status_run_now);
                break;
        }

        if (Logger.enabled) {
            Logger.debug(logTag, "initStartStatusDescription description=" + description);
        }
        startTimeDescription.setText(description);
        // The view is shown on every successful pass, whatever it showed before.
        startTimeDescription.setVisibility(View.VISIBLE);
    }

    /**
     * Only logs. This class adds nothing to the saved state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (Logger.enabled) {
            Logger.debug(logTag, "onSaveInstanceState status_id " + profile.getStatusId() + " turn on "
                    + turnOn);
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * findViews must run before setRepeatListeners, because the radio buttons it looks up get
     * their listeners there.
     */
    protected void initViews() {
        setContentView(getLayoutResId());
        initToolBarDefault(getTitleResId(), DrawableIds.ic_home_white, false);
        findViews();

        if (!UiConst.canAddDeleteStatuses(context)) {
            addStatusButton.setVisibility(View.GONE);
            editStatusButton.setVisibility(View.GONE);
        }
        setRepeatListeners();
    }

    /**
     * Each lookup is cast to a fixed widget type. A layout missing one of these ids leaves the
     * field null.
     */
    protected void findViews() {
        statusSpinner = (CustomSpinner) findViewById(ViewIds.statuses);
        dayViews = new TextView[7];
        dayViews[0] = (TextView) findViewById(ViewIds.w0_sunday);
        dayViews[1] = (TextView) findViewById(ViewIds.w1_monday);
        dayViews[2] = (TextView) findViewById(ViewIds.w2_tuesday);
        dayViews[3] = (TextView) findViewById(ViewIds.w3_wednesday);
        dayViews[4] = (TextView) findViewById(ViewIds.w4_thursday);
        dayViews[5] = (TextView) findViewById(ViewIds.w5_friday);
        dayViews[6] = (TextView) findViewById(ViewIds.w6_saturday);

        repeatWeeklyCheckBox = (CheckBox) findViewById(ViewIds.repeat_weekly);
        addStatusButton = (ImageView) findViewById(ViewIds.add_status);
        editStatusButton = (ImageView) findViewById(ViewIds.edit_status);
        saveButton = (Button) findViewById(ViewIds.btn_save);
        cancelButton = (Button) findViewById(ViewIds.btn_cancel);
        startTimeDescription = (TextView) findViewById(ViewIds.start_time_description);

        runByTimeRadio = (RadioButton) findViewById(ViewIds.choose_run_by_time);
        runByDateRadio = (RadioButton) findViewById(ViewIds.choose_run_by_date);
        runByWeekdaysRadio = (RadioButton) findViewById(ViewIds.choose_run_by_weekdays);
        sendDateView = findViewById(ViewIds.send_date);
        repeatDataView = findViewById(ViewIds.repeat_data);
        runByDateDescription = findViewById(ViewIds.run_by_date_description);
    }

    /**
     * Reached from dialog 63. It does nothing when no edit activity class is registered for this
     * status type. Request code 10 brings the result back to onActivityResult.
     */
    protected void openAddStatus() {
        Class<?> editClass = CallsAutoresponderApplication.getEditStatusActivityClass(getStatusType());
        if (editClass != null) {
            Intent openEditIntent = new Intent(context, editClass);
            openEditIntent.putExtra("status_id", -1);
            openEditIntent.putExtra("status_type", getStatusType());
            startActivityForResult(openEditIntent, 10);
        }
    }

    /**
     * Used by the add button with id -1 and open_add true, and by the edit button and dialogs 64
     * and 65 with the current status id.
     */
    protected void openEditStatus(int statusId, boolean opeAdd) {
        Class<?> editClass = CallsAutoresponderApplication.getEditStatusActivityClass(getStatusType());
        Intent openEditIntent = new Intent(context, editClass);
        openEditIntent.putExtra("open_add", opeAdd);
        openEditIntent.putExtra("status_id", statusId);
        openEditIntent.putExtra("status_type", getStatusType());
        if (Logger.enabled) {
            Logger.debug(logTag, "open edit status for status id " + statusId);
        }
        startActivityForResult(openEditIntent, 10);
    }

    /**
     * The repeat type is read from this.profile, not from the profile argument. Date mode (type 1)
     * leaves the argument's dates as they are.
     */
    protected void updateProfileTimes(long curTime, Profile profile) {
        if (this.profile.getRepeatType() != 1) {
            long[] startAndEndDates = ProfileTimeUtils.getCorrectStartAndEndStatusDay(profile,
                    curTime);
            ProfileTimeUtils.setStartEndDates(profile, startAndEndDates);
        }
    }

    // first refresh at the start of the next minute
    protected void scheduleTimeRefresh() {
        // new Time() leaves seconds at 0, so the target is the start of the next minute. Example:
        // at 10:15:42.300 the target is 10:16:00.000 and the delay is 17,700 ms.
        long curTime = System.currentTimeMillis();
        Time cur = new Time();
        cur.set(curTime);
        Time curMinute = new Time();
        curMinute.year = cur.year;
        curMinute.month = cur.month;
        curMinute.monthDay = cur.monthDay;
        curMinute.hour = cur.hour;
        curMinute.minute = cur.minute + 1;
        if (Logger.enabled) {
            Logger.debug(logTag, "runFirstStartTimeShow now " + curTime + " refresh on "
                    + curMinute.toMillis(true));
        }
        long interval = curMinute.toMillis(true) - curTime;
        refreshHandler.sendEmptyMessageDelayed(1, interval);
    }

    /**
     * Does nothing without a status. Otherwise it saves and activates the profile, asks the
     * receiver side to refresh that profile id, and records the chosen mode as a tracking event.
     */
    protected void saveProfile() {
        Status status = profile.getStatus();
        if (status == null) {
            return;
        }
        if (Logger.enabled) {
            Logger.debug(logTag, "saveProfile " + status.getName() + " type " + status.getType());
        }
        AppDatabase.getProfileDao().saveSendTimeAndActivate(context, profile);

        StatusHandlerUtils.sendRefreshProfileIntent(false, context, profile.getId());
        sendTrackEvent("ui_action", "set_status_time",
                getRepeatTypeName(status.getType()));
    }

    /**
     * Returns true only when the profile was written. Every early return shows a dialog or defers
     * to canSaveStatus and leaves the database untouched.
     */
    protected boolean saveCurrentStatus() {
        int selectedPosition = statusSpinner == null ? 0 : statusSpinner.getSelectedItemPosition();
        if (Logger.enabled) {
            Logger.debug(logTag, "## set selectedPosition " + selectedPosition);
        }
        // A negative position means the spinner has nothing selected, as happens with an empty
        // list. The user is offered to add a status unless the activity is already finishing.
        if (selectedPosition < 0) {
            if (!activity.isFinishing()) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.factory.newInstance(
                        63, R.string.warning,
                        R.string.no_status_error_msg, R.string.btn_go_add_status);
                alertDialogFragment.setListener(this);
                alertDialogFragment.show(getSupportFragmentManager(), "alertdialog");
            }
            return false;
        }
        Status status = profile.getStatus();
        if (Logger.enabled) {
            Logger.debug(logTag, "## set shown_status_id " + status.getId());
        }
        Message message = AppDatabase.getMessageDao().getMessage(status.getMsgId());
        ArrayList<Attachment> attachments = AppDatabase.getAttachmentDao().getAttachments(status.getMsgId());
        // && binds tighter than ||, so the check fails when there is no message at all, or when
        // its text is empty and there are no attachments. Status type 4 is exempt from this check.
        if (getStatusType() != 4
                && (message == null || TextUtils.isEmpty(message.getText()) && (attachments == null || attachments.isEmpty()))) {
            if (!activity.isFinishing()) {
                AlertDialogFragment alertDialogFragment = AlertDialogFragment.factory.newInstance(
                        64, R.string.warning,
                        R.string.set_status_empty_message, R.string.btn_edit);
                alertDialogFragment.setListener(this);
                alertDialogFragment.show(getSupportFragmentManager(), "alertdialog");
            }
            return false;
        }

        // Repeat type 2 keeps its dates null, as setRepeatType sets them, and a manual run (type 3)
        // is saved without times or dates, as Profile.isManual reads it, so the start date is only
        // written for the other types.
        if (profile.getRepeatType() == 3) {
            profile.setStartTimeOfDay(null);
            profile.setEndTimeOfDay(null);
        } else if (profile.getRepeatType() != 2) {
            profile.setStartDate(ProfileTimeUtils.formatDateKey(startTime.monthDay, startTime.month,
                    startTime.year));
        }

        // Runs after the repeat fields are adjusted, so the subclass check sees the values that
        // would be saved.
        if (!canSaveStatus(status)) {
            return false;
        }

        sendTrackEvent("ui_action", "button_press",
                "set_status");

        saveProfile();

        return true;
    }

    /**
     * If the id is not in the adapter, or the spinner is null, the current selection stays. A
     * change of selection reaches onItemSelected, which applies the status.
     */
    protected void selectStatusById(int statusIdToSelect) {
        if (Logger.enabled) {
            Logger.debug(logTag, "setCurrentStatusSelection for status_id" + statusIdToSelect);
        }
        int selectedPosition = getPositionForStatusId(statusIdToSelect);
        if (statusSpinner != null && selectedPosition >= 0) {
            if (Logger.enabled) {
                Logger.debug(logTag, "## setCurrentStatusSelection selectedPosition "
                        + selectedPosition);
            }
            statusSpinner.setSelection(selectedPosition);
        }
    }

    /**
     * Overridable source for the spinner's list. By default it holds all statuses of
     * getStatusType.
     */
    protected ArrayList<Status> loadStatusList() {
        return AppDatabase.getStatusDao().getStatusesByType(getStatusType());
    }

    /**
     * Builds a new adapter on each call, so reloads from onResume replace the list entirely. If
     * the id is absent, the first item is selected.
     */
    protected int initStatuses(int status_id, Bundle savedInstanceState) {
        if (Logger.enabled) {
            Logger.debug(logTag, "initStatuses status_id " + status_id + " type=" + getStatusType());
        }
        ArrayList<Status> statuses = loadStatusList();

        statusAdapter = new ArrayAdapter<Status>(this, android.R.layout.simple_spinner_item,
                statuses);
        statusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        if (statusSpinner == null) {
            if (Logger.enabled) {
                Logger.warn(logTag, "initStatuses for NULL Custom Spinner.");
            }
            return status_id;
        }

        statusSpinner.setAdapter(statusAdapter);

        statusSpinner.setOnItemSelectedListener(this);

        statusSpinner.setOnEmptyClickListener(this);

        // Unlike getPositionForStatusId, this falls back to 0, so a status that was removed
        // selects the first entry.
        int selectedPosition = findPositionInList(statuses, status_id);
        if (Logger.enabled) {
            Logger.debug(logTag, "## selectedPosition " + selectedPosition);
        }
        statusSpinner.setSelection(selectedPosition);
        statusAdapter.notifyDataSetChanged();

        // The caller gets the id read from the saved bundle when there is one, defaulting to 0,
        // and otherwise the id it passed in.
        int activatedId = savedInstanceState == null ? status_id : savedInstanceState.getInt(
                "current_state", 0);

        return activatedId;
    }

    /**
     * Turns the stored hour and minute into button text. Spaces become line breaks when labels are
     * compact or the text is longer than 9 characters. Example: a 10-character label with one
     * space is split onto two lines.
     */
    protected void refreshStatusButton(int timeButtonIndex) {
        int hour = timeValues[timeButtonIndex][0];
        int minute = timeValues[timeButtonIndex][1];

        String description = formatTimeRange(hour, minute);

        if (compactLabels || description.length() > 9) {
            description = description.replace(" ", UiConst.NEWLINE);
        }

        Button button = statusButtons[timeButtonIndex];
        button.setText(description);
    }

    /**
     * Saves through saveCurrentStatus. Only on success does it open the main activity for this
     * profile, asking it to show its activate dialog, and close this screen.
     */
    protected class ActivateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            boolean allOk = saveCurrentStatus();
            if (allOk) {
                Class<?> messages = CallsAutoresponderApplication.getMainActivityClass(context);
                Intent activate = new Intent(context, messages);
                activate.putExtra("profile_id", profile.getId());
                activate.putExtra("status_type", profile.getStatus().getType());
                activate.putExtra("show_activate_dialog", true);
                // NEW_TASK together with CLEAR_TASK replaces the whole task, so Back does not
                // return to this screen.
                activate.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(activate);
                finish();
            }
        }
    }

    /**
     * Shared by the button labels. It respects the 12 or 24 hour setting read in initContent.
     */
    protected String formatTimeRange(int hour, int min) {
        return ProfileTimeUtils.formatTimeOfDay(hour, min, is24HourFormat);
    }

    /**
     * Sets the status on the profile before showStatus and the description, so both see the new
     * status.
     */
    private void applyStatus(Status status) {
        profile.setStatus(status);
        showStatus(status, null);

        updateStartStatusDescription();

        shownStatusId = status.getId();
    }

    /**
     * Any exception while applying the status is only logged, so a failure leaves the previously
     * shown status in place.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
        try {
            if (Logger.enabled) {
                Logger.debug(logTag, "SetStatus.onItemSelected position " + position + " id " + id
                        + " was current_status_id " + profile.getStatusId());
            }
            Status selectedItem = statusAdapter.getItem(position);
            applyStatus(selectedItem);

            if (Logger.enabled) {
                Logger.debug(logTag, "SetStatus.onItemSelected set status_id " + shownStatusId);
            }
        } catch (Exception e) {
            if (Logger.enabled) {
                Logger.error(logTag, "SetStatus.onItemSelected exception=" + e.getMessage(), e);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) {
        if (Logger.enabled) {
            Logger.debug(logTag, "SetStatus.onNothingSelected ");
        }
    }

    /**
     * Returns -1 when the id is absent; selectStatusById uses that to skip changing the selection.
     */
    protected int getPositionForStatusId(int statusId) {
        for (int i = 0; i < statusAdapter.getCount(); i++) {
            Status status = statusAdapter.getItem(i);
            if (status.getId() == statusId) {
                if (Logger.enabled) {
                    Logger.debug(logTag, "getPosition return " + i + " for status id " + statusId);
                }
                return i;
            }
        }
        return -1;
    }

    protected int findPositionInList(ArrayList<Status> statuses, int status_id) {
        for (int i = 0; i < statuses.size(); i++) {
            if (statuses.get(i).getId() == status_id) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Only the dates are cleared; times of day stay.
     */
    protected void clearProfileTimes(Profile profile) {
        profile.setStartDate(null);
        profile.setEndDate(null);
    }

    /**
     * Redraws all seven day views and the weekly checkbox from the profile, after resetRepeatFlags
     * or when days change together.
     */
    protected void refreshDayViews() {
        for (int i = 0; i < 7; i++) {
            boolean dayOfWeek = profile.isDaySelected(i);
            dayViewHelper.setDayViewState(dayViews, i, dayOfWeek, false);

        }
        repeatWeeklyCheckBox.setChecked(profile.isRepeatWeekly());
    }

    /**
     * Only 1 and 2 are handled; other values just log. Type 2 clears both dates. Type 1 writes
     * them from startTime and endTime and clears the weekday and weekly flags.
     */
    protected void setRepeatType(int repeatType) {
        if (Logger.enabled) {
            Logger.debug(logTag, "setRepeatType type=" + repeatType);
        }
        if (repeatType == 2) {
            profile.setRepeatType(2);
            profile.setStartDate(null);
            profile.setEndDate(null);
        } else if (repeatType == 1) {
            profile.setRepeatType(1);
            profile.setStartDate(ProfileTimeUtils.formatDateKey(startTime.monthDay, startTime.month,
                    startTime.year));
            profile.setEndDate(ProfileTimeUtils.formatDateKey(endTime.monthDay, endTime.month,
                    endTime.year));
            resetRepeatFlags();
        }
    }

    /**
     * The order matters. The profile and times exist before initUi attaches listeners, and views
     * exist before initRepeatVisibility toggles them. The status is chosen in a task run 200 ms
     * after the spinner is filled.
     */
    @Override
    protected boolean initContent(Bundle savedInstanceState) {
        // Set first so the onResume that follows setup skips its own reload until onPause clears
        // the flag.
        wasInitialized = true;
        is24HourFormat = DateFormat.is24HourFormat(context);
        if (Logger.enabled) {
            Logger.debug(logTag, "is 24 format : " + is24HourFormat);
        }
        refreshHandler = new RefreshHandler();

        dayViewHelper = new UiUtils(context);

        Intent intent = getIntent();
        int profileId = intent.getIntExtra("profile_id", -1);
        int statusId = intent.getIntExtra("status_id", -1);

        if (Logger.enabled) {
            Logger.debug(logTag, "initialization profileId=" + profileId + " statusId=" + statusId
                    + " type=" + getStatusType());
        }
        initCurrentProfile(profileId, statusId);
        initUi();

        // Example: label strings of 5 and 4 characters give 9, which is more than 8, so labels are
        // compact. Strings of 4 and 2 give 6, so they are not.
        compactLabels = (getString(R.string.from).length() + getString(R.string.to).length()) > 8;

        repeatDataView.setVisibility(View.GONE);
        sendDateView.setVisibility(View.GONE);

        repeatDataView.setVisibility(View.GONE);

        initRepeatVisibility();
        if (Logger.enabled) {
            Logger.debug(logTag, "initialization shown_status_id " + profile.getStatusId());
        }
        // initSavedData fills the spinner now. initCurrentState runs on the handler 200 ms later
        // and reads the profile's status id at that moment.
        if (profile != null) {
            initSavedData(profile.getStatusId(), savedInstanceState);
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Logger.enabled) {
                        Logger.debug(logTag, "run from onCreate activated_status_id "
                                + profile.getStatusId());
                    }
                    initCurrentState(profile.getStatusId(), savedInstanceState);
                }
            }, 200);
        }

        return true;
    }

    /**
     * After a pause the spinner and status are rebuilt from the profile's status id, which
     * onActivityResult may have just changed. The per-minute refresh is restarted on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        if (!wasInitialized) {
            final int statusId = profile.getStatusId();
            initSavedData(statusId, null);
            refreshHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Logger.enabled) {
                        Logger.debug(logTag, "run from onResume status_id " + statusId);
                    }
                    initCurrentState(statusId, null);
                }

            }, 200);
        }

        // Starts a new refresh chain aligned to the next minute.
        scheduleTimeRefresh();
    }

    /**
     * Routes positive answers by dialog id: 63 opens the add screen, while 64 and 65 both open the
     * editor for the current status. Other ids go to the base class.
     */
    @Override
    public void onStatusChecked(int dialogId, boolean save) {
        if (Logger.enabled) {
            Logger.debug(logTag, "doPositiveClick id=" + dialogId);
        }
        switch (dialogId) {
            case 63:
                openAddStatus();
                break;
            case 64:
                openEditStatus(profile.getStatusId(), false);
                break;
            case 65:
                openEditStatus(profile.getStatusId(), false);
                break;
            default:
                super.onStatusChecked(dialogId, save);
                break;
        }
    }

    /**
     * Returns null before initStatuses has built the adapter, or when the id is not listed.
     */
    protected Status getStatusById(int statusId) {
        if (statusAdapter == null) {
            return null;
        }
        for (int i = 0; i < statusAdapter.getCount(); i++) {
            Status status = statusAdapter.getItem(i);
            if (status.getId() == statusId) {
                if (Logger.enabled) {
                    Logger.debug(logTag, "getPosition return " + i + " for status id " + statusId);
                }
                return status;
            }
        }
        return null;
    }

    /**
     * Each radio sets the repeat type and then the matching view mode. setRepeatByVisibility calls
     * setRepeatType again with the same value.
     */
    protected void setRepeatListeners() {

        runByTimeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.enabled) {
                    Logger.debug(logTag, "onClick repeat by date");
                }
                setRepeatType(2);
                setRepeatByVisibility(1);
            }
        });

        runByDateRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.enabled) {
                    Logger.debug(logTag, "onClick repeat by date");
                }
                setRepeatType(1);
                setRepeatByVisibility(2);
            }
        });
        runByWeekdaysRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Logger.enabled) {
                    Logger.debug(logTag, "onClick repeat by week");
                }
                setRepeatType(2);
                setRepeatByVisibility(3);
            }
        });
    }

    /**
     * Mode 1 (time) and mode 3 (weekdays) set repeat type 2. Mode 2 (date) sets type 1, which also
     * clears the weekday choices. Each mode ends by refreshing the start description.
     */
    protected void setRepeatByVisibility(int repeatVisibility) {
        if (Logger.enabled) {
            Logger.debug(logTag, "setRepeatByVisibility type=" + repeatVisibility);
        }
        if (repeatVisibility == 1) {
            sendDateView.setVisibility(View.GONE);
            runByDateDescription.setVisibility(View.GONE);
            repeatDataView.setVisibility(View.GONE);
            runByTimeRadio.setChecked(true);
            runByDateRadio.setChecked(false);
            runByWeekdaysRadio.setChecked(false);
            setRepeatType(2);
        } else if (repeatVisibility == 2) {
            sendDateView.setVisibility(View.VISIBLE);
            runByDateDescription.setVisibility(View.VISIBLE);
            repeatDataView.setVisibility(View.VISIBLE);
            // repeatDataView ends up hidden in date mode.
            repeatDataView.setVisibility(View.GONE);
            runByTimeRadio.setChecked(false);
            runByDateRadio.setChecked(true);
            runByWeekdaysRadio.setChecked(false);
            setRepeatType(1);
        } else if (repeatVisibility == 3) {
            sendDateView.setVisibility(View.GONE);
            runByDateDescription.setVisibility(View.GONE);
            repeatDataView.setVisibility(View.GONE);
            // repeatDataView ends up visible only in weekdays mode.
            repeatDataView.setVisibility(View.VISIBLE);
            runByTimeRadio.setChecked(false);
            runByDateRadio.setChecked(false);
            runByWeekdaysRadio.setChecked(true);
            setRepeatType(2);
        }
        if (Logger.enabled) {
            Logger.debug(logTag, "changeRepeatByVisibility profile=" + profile.toLogString());
        }
        updateStartStatusDescription();
    }

    /**
     * Clears every weekday and the weekly flag, then redraws the day views.
     */
    protected void resetRepeatFlags() {
        profile.setRepeatWeekly(false);
        profile.setDays(false, false, false, false, false, false, false);
        refreshDayViews();
    }

    /**
     * Chooses the starting mode from the saved profile. Type 2 opens in weekdays mode if the
     * profile is in weekday mode or has any day selected, and in time mode otherwise.
     */
    protected void initRepeatVisibility() {
        if (profile.getRepeatType() == 2) {
            if (profile.isWeekDaysMode() || profile.hasSelectedDays()) {
                setRepeatByVisibility(3);
            } else {
                setRepeatByVisibility(1);
            }
        } else if (profile.getRepeatType() == 1) {
            setRepeatByVisibility(2);
        } else {
            // Any other repeat type, including 3, opens in time mode, which sets the profile's
            // repeat type to 2.
            setRepeatByVisibility(1);
        }
    }

    /**
     * Each day view gets its own listener carrying its index. The weekly checkbox writes straight
     * to the profile without refreshing the description.
     */
    protected void setDayListeners() {
        dayViews[0].setOnClickListener(new WeekDayClickListener(0));
        dayViews[1].setOnClickListener(new WeekDayClickListener(1));
        dayViews[2].setOnClickListener(new WeekDayClickListener(2));
        dayViews[3].setOnClickListener(new WeekDayClickListener(3));
        dayViews[4].setOnClickListener(new WeekDayClickListener(4));
        dayViews[5].setOnClickListener(new WeekDayClickListener(5));
        dayViews[6].setOnClickListener(new WeekDayClickListener(6));

        repeatWeeklyCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                profile.setRepeatWeekly(isChecked);
            }
        });
    }

    /**
     * Fills the spinner and shows the status with this id. showStatus gets null when the id is not
     * in the list.
     */
    protected void initSavedData(int statusId, Bundle savedInstanceState) {
        if (Logger.enabled) {
            Logger.debug(logTag, "initSavedData status_id=" + statusId);
        }
        initStatuses(statusId, savedInstanceState);
        Status status = getStatusById(statusId);
        showStatus(status, savedInstanceState);
    }

    /**
     * Shows the same add-status dialog as saveCurrentStatus, but without the check for a finishing
     * activity.
     */
    @Override
    public void onEmptyClick(View spiner) {
        AlertDialogFragment.factory.newInstance(63, R.string.warning, R.string.no_status_error_msg, R.string.btn_go_add_status).setListener(this).show(getSupportFragmentManager(), "alertdialog");
    }

    /**
     * Clearing both flags stops the minute refresh and makes the next onResume reload the
     * statuses.
     */
    @Override
    protected void onPause() {
        wasInitialized = false;
        isResumed = false;
        super.onPause();
    }

    /**
     * The handler is set to null here, after which nothing here posts to it again.
     */
    @Override
    protected void onDestroy() {
        if (Logger.enabled) {
            Logger.debug(logTag, "onDestroy");
        }
        refreshHandler = null;
        super.onDestroy();
    }

    /**
     * Only request code 10 with data is handled. It stores the returned status id, keeping the
     * current one if the extra is missing, and onResume then reloads and selects it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Logger.enabled) {
            Logger.debug(logTag, "onActivityResult  requestCode=" + requestCode + " resultCode="
                    + resultCode + " data=" + data);
        }
        if (requestCode == 10 && data != null) {
            int statusId = data.getIntExtra("status_id", profile.getStatusId());
            profile.setStatusId(statusId);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The type argument is ignored. The name comes from whichever radio is checked, in order time,
     * date, weekdays, and is empty when none is.
     */
    private String getRepeatTypeName(int type) {
        if (runByTimeRadio.isChecked()) {
            return "by_tyme";
        }
        if (runByDateRadio.isChecked()) {
            return "by_date";
        }
        if (runByWeekdaysRadio.isChecked()) {
            return "by_week_days";
        }
        return "";
    }

    /**
     * bindViews runs between findViews and the listener setup, so subclass views are found before
     * listeners attach.
     */
    protected void initUi() {
        initViews();
        bindViews();
        setButtonListeners();
        setDayListeners();
    }

    /**
     * Each button is optional; a layout without one simply gets no listener for it.
     */
    protected void setButtonListeners() {
        if (addStatusButton != null) {
            addStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditStatus(-1, true);
                }
            });
        }
        if (editStatusButton != null) {
            editStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openEditStatus(profile.getStatusId(), false);
                }
            });
        }
        if (saveButton != null) {
            saveButton.setOnClickListener(new ActivateClickListener());
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Both times start at now. For status types 1 and 3 the end starts two hours later. A saved or
     * missing profile then overrides them with its stored time of day ([hour, minute]) and date
     * ([day, month, year]) where present.
     */
    protected void initCurrentProfile(int profileId, int statusId) {
        if (Logger.enabled) {
            Logger.debug(logTag, "initCurrentProfile profileId=" + profileId + " statusId="
                    + statusId);
        }
        long curTime = System.currentTimeMillis();
        Time time = new Time();
        time.set(curTime);
        startTime = new Time(time);
        if (getStatusType() == 1
                || getStatusType() == 3) {
            // end time defaults to two hours later
            time.set(System.currentTimeMillis() + 7200000L);
        }
        endTime = new Time(time);
        // A negative id or a profile that cannot be loaded leads to a new profile of this status
        // type, with times of day taken from the defaults above.
        if (profileId >= 0) {
            profile = AppDatabase.getProfile(profileId, false);
        }
        if (profileId < 0 || profile == null) {
            profile = new Profile();
            profile.setStatusType(getStatusType());
            profile.setStartTimeOfDay(ProfileTimeUtils.formatTime(startTime.hour, startTime.minute));
            profile.setEndTimeOfDay(ProfileTimeUtils.formatTime(endTime.hour, endTime.minute));
        }

        int[] startTimeOfDay = profile.getStartTimeOfDay();
        if (startTimeOfDay != null) {
            startTime.hour = startTimeOfDay[0];
            startTime.minute = startTimeOfDay[1];
        }
        int[] startDate = profile.getStartDay();
        if (startDate != null) {
            startTime.monthDay = startDate[0];
            startTime.month = startDate[1];
            startTime.year = startDate[2];
        }
        int[] endTimeOfDay = profile.getEndTimeOfDay();
        if (endTimeOfDay != null) {
            endTime.hour = endTimeOfDay[0];
            endTime.minute = endTimeOfDay[1];
        }
        int[] endDate = profile.getEndDay();
        if (endDate != null) {
            endTime.monthDay = endDate[0];
            endTime.month = endDate[1];
            endTime.year = endDate[2];
        }
        if (Logger.enabled) {
            Logger.debug(logTag, "initCurrentProfile startTime=" + startTime.format2445()
                    + " endTime=" + endTime.format2445());
        }

        // An explicit id wins. Otherwise the first status of this type is used. If neither is
        // found, the profile keeps whatever status it had.
        if (statusId > -1) {
            Status status = AppDatabase.getStatusDao().getStatusById(statusId);
            if (status != null) {
                profile.setStatusId(statusId);
                profile.setStatusType(status.getType());
                profile.setStatus(status);
            }
        } else {
            Status status = AppDatabase.getStatusDao().getFirstStatusByType(getStatusType());
            if (status != null) {
                profile.setStatusId(status.getId());
                profile.setStatusType(status.getType());
                profile.setStatus(status);
            }
        }
    }

    /**
     * With an empty list it only shows the add-status dialog. Otherwise it selects the status and
     * sets the selected item, or the first one, on the profile.
     */
    protected void initCurrentState(int statusId, Bundle savedInstanceState) {
        if (Logger.enabled) {
            Logger.debug(logTag, "initCurrentState status_id " + statusId);
        }
        if (statusAdapter.isEmpty()) {
            AlertDialogFragment alertDialogFragment = AlertDialogFragment.factory.newInstance(
                    63, R.string.warning,
                    R.string.no_status_error_msg, R.string.btn_go_add_status);
            alertDialogFragment.setListener(this);
            alertDialogFragment.show(getSupportFragmentManager(), "alertdialog");
            return;
        }
        selectStatusById(statusId);
        // A negative position means nothing is selected, so the first item is used instead.
        int selectedPosition = statusSpinner == null ? 0 : statusSpinner
                .getSelectedItemPosition();
        if (selectedPosition < 0) {
            selectedPosition = 0;
        }
        profile.setStatus(statusAdapter.getItem(selectedPosition));
        if (profile.getStatus() == null) {
            profile.setStatus(statusAdapter.getItem(0));
        }
    }
}
