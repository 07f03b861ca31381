/*
 * Holds the schedule of one status as the table's strings, together with repeat flags and seven
 * weekday switches. The int arrays and millisecond values are computed from those strings by
 * ProfileTimeUtils on every call and never cached. The repeat type and manual mode are derived
 * from which of the time and date strings are empty, unless a screen has set repeatType
 * explicitly. The copy constructor gives the copy its own weekday array but shares the Status
 * object.
 */
package com.zalneren.callsautoresponder.data;

import android.text.TextUtils;
import android.text.format.Time;

import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * One row of the profilers table: the schedule of a status. Times are kept as the table holds
 * them, "hour:minute", and dates as "day:month(0-based):year"; the other forms are derived.
 */
public class Profile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Is -1 while the profile has no row, as in createDefault.
	 */
	private int id = -1;
	private int statusId;
	private int statusType;
	private int senderType;
	private int lastRunId;
	private int repeatType;
	private String startTime;
	private String endTime;
	private String startDate;
	private String endDate;
	private boolean active;
	private boolean needAlarm;
	private boolean repeat;
	private boolean isDefault;
	private boolean repeatMonthly;
	private boolean repeatYearly;
	private boolean workingNow;
	private boolean temporary;
	private boolean[] repeatDays = new boolean[7];
	/**
	 * Set through setStatus, which also copies the status id and type into statusId and
	 * statusType.
	 */
	private Status status;

	public Profile() {
		statusId = -1;
	}

	public Profile(Profile other) {
		this(other.id, other.statusId, other.statusType, other.startTime, other.endTime, other.startDate,
				other.endDate, other.active, other.needAlarm, other.repeat, other.isDefault);
		senderType = other.senderType;
		lastRunId = other.lastRunId;
		repeatType = other.repeatType;
		repeatMonthly = other.repeatMonthly;
		repeatYearly = other.repeatYearly;
		workingNow = other.workingNow;
		temporary = other.temporary;
		// Cloned so that toggling days on the copy leaves the original's days unchanged; the
		// status on the next line is shared, not copied.
		repeatDays = other.repeatDays.clone();
		status = other.status;
	}

	public Profile(int id, int statusId, int statusType, String startTime, String endTime, String startDate,
			String endDate, boolean active, boolean needAlarm, boolean repeat, boolean isDefault) {
		this.id = id;
		this.statusId = statusId;
		this.statusType = statusType;
		this.startTime = startTime;
		this.endTime = endTime;
		this.startDate = startDate;
		this.endDate = endDate;
		this.active = active;
		this.needAlarm = needAlarm;
		this.repeat = repeat;
		this.isDefault = isDefault;
	}

	/** The default profile of a status type: no schedule, not active. */
	public static Profile createDefault(int statusId, int statusType) {
		// Uses empty strings, not null, for all four times and dates, so getRepeatType gives 0 and
		// isManual is true.
		return new Profile(-1, statusId, statusType, "", "", "", "", false, false, false, true);
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public Status getStatus() { return status; }
	/**
	 * A null status clears the reference but leaves statusId and statusType as they were.
	 */
	public void setStatus(Status status) { this.status = status; if (status != null) { statusId = status.getId(); statusType = status.getType(); } }
	public int getStatusId() { return statusId; }
	public void setStatusId(int statusId) { this.statusId = statusId; }
	public int getStatusType() { return statusType; }
	public void setStatusType(int statusType) { this.statusType = statusType; }
	public void setType(int type) { statusType = type; }
	public void setProfileType(int type) { statusType = type; }
	public int getSenderType() { return senderType; }
	public void setSenderType(int senderType) { this.senderType = senderType; }
	public String getName() { return status != null ? status.getName() : ""; }

	public boolean isActive() { return active; }
	public boolean isActiveEnabled() { return active; }
	public boolean isEnabled() { return active; }
	public void setActive(boolean active) { this.active = active; }
	public void setEnabled(boolean enabled) { active = enabled; }
	public void setRunning(boolean running) { active = running; }
	public boolean isWorkingNow() { return workingNow; }
	public void setWorkingNow(boolean workingNow) { this.workingNow = workingNow; }
	public boolean isTemporary() { return temporary; }
	public void setTemporary(boolean temporary) { this.temporary = temporary; }
	public boolean isDefault() { return isDefault; }
	public boolean isNeedAlarm() { return needAlarm; }
	public boolean isAlarm() { return needAlarm; }
	public boolean isShowAlarm() { return needAlarm; }
	public void setAlarm(boolean needAlarm) { this.needAlarm = needAlarm; }
	/**
	 * getRunDays returns this same value.
	 */
	public void setLastRunId(int lastRunId) { this.lastRunId = lastRunId; }
	/** The current run id (last_run_id), under which sent messages are grouped. */
	public int getRunDays() { return lastRunId; }

	// Times and dates as stored.
	public String getStartTime() { return startTime; }
	public String getStartTimeString() { return startTime; }
	public String getTimeString() { return startTime; }
	public void setStartTime(String time) { startTime = time; }
	public void setStartTimeOfDay(String time) { startTime = time; }
	public String getEndTime() { return endTime; }
	public String getEndTimeString() { return endTime; }
	public void setEndTime(String time) { endTime = time; }
	public void setEndTimeOfDay(String time) { endTime = time; }
	public String getStartDate() { return startDate; }
	public String getStartDateString() { return startDate; }
	public void setStartDate(String date) { startDate = date; }
	public void setStartDateString(String date) { startDate = date; }
	public void setDate(String date) { startDate = date; }
	public String getEndDate() { return endDate; }
	public String getEndDateString() { return endDate; }
	public void setEndDate(String date) { endDate = date; }
	public void setEndDateString(String date) { endDate = date; }

	// Derived forms.
	public int[] getStartTimeOfDay() { return ProfileTimeUtils.parseIntArray(startTime, ":"); }
	public int[] getTimeOfDay() { return getStartTimeOfDay(); }
	public int[] getEndTimeOfDay() { return ProfileTimeUtils.parseIntArray(endTime, ":"); }
	public int[] getStartDay() { return ProfileTimeUtils.parseIntArray(startDate, ":"); }
	public int[] getEndDay() { return ProfileTimeUtils.parseIntArray(endDate, ":"); }
	/**
	 * The array holds day, month (0-based) and year, the order formatDateKey takes; null clears
	 * the date.
	 */
	public void setStartDay(int[] day) { startDate = day == null ? null : ProfileTimeUtils.formatDateKey(day[0], day[1], day[2]); }
	public void setEndDay(int[] day) { endDate = day == null ? null : ProfileTimeUtils.formatDateKey(day[0], day[1], day[2]); }
	/**
	 * Combines the stored start time and start date strings into epoch milliseconds through
	 * ProfileTimeUtils.
	 */
	public long getStartTimeMillis() { return ProfileTimeUtils.getMillisFromDateAndTime(startTime, startDate); }
	public long getStartTimestamp() { return getStartTimeMillis(); }
	public long getStartDateTime() { return getStartTimeMillis(); }
	public long getEndTimeMillis() { return ProfileTimeUtils.getMillisFromDateAndTime(endTime, endDate); }
	public long getEndDateTime() { return getEndTimeMillis(); }

	public void setStartTime(Time time) {
		// Time.month is 0-based, matching the stored date format, and Time.monthDay is the day of
		// the month; time and date are overwritten together.
		startTime = ProfileTimeUtils.formatTime(time.hour, time.minute);
		startDate = ProfileTimeUtils.formatDateKey(time.monthDay, time.month, time.year);
	}

	public void setEndTime(Time time) {
		endTime = ProfileTimeUtils.formatTime(time.hour, time.minute);
		endDate = ProfileTimeUtils.formatDateKey(time.monthDay, time.month, time.year);
	}

	// Repeat.
	public boolean isRepeat() { return repeat; }
	public boolean isRepeated() { return repeat; }
	public boolean isRepeatWeekly() { return repeat; }
	public boolean isWeekDaysMode() { return repeat; }
	public void setRepeatWeekly(boolean repeat) { this.repeat = repeat; }
	public boolean isRepeatMonthly() { return repeatMonthly; }
	public boolean isMonthlyRepeat() { return repeatMonthly; }
	public void setRepeatMonthly(boolean repeatMonthly) { this.repeatMonthly = repeatMonthly; }
	public boolean isRepeatYearly() { return repeatYearly; }
	public boolean isYearlyRepeat() { return repeatYearly; }
	public void setRepeatYearly(boolean repeatYearly) { this.repeatYearly = repeatYearly; }
	/**
	 * True if any of weekly, monthly or yearly repeat is on.
	 */
	public boolean isRepeating() { return repeat || repeatMonthly || repeatYearly; }
	/** A profile by time of day alone runs every day. */
	public boolean isRepeatDaily() { return TextUtils.isEmpty(startDate) && !TextUtils.isEmpty(startTime) && !hasSelectedDays(); }

	/**
	 * Index 0 to 6 into the seven-element array; any other index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public boolean isRepeatDay(int day) { return repeatDays[day]; }
	public boolean isDayEnabled(int day) { return repeatDays[day]; }
	public boolean isDaySelected(int day) { return repeatDays[day]; }
	public void setDaySelected(int day, boolean selected) { repeatDays[day] = selected; }
	/**
	 * Also drives isRepeatDaily, so a time-only profile with any day selected is no longer daily.
	 */
	public boolean hasSelectedDays() { for (boolean d : repeatDays) if (d) return true; return false; }
	public boolean hasRepeatByDays() { return hasSelectedDays(); }

	public void setRepeatDays(boolean d0, boolean d1, boolean d2, boolean d3, boolean d4, boolean d5, boolean d6) {
		// Replaces the array rather than writing into it, so a copy made earlier keeps its own
		// days.
		repeatDays = new boolean[] {d0, d1, d2, d3, d4, d5, d6};
	}

	public void setDays(boolean d0, boolean d1, boolean d2, boolean d3, boolean d4, boolean d5, boolean d6) {
		setRepeatDays(d0, d1, d2, d3, d4, d5, d6);
	}

	/**
	 * 1 by dates, 2 by time of day or weekdays, 3 manual (no schedule); a type set by the screens
	 * stands until the profile is read again.
	 */
	public int getRepeatType() {
		// A nonzero type set by setRepeatType wins; otherwise a start date gives 1, a start time
		// alone gives 2, and neither gives 0. For example, startDate "" and startTime "07:15" give
		// 2.
		if (repeatType != 0) return repeatType;
		if (!TextUtils.isEmpty(startDate)) return 1;
		return TextUtils.isEmpty(startTime) ? 0 : 2;
	}

	public void setRepeatType(int repeatType) { this.repeatType = repeatType; }

	/** Without times the profile runs from its activation until it is turned off. */
	public boolean isManual() { return getRepeatType() == 3 || TextUtils.isEmpty(startTime); }
	public boolean isAlwaysOn() { return isManual(); }
	public boolean isDateBound() { return isManual(); }
	public boolean isTimeBound() { return isManual(); }
	/**
	 * Looks only at the end time, so an end date without a time still counts as no end.
	 */
	public boolean isNoEnd() { return TextUtils.isEmpty(endTime); }

	/** The end time of day is before the start, so the run ends on the next day. */
	public boolean needsEndCorrection() {
		int[] s = getStartTimeOfDay(), e = getEndTimeOfDay();
		// Compares minutes since midnight: start "22:00" is 1320 and end "06:00" is 360, and 360 <
		// 1320 gives true. Equal times give false, and a null or short array gives false.
		return s != null && e != null && e.length > 1 && s.length > 1 && (e[0] * 60 + e[1]) < (s[0] * 60 + s[1]);
	}

	/** 1 by dates (the given start and end), 2 the next run computed from the repeat. */
	public int getTimeMode() { return getRepeatType() == 1 && !isRepeating() ? 1 : 2; }
	/** Senders run at one moment (2), the others over a range (1). */
	public int getDateUiMode() { return statusType == 2 ? 2 : 1; }
	/**
	 * Returns this same object, not a copy.
	 */
	public Profile getActionInfo() { return this; }
	public int getActionType() { return getDateUiMode(); }
	/**
	 * Returns the status type itself.
	 */
	public int getRunMode() { return statusType; }
	/** Responders silence the ringer while they run. */
	public boolean isSilentMode() { return statusType == 1; }

	/**
	 * Builds one line holding every field except the status object, for logging.
	 */
	public String toLogString() {
		return "Profile id=" + id + " statusId=" + statusId + " statusType=" + statusType + " active=" + active
				+ " working=" + workingNow + " start=" + startTime + " " + startDate + " end=" + endTime + " " + endDate
				+ " repeat=" + repeat + " days=" + Arrays.toString(repeatDays) + " monthly=" + repeatMonthly
				+ " yearly=" + repeatYearly + " default=" + isDefault + " senderType=" + senderType + " temporary=" + temporary;
	}

	public String describe() { return toLogString(); }
}
