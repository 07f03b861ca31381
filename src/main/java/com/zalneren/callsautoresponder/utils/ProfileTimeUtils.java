/*
 * Static helpers that turn a profile's time strings into schedule times and display text. Times of
 * day are unpadded "hour:minute" strings and dates are "day:month:year" keys with zero-based
 * months; both are parsed into epoch millis in the device's default time zone.
 * getProfileNextRunTime and getCorrectStartAndEndStatusDay place the start time of day on today's
 * date and the end time at or after it. They then pick the run day through getClosestDayMillis and
 * getNextRunDayMillis, which use weekday, monthly or yearly repeats. The class keeps no state.
 * Other helpers build duration and date-range text, resolve content URIs and read the mobile-data
 * setting.
 */
package com.zalneren.callsautoresponder.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.data.Profile;
import com.zalneren.callsautoresponder.data.UiUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

public class ProfileTimeUtils {
    /**
     * Returns 0 when no countdown should be shown, -1 when none can be built, and 1 after
     * appending "time until start" text to sbuf. Because -1 comes from an empty or null duration
     * string, it also covers a start time that cannot be parsed or is already in the past.
     */
    public static int appendStartText(Context context, StringBuilder sbuf, Profile profile, boolean make_short_duration, long now) {
        if (Logger.enabled) {
            Logger.d("Utils", "getStartInString for profileId="
                    + profile.getId() + " startTime="
                    + profile.getStartTimeString());
        }
        // With make_short_duration, a start in the same clock minute and under 60 s from now
        // suppresses the countdown. For action type 1, so does a now that falls inside the active
        // window.
        if (make_short_duration && isWithinMinuteOf(profile.getStartTimeMillis(), now)) {
            // start is too close
            return 0;
        } else if (profile.getActionInfo().getActionType() == 1 &&
                isNowInRange(profile.getStartTimeString(), profile.getEndTimeString(), profile.getStartTimeMillis(), profile.getEndTimeMillis(), now)) {
            return 0;
        } else {
            // The duration is measured from System.currentTimeMillis(), not from the now argument.
            String durationUntil = getDurationUntilTimes(context, profile.getStartTimeString(), profile.getStartDateString());
            if (TextUtils.isEmpty(durationUntil)) {
                return -1;
            } else {
                sbuf.append(durationUntil);
                return 1;
            }
        }
    }

    /**
     * Splits on any of the delimiter characters and drops empty tokens, so "7::30" gives {7, 30}.
     * Returns null for null or empty input, and Integer.parseInt throws NumberFormatException on
     * any non-numeric token.
     */
    public static int[] parseIntArray(String timeString, String delimiters) {
        if (TextUtils.isEmpty(timeString)) {
            return null;
        }
        final StringTokenizer tokenString = new StringTokenizer(timeString, delimiters, false);
        int[] values = new int[tokenString.countTokens()];
        int counter = 0;
        while (tokenString.hasMoreTokens()) {
            values[counter++] = Integer.parseInt(tokenString.nextToken());
        }
        return values;
    }

    /**
     * getIdentifier returns 0 when no string resource has this name, and getString(0) then throws.
     * The catch turns that, and any other failure, into an empty string.
     */
    public static String getStringByResourceName(Context context, String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        try {
            String pack = context.getPackageName();
            int resId = context.getResources().getIdentifier(name, "string", pack);
            return context.getString(resId);
        } catch (Exception e) {
            Logger.e("Utils", "getStringResourceByName by string=" + name + " exception " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * timeStr must be "hour:minute" and dateStr a "day:month:year" key with a zero-based month, as
     * built by formatDateKey. Returns -1 if either is null or empty. Fewer fields than expected
     * throw ArrayIndexOutOfBoundsException.
     */
    public static long getMillisFromDateAndTime(String timeStr, String dateStr) {
        if (TextUtils.isEmpty(timeStr) || TextUtils.isEmpty(dateStr)) {
            return -1;
        }
        long time;
        int[] timeArr = ProfileTimeUtils.parseIntArray(timeStr, ":");

        int[] dateArr = ProfileTimeUtils.parseIntArray(dateStr, ":");
        Date date = createDate(timeArr[0], timeArr[1], dateArr[0], dateArr[1], dateArr[2]);
        time = date.getTime();
        return time;

    }

    /**
     * Keeps the calendar date of timeMillis in the default zone and replaces the clock with
     * timeOfDay[0] hours and timeOfDay[1] minutes, with seconds and millis set to zero. The result
     * can lie before or after timeMillis.
     */
    public static long getMillisAtTimeOfDay(int[] timeOfDay, long timeMillis) {
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, timeOfDay[1]);
        calendar.set(Calendar.HOUR_OF_DAY, timeOfDay[0]);
        Date result = calendar.getTime();
        return result.getTime();
    }

    /**
     * @return format hour:minutes
     */
    public static String formatTime(int hour, int min) {
        // No zero padding, so 7 and 5 give "7:5". Stored start strings must use the same form for
        // the string comparisons in isTimeStringNow and isSameMinuteAsTimeString to match. Any
        // negative part yields "".
        if (hour < 0 || min < 0) {
            return "";
        }
        return "" + hour + ":" + min;
    }

    /**
     * Below KitKat every URI is treated as a plain path. From KitKat on, the path-segment check
     * decides.
     */
    private static boolean isKitKatDocumentUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return isDocumentUri(uri);
        }
        return false;
    }

