/*
 * Builds display text and view styling for Android screens from string resources: bulleted text,
 * text with a tappable link span, mail intents, time and date stamps relative to a reference date,
 * count, period and send-status labels, and weekday highlighting. The static helpers read
 * resources through the Context passed to them. Only the weekday methods use an instance, which
 * keeps the Context and an accent colour read once in the constructor. The link helpers all end in
 * setClickableLink, which attaches a span that opens the URL with an ACTION_VIEW intent when
 * tapped.
 */
package com.zalneren.callsautoresponder.data;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.text.style.BulletSpan;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalneren.callsautoresponder.utils.ProfileTimeUtils;

import app.logging.Logger;
import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class UiUtils {
  Context context;
  /**
   * Colour given to enabled weekday views by setDayViewState; disabled days are always drawn in
   * black.
   */
  int accentColor = Color.BLACK;

  public UiUtils(Context context) {
      this.context = context;
      // If the accent colour resource is missing, accentColor stays at Color.BLACK, so weekday
      // views still get a colour.
      try {
          this.accentColor = context.getResources().getColor(R.color.apptheme_color_accent);
      } catch (Resources.NotFoundException e) {
      }
  }


  /**
   * Puts one bullet, with a 30 pixel gap, in front of the whole resource string and replaces the
   * view's text.
   */
  public static void setBulletedText(Context context, TextView textView, int rId) {
    String text = context.getResources().getString(rId);
    SpannableStringBuilder ssb = new SpannableStringBuilder().append(text);
    ssb.setSpan(new BulletSpan(30, Color.BLACK), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    textView.setText(ssb);
  }

  /**
   * Shared end point of the link helpers: s and e are the start and end offsets of the tappable
   * part inside text. A negative s means no link position was found, and then the view is left
   * untouched.
   */
  private static void setClickableLink(
          final Context context,
          TextView textView,
          boolean bulleted,
          String text,
          final String linkUrl,
          int s,
          int e) {
    if(s>=0) {
      SpannableStringBuilder ssb = new SpannableStringBuilder().append(text);
      ssb.setSpan(new ClickableSpan() {
        @Override
        public void onClick(View widget) {
          Logger.log("UiUtils", "Click on link");
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
          context.startActivity(intent);
        }
      }, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      // The bullet span covers the same s to e range as the link, so it only shows as a bullet
      // when that range starts at the beginning of a paragraph.
      if(bulleted)
        ssb.setSpan(new BulletSpan(30, Color.BLACK), s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

      textView.setText(ssb);
      textView.setLinksClickable(true);
      // A ClickableSpan gets no taps unless the TextView uses LinkMovementMethod, so without this
      // line the link would show but do nothing.
      textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
  }

  /**
   * Inserts the link resource at the first "%s" of the text resource and makes just that part
   * tappable. For text "See %s now" and link "docs", s = 4 and e = 8, so the span covers "docs" in
   * "See docs now". If the text has no "%s", s is -1 and the view is not changed.
   */
  public static void setLinkedText(Context context, TextView textView, int textId, int linkId, int linkUrlId,
                                   boolean bulleted) {
    String text = context.getResources().getString(textId);
    String link = context.getResources().getString(linkId);
    String linkUrl = context.getResources().getString(linkUrlId);
    int s = text.indexOf("%s");
    int e = s+link.length();
    // replace substitutes every "%s", but the span is placed only at the first one.
    setClickableLink(context, textView, bulleted, text.replace("%s", link), linkUrl, s, e);
  }

  /**
   * Makes the whole resource string one link, from offset 0 to its length, so it always has a
   * valid start.
   */
  public static void setClickableText(Context context, TextView textView, int id, int linkUrlId, boolean bulleted) {
    String text = context.getResources().getString(id);
    String linkUrl = context.getResources().getString(linkUrlId);
    setClickableLink(context, textView, bulleted, text, linkUrl, 0, text.length());
  }

  public static Intent buildMailIntent(Context context, int emailId) {
    String email = context.getResources().getString(emailId);
    Intent intent = new Intent(Intent.ACTION_SENDTO);
    // The mailto: data with ACTION_SENDTO limits handlers to apps that can send email to that
    // address.
    intent.setData(Uri.parse("mailto:" + email));

    return intent;
  }

  /**
   * Always writes the time of timestamp: "HH:mm" (24-hour) when alt is set, otherwise "h:mmaa"
   * (12-hour with AM/PM marker). A date follows only when timestamp falls on a different day from
   * tmpDate, and the year only when the year also differs. For example, with alt set, "14:05 03
   * Mar" is produced for another day in the same year, and "14:05 " with a trailing space is
   * produced on the same day.
   */
  public static String formatTimeAndDate(long timestamp, Date tmpDate, boolean alt) {
    StringBuilder timestampText = new StringBuilder();

    Date tmpDate1 = new Date(timestamp);
    boolean isTodaysDate = UiUtils.isSameDay(tmpDate1, tmpDate);

    timestampText.append(new SimpleDateFormat(alt ? "HH:mm" : "h:mmaa").format(tmpDate1)).append(" ");
    if (!isTodaysDate) {
      String dateFormat;
      if (UiUtils.isSameYear(tmpDate1, tmpDate)) {
        dateFormat = "dd MMM";
      } else {
        dateFormat = "dd MMM yy";
      }
      timestampText.append(android.text.format.DateFormat.format(dateFormat, tmpDate1));
    }
    return timestampText.toString();
  }

  public static String getCountText(Context context, int count) {
    return getCountLabel(context, count, false);
  }

  /**
   * Maps count to a label: 1 or less (0 and negatives too) gives "count singular", values up to
   * Integer.MAX_VALUE - 1 give "count plural", and Integer.MAX_VALUE keeps the unlimited text.
   * With allLabel, that unlimited text gets the plural word appended, for example "unlimited
   * keywords". A count of 3 gives "3 " plus the plural word.
   */
  public static String getCountLabel(Context context, int count, boolean allLabel) {
    String singular = context.getResources().getString(R.string.keyword);
    String plural = context.getResources().getString(R.string.keywords);
    String all = context.getResources().getString(R.string.unlimited);
    String result = all;
    if(count<=1) result = ""+count+" "+singular;
    else if(count<Integer.MAX_VALUE) result = ""+count+" "+plural;
    if(allLabel && count==Integer.MAX_VALUE) result += " "+plural;

    return result;
  }

  /**
   * Same scheme as getCountLabel but with month words: Integer.MAX_VALUE leaves the caller's
   * default string defString in place.
   */
  public static String getPeriodTitle(Context context, int period, int defString) {
    String singular = context.getResources().getString(R.string.month);
    String plural = context.getResources().getString(R.string.months);
    String title = context.getResources().getString(defString);
    if(period<=1) title = ""+period+" "+singular;
    else if(period<Integer.MAX_VALUE) title = ""+period+" "+plural;
    if(Logger.enabled) Logger.log("UiUtils", "getPageTitle period="+period+" title="+title);
    return title;
  }

  public static String getPeriodDisplayText(Context context, int period, String key) {
    // An empty or null key falls back to the numeric month title, with the unlimited text as its
    // default. Otherwise the string resource whose name is key is used and period is ignored.
    if(TextUtils.isEmpty(key)) return getPeriodTitle(context, period, R.string.unlimited);
    else
      return ProfileTimeUtils.getStringByResourceName(context, key);
  }

  public static CharSequence getTodayStamp() {
    Date tmpDate = new Date(System.currentTimeMillis());
    // Underscores instead of spaces or slashes give day, short month and two-digit year as a
    // single token.
    return android.text.format.DateFormat.format("dd_MMM_yy", tmpDate);
  }

  /**
   * Status 3, 4, 1 and 5 each have their own label. Every other value, including 0 and 2, falls
   * through to the sent_ok label.
   */
  public static String getSentStatusText(Context context, int status) {
    int defString = R.string.sent_ok;
    if(status==3) defString = R.string.sent_err;
    else if(status==4) defString = R.string.sent_canceled;
    else if(status==1) defString = R.string.sent_inserted;
    else if(status==5) defString = R.string.sent_process;
    return context.getResources().getString(defString);
  }

  /**
   * A null firstDate gives false; secondDate must not be null. The year is read from the Date
   * getters in the default time zone.
   */
  public static boolean isSameYear(Date firstDate, Date secondDate) {
    return firstDate!=null
            && (firstDate.getYear() == secondDate.getYear());
  }

  /**
   * Same-day test on day of month, month and year, so the same date in a different year does not
   * match; null handling is the same as isSameYear.
   */
  public static boolean isSameDay(Date firstDate, Date secondDate) {
    if(Logger.enabled) Logger.log("UiUtils", "isToday "+firstDate);
    return firstDate!=null &&
            (firstDate.getDate() == secondDate.getDate()) &&
            (firstDate.getMonth() == secondDate.getMonth()) &&
            (firstDate.getYear() == secondDate.getYear());
  }

  /**
   * Left-pads single-digit values with one zero, so 7 becomes "07" and 12 stays "12".
   */
  public static String padTwoDigits(int number) {
    return (number >= 10 ? String.valueOf(number) : "0" + String.valueOf(number));
  }

  /**
   * dayViews needs at least seven entries; index i here is the same day index passed to
   * profile.isDayEnabled. The checkbox is optional and is skipped when null.
   */
  public void updateWeekdayViews(Profile profile, CheckBox cbRepeated, TextView[] dayViews, boolean isActive) {
    //update checkbox
    if(cbRepeated!=null) cbRepeated.setChecked(profile.isRepeated());

    //update calendar views for days of week
    for(int i=0; i<7; i++) {
      boolean enabled = profile.isDayEnabled(i);
      setDayViewState(dayViews, i, enabled, isActive);
    }
  }

  /**
   * Enabled days get the accent colour, bold type and underline. Disabled days get black, normal
   * type, and only the underline bit is cleared from their paint flags, so other flags stay.
   */
  public void setDayViewState(TextView[] dayViews, int day, boolean enabled, boolean isActive) {
    int color = enabled ? accentColor : Color.BLACK;
    dayViews[day].setTextColor(color);
    if(enabled) {
      dayViews[day].setTypeface(Typeface.DEFAULT_BOLD);
      // This sets the paint flags to the underline flag alone, so no other flag stays set on an
      // enabled day.
      dayViews[day].setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    } else {
      dayViews[day].setTypeface(Typeface.DEFAULT);
      dayViews[day].setPaintFlags(dayViews[day].getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
    }
  }
}