    /**
     * A URI counts as a document URI only when it has at least two path segments and the first one
     * is "document". The authority is not consulted on the path that returns true.
     */
    public static boolean isDocumentUri(Uri uri) {
        List<String> paths = uri.getPathSegments();
        if (Logger.enabled) {
            Logger.d("Utils", "paths[" + paths + "]");
        }
        if (paths.size() < 2) {
            return false;
        }
        if ("document".equals(paths.get(0))) {
            return true;
        } else if ("document".equals(paths.get(0))) {
            return "com.android.providers.media.documents com.android.externalstorage.documents com.android.providers.downloads.documents com.android.providers.media.documents".contains(uri.getAuthority());
        }
        return false;
    }

    /**
     * @return true if both timestamps have the same date, hour and minute, false otherwise
     */
    public static boolean isSameMinuteAndDay(long tsStart, long tsTimeNow) {
        // Compares calendar fields in the current time zone, not the distance between the two
        // values. 10:00:05 and 10:00:55 on the same day match, but 10:00:59 and 10:01:00 do not,
        // even though they are one second apart.
        Time timeNow = new Time(Time.getCurrentTimezone());
        timeNow.set(tsStart);
        Time timeStart = new Time(Time.getCurrentTimezone());
        timeStart.set(tsTimeNow);

        boolean equalsByTimeAndDate = timeNow.year == timeStart.year &&
                timeNow.month == timeStart.month &&
                timeNow.monthDay == timeStart.monthDay &&
                timeNow.hour == timeStart.hour &&
                timeNow.minute == timeStart.minute;

        if (Logger.enabled) {
            Logger.d("Utils", "isEqualsByTimeAndDate return " + equalsByTimeAndDate);
        }
        return equalsByTimeAndDate;
    }

    /**
     * @return true if timeStartStr matches timeNow in format "hour:minute"
     */
    public static boolean isTimeStringNow(String timeStartStr, long timeNow) {
        // Formats now's hour and minute unpadded and compares the result with the given string.
        // Only the clock minute is checked, not the date, and a null timeStartStr throws.
        Time now = new Time(Time.getCurrentTimezone());
        now.set(timeNow);
        String dateStr = formatTime(now.hour, now.minute);
        return timeStartStr.equals(dateStr);
    }


    /**
     * Reads the "mobile_data" flag from both Settings.Secure and Settings.Global, treating a
     * missing entry as 1. The result is true if either reads 1. Before API 17 the global value is
     * 0, so only the secure one counts.
     */
    public static boolean isMobileDataEnabled2(Context context) {
        ContentResolver cr = context.getContentResolver();
        int dataMode = Settings.Secure.getInt(cr, "mobile_data", 1);
        boolean retValSecure = (dataMode == 1);
        int mobileData = getGlobalMobileDataSetting(context);
        boolean retValGlobal = (mobileData == 1);
        if (Logger.enabled) {
            Logger.d("Utils", "isMobileDataEnabled() secureRetVal=" + retValSecure + " globalRetVal=" + retValGlobal);
        }
        return retValSecure || retValGlobal;
    }

    /**
     * @return true if both timestamps have the same hour and minute and differ by less than one minute
     */
    public static boolean isWithinMinuteOf(long tsTimeNow, long tsTimeNext) {
        Time timeNow = new Time();
        timeNow.set(tsTimeNow);
        Time timeStart = new Time();
        timeStart.set(tsTimeNext);
        String timeStr1 = formatTime(timeNow.hour, timeNow.minute);
        String timeStr2 = formatTime(timeStart.hour, timeStart.minute);
        long timeDiff = Math.abs(tsTimeNext - tsTimeNow);
        // Both conditions are required. 10:00:59 and 10:01:10 are 11 s apart but in different
        // minutes, so the result is false. 10:00:00 and 10:00:59 pass. Values exactly 60 s apart
        // always fail the strict "<".
        boolean isNowVal = timeStr1.equals(timeStr2) && timeDiff < DateUtils.MINUTE_IN_MILLIS;
        if (Logger.enabled) {
            Logger.d("Utils", "isNow diff=" + timeDiff + " timeStr1=" + timeStr1 + " timeStr2=" + timeStr2 + " isNowVal=" + isNowVal);
        }
        return isNowVal;
    }

    /**
     * @return true if timeStartStr matches now in format "hour:minute" and now differs
     * from tsTimeStart by less than one minute
     */
    public static boolean isSameMinuteAsTimeString(String timeStartStr, long tsTimeStart, long now) {
        // The string must equal now's unpadded "hour:minute", and now must be under 60 s from
        // tsTimeStart in either direction.
        Time timeStart = new Time();
        timeStart.set(now);
        String timeStartStr2 = formatTime(timeStart.hour, timeStart.minute);
        long timeDiff = Math.abs(now - tsTimeStart);
        boolean isNowVal = timeStartStr.equals(timeStartStr2) && timeDiff < DateUtils.MINUTE_IN_MILLIS;
        return isNowVal;
    }

    /**
     * Checks what time of phone now in range startTime:startDate - endTime:endDate
     */
    public static boolean isNowInRange(String timeStartStr, String timeEndStr, long timeStart, long timeEnd, long now) {
        if (Logger.enabled) {
            Logger.d("Utils", "isNow timeStartStr=" + timeStartStr + " timeEndStr=" + timeEndStr + " timeStart=" + timeStart + " timeEnd=" + timeEnd + " now=" + now);
        }
        if (Logger.enabled) {
            Logger.d("Utils", "isNow dates timeStart=" + new Date(timeStart).toString() + " timeEnd=" + new Date(timeEnd).toString() + " now=" + new Date(now).toString());
        }

        // Two ways to be "in range": strictly between start and end, unless now is already in the
        // end's minute, or within the start's minute. With start 22:00, end 02:00 and now
        // 01:59:30, the first test fails because of the end minute, and the start test then
        // returns false. The two string parameters are only logged.
        if (timeStart < now && now < timeEnd && !isWithinMinuteOf(timeEnd, now)) {
            if (Logger.enabled) {
                Logger.d("Utils", "isNow : timeStart < now && now < timeEnd and now not end time -> return true");
            }
            return true;
        }
        boolean isNowVal = isWithinMinuteOf(timeStart, now);
        if (Logger.enabled) {
            Logger.d("Utils", "isNow=" + isNowVal);
        }
        return isNowVal;
    }

    public static void setEndDate(Profile mProfileBuilder, long endTime) {
        // Stores the end date as a "day:month:year" key from the default-zone calendar fields of
        // endTime. Zero or negative clears it to an empty string.
        if (endTime > 0) {
            Time timeBegin = new Time();
            timeBegin.set(endTime);
            mProfileBuilder.setEndDateString(
                    ProfileTimeUtils.formatDateKey(timeBegin.monthDay, timeBegin.month, timeBegin.year));
        } else {
            mProfileBuilder.setEndDateString("");
        }
    }

    public static void setStartDate(Profile mProfileBuilder, long startTime) {
        // Same conversion as setEndDate, applied to the start date key.
        if (startTime > 0) {
            Time timeBegin = new Time();
            timeBegin.set(startTime);
            mProfileBuilder.setStartDateString(
                    ProfileTimeUtils.formatDateKey(timeBegin.monthDay, timeBegin.month, timeBegin.year));
        } else {
            mProfileBuilder.setStartDateString("");
        }
    }

    /**
     * dates holds {start, end}. In date UI mode 2 only the start date is written and the stored
     * end date keeps its previous value. With logging enabled, dates[1] is read in every mode, so
     * the array needs two elements.
     */
    public static void setStartEndDates(Profile mProfileBuilder, long[] dates) {
        if (Logger.enabled) {
            Logger.d("Utils", "setStartEndDaysToProfile start=" + new Date(dates[0]).toString() + " end=" + new Date(dates[1]).toString());
        }
        if (mProfileBuilder.getDateUiMode() == 2) {
            setStartDate(mProfileBuilder, dates[0]);
        } else {
            setStartDate(mProfileBuilder, dates[0]);
            setEndDate(mProfileBuilder, dates[1]);
        }
    }

    public static InputStream openInputStream(Context context, String strUri) {
        Uri uri = Uri.parse(strUri);
        try {
            if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                return context.getContentResolver().openInputStream(uri);
            } else {
                return new FileInputStream(uri.getPath());
            }
        } catch (FileNotFoundException e) {
            // A missing file, or a URI without a path that makes the path lookup throw
            // NullPointerException, is logged and reported as null.
            Logger.e("Utils", "FileNotFoundException", e);
        } catch (NullPointerException e2) {
            Logger.e("Utils", "", e2);
        }
        return null;
    }

    /**
     * @return true if was endDay correction. false otherwise
     */
    public static boolean correctEndDay(Profile profile) {
        // Sender type 1 keeps its end time even when it precedes the start.
        if (profile.getSenderType() == 1) {
            // do nothing
            if (Logger.enabled) {
                Logger.d("Utils", "correctEndDay : don't correct for SENDER_TYPE_BY_DATE");
            }
            return false;
        }
        long startTime = profile.getStartTimeMillis();
        long endTime = profile.getEndTimeMillis();
        // Moves the end exactly one day forward, which only fixes windows that cross midnight
        // once. With start 22:00 and end 06:00 on the same date, the end becomes 06:00 the next
        // day.
        if (endTime < startTime) {
            Time value = new Time();
            value.set(endTime + DateUtils.DAY_IN_MILLIS);
            profile.setEndTime(value);
            return true;
        }
        if (Logger.enabled) {
            Logger.d("Utils", "correctEndDay endDate=" + profile.getEndDateString());
        }
        return false;
    }

    private static String createDurationString(Context context, long duration) {
        if (Logger.enabled) {
            Logger.d("Utils", "createDurationString diff=" + duration);
        }
        if (duration > 0) {
            // duration must be positive, or null is returned. The remainder after whole days gives
            // hours, and minutes come from the minute count modulo 60.
            int days = (int) (duration / DateUtils.DAY_IN_MILLIS);
            long leftDays = duration - days * DateUtils.DAY_IN_MILLIS;
            int hours = (int) (leftDays / DateUtils.HOUR_IN_MILLIS);
            // minutes are rounded up by one
            int minutes = (int) ((leftDays / DateUtils.MINUTE_IN_MILLIS) % 60 + 1);
            while (minutes >= 60) {
                minutes -= 60;
                hours++;
            }
            while (hours >= 24) {
                hours -= 24;
                days++;
            }
            StringBuffer strBuf = new StringBuffer();
            if (days > 0) {
                String in_days = context.getString(R.string.in_days);
                strBuf.append(days).append(" ").append(in_days).append(" ");
            }
            // Minutes are always at least 1 before the carry, and a carry to 0 bumps hours. So for
            // a positive duration this part is only skipped when the hours carry rolls over into a
            // whole day.
            if (hours > 0 || minutes > 0) {
                strBuf.append(hours).append(":").append(UiUtils.padTwoDigits(minutes));
            }
            return strBuf.toString();
        } else {
            if (Logger.enabled) {
                Logger.w("Utils", "Warning! Start duration in the past.");
            }
            return null;
        }
    }

    public static String getDisplayName(Context context, Uri uri) {
        Cursor cursor = null;
        String ext;
        try {
            // Only the first row's DISPLAY_NAME is used. The value returned is the extension taken
            // from that name, or null when there is no row or the query fails. The cursor is
            // closed in the finally block either way.
            cursor = context.getContentResolver().query(uri, null, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String displayName = cursor.getString(cursor.getColumnIndex(
                        OpenableColumns.DISPLAY_NAME));
                Logger.d("Utils", "Display Name: " + displayName);

                ext = extractExtension(displayName);
            } else {
                ext = null;
            }
        } catch (Exception e) {
            Logger.e("Utils", "dumpImageMetaData exception " + e.getMessage(), e);
            ext = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ext;
    }

    /**
     * Time.weekDay runs from 0 for Sunday to 6 for Saturday, in the default time zone.
     */
    public static int getWeekDay(long now) {
        Time time = new Time();
        time.set(now);
        return time.weekDay;
    }

    private static String extractExtension(String name) {
        Logger.d("Utils", "extractExtensionFromPath fullPath=" + name);
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        String ext = "";
        // Takes the text after the last dot. "a.b.txt" gives "txt", "name." gives "", and a name
        // without a dot gives "".
        int index = name.lastIndexOf(".");
        if (index >= 0) {
            ext = name.substring(index + 1);
        }
        Logger.d("Utils", "extractExtensionFromPath name=" + name + " extention=" + ext);
        return ext;
    }

    public static long getClosestDayMillis(Profile profile,
                                           final long now,
                                           long startRunTime, long endRunTime) {
        // Returns -1 when getNextRunDayMillis finds no run for a non-repeating profile past its
        // last run time.
        long nextTime = getNextRunDayMillis(now, startRunTime, endRunTime, profile);
        if (Logger.enabled) {
            Logger.d("Utils", "getClosestDayMillis is " + (nextTime == -1 ? "-1" : new Date(nextTime).toString()));
        }
        return nextTime;
    }

    public static long getEndOfRunAfter(Profile profile, long timeStart) {
        long timeEnd;
        if (timeStart < 0) {
            return -1;
        }
        // The end time of day is put on the stored start date and then advanced in whole days
        // until it is not earlier than timeStart. With timeStart at 22:00 and end "6:0" on that
        // date, 06:00 moves to 06:00 the next day. A negative timeStart short-circuits to -1.
        timeEnd = getMillisFromDateAndTime(profile.getEndTimeString(), profile.getStartDateString());
        // timeEnd can be before timeStart,
        // move it forward by whole days
        while (timeEnd < timeStart) {
            timeEnd += DateUtils.DAY_IN_MILLIS;
        }
        return timeEnd;
    }

    public static long getCorrectEndStatusDay(Profile profile, final long now,
                                              long startDayMillis) {
        long nextDayMillis = startDayMillis;
        // Day offsets are checked from 6 down to 1 after the start, so the first match is the
        // farthest repeat day within the coming six days. If the start is weekday 1, offset 6
        // gives day 7, which wraps to 0. When no other weekday repeats, startDayMillis is returned
        // unchanged. isEqualsByTimeAndDate is only logged.
        int startDayWeekDay = getWeekDay(startDayMillis);
        boolean isEqualsByTimeAndDate = isSameMinuteAndDay(startDayMillis, now);
        int countDays = 6;
        if (Logger.enabled) {
            Logger.d("Utils", "getCorrectEndStatusDay start=" + new Date(startDayMillis).toString() + " startWeekDay=" + startDayWeekDay + " willWorkToday=" + isEqualsByTimeAndDate + " count=" + countDays);
        }
        for (int i = 0; i < countDays; i++) {
            int day = startDayWeekDay + (countDays - i);
            if (day >= 7) {
                day -= 7;
            }
            if (profile.isRepeatDay(day)) {
                nextDayMillis = startDayMillis + (countDays - i) * DateUtils.DAY_IN_MILLIS;
                if (Logger.enabled) {
                    Logger.d("Utils", "getCorrectEndStatusDay=" + new Date(nextDayMillis).toString());
                }
                return nextDayMillis;
            }
        }
        if (Logger.enabled) {
            Logger.d("Utils", "getCorrectEndStatusDay=" + new Date(nextDayMillis).toString());
        }
        return nextDayMillis;
    }

    public static long[] getCorrectStartAndEndStatusDay(Profile profile, final long nowTime) {
        long correctStartDayMillis;
        if (Logger.enabled) {
            Logger.d("Utils", "getCorrectStartAndEndStatusDay " + profile.getName());
        }
        // Today's start time of day, then the first end time at or after it. For start 22:00 and
        // end 02:00 that gives 22:00 today and 02:00 tomorrow.
        long timeNowStartOfDay = getMillisAtTimeOfDay(profile.getStartTimeOfDay(), nowTime);
        long timeNextStartOfDay = getNextTimeOfDayMillis(timeNowStartOfDay, profile.getEndTimeOfDay());
        correctStartDayMillis = getClosestDayMillis(profile, nowTime, timeNowStartOfDay, timeNextStartOfDay);
        isSameMinuteAsTimeString(profile.getStartTimeString(), timeNowStartOfDay, nowTime);
        if (Logger.enabled) {
            Logger.d("Utils", "getCorrectStartAndEndStatusDay correctStartDay=" + new Date(correctStartDayMillis).toString());
        }
        long correctEndDayMillis;
        // Profiles that repeat on weekdays stretch the end to the farthest repeat day, via
        // getCorrectEndStatusDay. Otherwise the end is the next end time of day at or after the
        // chosen start.
        if (profile.hasRepeatByDays()) {
            correctEndDayMillis = getCorrectEndStatusDay(profile, nowTime, correctStartDayMillis);
        } else {
            correctEndDayMillis = getNextTimeOfDayMillis(correctStartDayMillis, profile.getEndTimeOfDay());
        }

        if (Logger.enabled) {
            Logger.d("Utils", "getCorrectStartAndEndStatusDay correctEndDay=" + new Date(correctEndDayMillis).toString());
        }
        // Adds one day when the end still precedes the start. A -1 end (no run found) is left
        // unchanged.
        if (correctEndDayMillis > 0 && correctEndDayMillis < correctStartDayMillis) {
            correctEndDayMillis += DateUtils.DAY_IN_MILLIS;
        }
        return new long[]{correctStartDayMillis, correctEndDayMillis};
    }

    /**
     * month is zero-based, as Calendar.MONTH expects. The calendar is lenient, so out-of-range
     * fields roll over: day 32 of month 0 becomes the first day of month 1. Other fields, such as
     * the time zone, come from the default calendar.
     */
    public static Date createDate(int hour, int minute, int day, int month, int year) {
        Calendar calendar = new GregorianCalendar();
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.YEAR, year);
        Date result = calendar.getTime();
        return result;
    }

    /**
     * Returns {monthDay, zero-based month, year} in the default zone, the same order formatDateKey
     * and createDate take.
     */
    public static int[] getDayMonthYear(long timeMillis) {
        Time timeBegin = new Time();
        timeBegin.set(timeMillis);
        return new int[]{timeBegin.monthDay, timeBegin.month, timeBegin.year};
    }

    /**
     * Builds the "day:month:year" key that getMillisFromDateAndTime and createTimeFromStrings
     * parse back. The month stays zero-based and nothing is padded. A negative part yields "".
     */
    public static String formatDateKey(int day, int month, int year) {
        if (day < 0 || month < 0 || year < 0) {
            return "";
        }
        return "" + day + ":" + month + ":" + year;
    }

    public static String formatDateWithShortMonth(int day, int month, int year) {
        // The month is an index into the default locale's short month names, so it must be
        // zero-based. 12 or more throws ArrayIndexOutOfBoundsException.
        String[] monthNames = new DateFormatSymbols().getShortMonths();
        return day + " " + monthNames[month] + " " + year;
    }

    public static String getDurationUntil(Context context, long timestampTo) {
        // A target at or before the current time gives null, because the duration is not positive.
        long diff = timestampTo - System.currentTimeMillis();
        return createDurationString(context, diff);
    }

    public static String getDurationUntilTimes(Context context, String timeStartStr, String dateStartStr) {
        // If the strings do not parse, the -1 timestamp lies in the past, so the result is null.
        long timestampStart = getMillisFromDateAndTime(timeStartStr, dateStartStr);
        return getDurationUntil(context, timestampStart);
    }

    public static long getNextTimeOfDayMillis(long startRunTime, int[] timeOfDay) {
        long timeNowStartOfDay = getMillisAtTimeOfDay(timeOfDay, startRunTime);
        long timeNextStartOfDay;
        // Moves the time to the next day only when it is strictly earlier than startRunTime. From
        // 22:00 with {6, 0}, the same-day 06:00 is earlier, so 06:00 the next day is returned. An
        // equal time is kept.
        if (timeNowStartOfDay < startRunTime) {
            timeNextStartOfDay = timeNowStartOfDay + DateUtils.DAY_IN_MILLIS;
        } else {
            timeNextStartOfDay = timeNowStartOfDay;
        }
        return timeNextStartOfDay;
    }

    public static String getFileNameFromUri(Context context, Uri uriFilePath) {
        String filePath = uriFilePath.toString();
        String fileName;
        // For document URIs the provider's display name is looked up. Otherwise the whole URI
        // string is cut at its last dot. Both branches return the extension, not the full name.
        if (isKitKatDocumentUri(context, uriFilePath)) {
            fileName = getDisplayName(context, uriFilePath);
        } else {
            fileName = extractExtension(filePath);
        }
        return fileName;
    }

    @TargetApi(17)
    private static int getGlobalMobileDataSetting(Context context) {
        // Settings.Global exists only from API 17. Older releases report 0, so the caller falls
        // back to the secure setting alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.Global.getInt(
                    context.getContentResolver(),
                    "mobile_data", 1);
        }
        return 0;
    }

    public static long getNextRunDayMillis(final long now, long startMillis, long endMillis, final Profile profile) {
        if (Logger.enabled) {
            Logger.d("Utils", "getNextRunDayMillis startMillis=" + new Date(startMillis).toString() + " endMillis=" + new Date(endMillis).toString());
        }

        // Monthly and yearly repeats step whole calendar months or years and skip the weekday scan
        // below.
        if (profile.isRepeatMonthly() || profile.isRepeatYearly()) {
            return getNextMonthlyYearlyRunMillis(now, startMillis, endMillis, profile);
        }

        // for repeat by week day
        int nowWeekDay = getWeekDay(now);

        if (Logger.enabled) {
            Logger.d("Utils", "getNextRunDayMillis nowWeekDay=" + nowWeekDay);
        }

        long tsDateTime;
        // The start time of day placed on the stored end date acts as a last run time. A null end
        // date, or one that cannot be parsed, leaves no limit (-1).
        if (profile.getEndDateString() == null) {
            tsDateTime = -1;
        } else {
            tsDateTime = getMillisFromDateAndTime(profile.getStartTimeString(), profile.getEndDateString());
        }
        if (tsDateTime > now) {
            // ignore a last run time in the future
            tsDateTime = -1;
        }

        if (Logger.enabled) {
            Logger.d("Utils", "getNextRunDayMillis lastRunTime=" + new Date(tsDateTime).toString());
        }

        // The scan starts one day back, at i=-1, so a window that began yesterday and is still
        // running is found. With start 22:00, end 02:00 and now 01:00, start becomes yesterday
        // 22:00 and end today 02:00. Since that end is still ahead, yesterday's 22:00 is returned.
        // The loop covers nine days, from yesterday to a week from today, moving both bounds one
        // day per pass.
        startMillis -= DateUtils.DAY_IN_MILLIS;
        endMillis -= DateUtils.DAY_IN_MILLIS;

        if (Logger.enabled) {
            Logger.d("Utils", "getNextRunDayMillis before startMillis=" + new Date(startMillis).toString());
        }
        // find next working day
        for (int i = -1; i <= 7; i++) {
            int ind = nowWeekDay + i;
            if (ind >= 7) {
                ind -= 7;
            } else if (ind < 0) {
                ind += 7;
            }
            if (Logger.enabled) {
                Logger.d("Utils", "ind=" + ind + " hasRepeatByDays=" + profile.hasRepeatByDays() + " RepeatByDay=" + profile.isRepeatDay(ind));
            }

            // check for repeat week days
            boolean canWork = !profile.hasRepeatByDays() || profile.isRepeatDay(ind);
            if (!canWork) {
                // skip unused week days
            } else if (nowWeekDay == ind && isTimeStringNow(profile.getStartTimeString(), now)) {
                // today is a working day and its start time is the current minute
                if (Logger.enabled) {
                    // At i=0, startMillis is today's start time. It is returned when the clock is
                    // in that exact minute, even if the seconds have passed the start.
                    Logger.d("Utils", "1 getNextRunDayMillis return " + startMillis);
                }
                return startMillis;
            } else if (startMillis >= now && (startMillis < tsDateTime || tsDateTime < 0
                    || now < tsDateTime)) {
                // A start still in the future is returned when there is no last run time or it
                // falls before that last run.
                if (Logger.enabled) {
                    Logger.d("Utils", "startMillis >= now 1");
                }
                return startMillis;
            } else if (startMillis >= now && startMillis > tsDateTime) {
                if (Logger.enabled) {
                    Logger.d("Utils", "start in this date.");
                }
                return startMillis;
            } else if (endMillis >= now) {
                // The start has passed, but the window's end has not, so the run in progress is
                // returned.
                Logger.d("Utils", "startMillis >= now 2");
                return startMillis;
            }

            // For non-repeating profiles the scan stops with -1 once the candidate day reaches the
            // last run time.
            if (tsDateTime > 0 && startMillis >= tsDateTime && !profile.isRepeating()) {
                // no run after the last run time
                if (Logger.enabled) {
                    Logger.d("Utils", "startMillis more than last run time");
                }
                return -1;
            }
            if (ind < 7) {
                // add full day
                startMillis += DateUtils.DAY_IN_MILLIS;
                endMillis += DateUtils.DAY_IN_MILLIS;
                if (Logger.enabled) {
                    Logger.d("Utils", "getNextRunDayMillis set startMillis=" + new Date(startMillis).toString());
                }
            }
        }
        if (Logger.enabled) {
            Logger.d("Utils", "2 getNextRunDayMillis return startMillis long=" + startMillis);
        }
        // Reached only when no allowed day matched within the nine passes. startMillis has then
        // moved eight days past today's start time.
        return startMillis;
    }

    private static long getNextMonthlyYearlyRunMillis(final long now, long startMillis,
                                                      long endMillis, final Profile profile) {
        if (Logger.enabled) {
            Logger.d("Utils", "getNextRunDayMillisWithMonthlyYearlyRepeating now=" + new Date(now).toString() + " startMillis=" + new Date(startMillis).toString());
        }
        // Adds a month or year to the calendar until the result is no longer before now, and
        // returns it unchanged if it is already at or after now. Calendar.add clamps the day to
        // the target month's length, so a run on the 31st lands on the last day of shorter months.
        // dayOfFirstDay is only logged.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(startMillis);
        int dayOfFirstDay = cal.get(Calendar.DAY_OF_MONTH);
        if (Logger.enabled) {
            Logger.d("Utils", "dayOfFirstDay=" + dayOfFirstDay);
        }

        while (startMillis < now) {
            if (profile.isRepeatMonthly()) {
                cal.add(Calendar.MONTH, 1);
            } else if (profile.isRepeatYearly()) {
                cal.add(Calendar.YEAR, 1);
            }
            startMillis = cal.getTimeInMillis();
            if (Logger.enabled) {
                Logger.d("Utils", "Next Date is " + new Date(cal.getTimeInMillis()).toString());
            }
        }
        return cal.getTimeInMillis();
    }

    public static Time getCurrentTime() {
        // A fresh Time set to now in the current time zone. Each call returns a new object.
        Time fromSetTime = new Time(Time.getCurrentTimezone());
        fromSetTime.setToNow();
        return fromSetTime;
    }


    /**
     * @return 0 - start time, 1 - end time
     */
    public static long[] getProfileNextRunTime(Profile profile, final long now) {
        if (Logger.enabled) {
            Logger.d("Utils", "getProfileNextRunTime");
        }

        // Anchors today's start time and the first end time after it, then lets
        // getClosestDayMillis pick the actual run day.
        long startRunTime = getMillisAtTimeOfDay(profile.getStartTimeOfDay(), now);
        long timeNextStartOfDay = getNextTimeOfDayMillis(startRunTime, profile.getEndTimeOfDay());

        long nextStartTime = getClosestDayMillis(profile, now, startRunTime, timeNextStartOfDay);

        long nextEndOfRunTime;
        // In date UI mode 2 the run has no separate end, so both entries are the start. Otherwise
        // the end is the first end time of day at or after the start, and it is -1 when the start
        // is -1.
        if (profile.getDateUiMode() == 2) {
            nextEndOfRunTime = nextStartTime;
        } else {
            nextEndOfRunTime = ProfileTimeUtils.getEndOfRunAfter(profile, nextStartTime);
        }
        if (Logger.enabled) {
            Logger.d("Utils", "getProfileNextRunTime nextStartTime=" + new Date(nextStartTime).toString() + " nextEndOfRunTime=" + new Date(nextEndOfRunTime).toString());
        }
        return new long[]{nextStartTime, nextEndOfRunTime};
    }

    public static Time createTimeFromStrings(String timeStr, String dateStr) {
        if (TextUtils.isEmpty(timeStr) || TextUtils.isEmpty(dateStr)) {
            return null;
        }
        // Same "hour:minute" and "day:month:year" parsing as getMillisFromDateAndTime. It returns
        // a Time in the current zone with seconds 0, or null for empty input.
        int[] timeArr = ProfileTimeUtils.parseIntArray(timeStr, ":");
        int[] dateArr = ProfileTimeUtils.parseIntArray(dateStr, ":");
        Time time = new Time(Time.getCurrentTimezone());
        // Time.set takes seconds, minute, hour, monthDay, month, year in that order, so the parsed
        // arrays are passed in reverse of their stored order.
        time.set(0, timeArr[1], timeArr[0], dateArr[0], dateArr[1], dateArr[2]);
        return time;
    }

    public static String formatShortDate(int monthDay, int month, int year) {
        Date date = createDate(0, 0, monthDay, month, year);
        // Uses the default locale's default date style. The time of day is fixed at midnight and
        // does not show.
        DateFormat formatDate = DateFormat.getDateInstance();
        CharSequence format = formatDate.format(date);
        if (Logger.enabled) {
            Logger.d("Utils", "Short Date : " + format);
        }
        return format.toString();
    }

    public static String formatDateRange(int[] startDate, int[] endDate) {
        // Arrays are {day, zero-based month, year}. A missing end, or an end equal to the start,
        // falls back to a single date.
        if (endDate == null) {
            return formatShortDate(startDate[0], startDate[1], startDate[2]);
        }
        if (startDate[0] == endDate[0] && startDate[1] == endDate[1] && startDate[2] == endDate[2]) {
            return formatShortDate(startDate[0], startDate[1], startDate[2]);
        }
        StringBuilder strBuf = new StringBuilder();
        Date startDateObj = createDate(0, 0, startDate[0], startDate[1], startDate[2]);
        Date endDateObj = createDate(0, 0, endDate[0], endDate[1], endDate[2]);
        // The shared parts are printed once, taken from the end date. The same month and year give
        // "3 - 9" followed by the month and two-digit year, and the same year gives "dd MMM - dd
        // MMM yy". Otherwise both dates are printed in full with two-digit years.
        if (startDate[1] == endDate[1] && startDate[2] == endDate[2]) {
            // same month and year
            strBuf.append(startDate[0]).append(" - ").append(endDate[0]).append(" ").append(new SimpleDateFormat("MMM yy").format(endDateObj));
        } else if (startDate[2] == endDate[2]) {
            // same year
            SimpleDateFormat format = new SimpleDateFormat("dd MMM");
            String startDateStr = format.format(startDateObj);
            String endDateStr = format.format(endDateObj);
            strBuf.append(startDateStr).append(" - ").append(endDateStr).append(" ").append(new SimpleDateFormat("yy").format(endDateObj));
        } else {
            SimpleDateFormat format = new SimpleDateFormat("dd MMM yy");
            String startDateStr = format.format(startDateObj);
            String endDateStr = format.format(endDateObj);
            strBuf.append(startDateStr).append(" - ").append(endDateStr);
        }
        return strBuf.toString();
    }

    public static String formatTimeOfDay(int hours, int minutes, boolean is24hour) {
        if (hours < 0 || minutes < 0) {
            return "";
        }
        if (is24hour) {
            // 24-hour format
            return UiUtils.padTwoDigits(hours) + ":" + UiUtils.padTwoDigits(minutes);
        }

        // 12-hour clock with an AM/PM marker from the default locale, so 13 and 5 give "01:05 PM".
        // Only the hour and minute of the constructed Date are shown.
        return (String) android.text.format.DateFormat.format("hh:mm aaa", new Date(0, 0, 0, hours, minutes));
    }
}
