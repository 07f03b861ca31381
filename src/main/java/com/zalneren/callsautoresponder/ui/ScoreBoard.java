/*
 * Countdown display built from three TimeUnit children for days, hours and minutes. startCountDown
 * shows the full span at once, then updates it every minute from a CountDownTimer. The end time is
 * stored against the elapsed-realtime clock. Detaching cancels the timer, and reattaching restarts
 * it with only the time that remains.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import app.logging.Logger;

public class ScoreBoard extends FrameLayout {
    private TimeUnit daysUnit;
    private TimeUnit hoursUnit;
    private TimeUnit minutesUnit;
    private CountDownTimer countDownTimer;
    /**
     * End time on SystemClock.elapsedRealtime, which keeps counting during deep sleep.
     */
    private long countDownEnd;


    public ScoreBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    private int[] toDaysHoursMinutes(long milliseconds) {

        // Each part is truncated and seconds are dropped, so 90,061,000 ms gives 1 day, 1 hour and
        // 1 minute.
        long mins = java.util.concurrent.TimeUnit.MILLISECONDS.toMinutes(
                milliseconds) % 60;

        long hours = java.util.concurrent.TimeUnit.MILLISECONDS.toHours(
                milliseconds) % 24;

        long days = java.util.concurrent.TimeUnit.MILLISECONDS.toDays(
                milliseconds);
        return new int[]{(int) days, (int) hours, (int)mins};
    }

    private void  set(long milliSecond) {
         int[] hms = toDaysHoursMinutes(milliSecond);

        daysUnit.setValue(hms[0]);
        hoursUnit.setValue(hms[1]);
        minutesUnit.setValue(hms[2]);
    }


    public void init(Context context, AttributeSet attrs) {
        Logger.debug("ScoreBoard", "init");
        inflate(context, R.layout.score_board, this);
        daysUnit = (TimeUnit) findViewById(ViewIds.days);
        hoursUnit = (TimeUnit) findViewById(ViewIds.hours);
        minutesUnit = (TimeUnit) findViewById(ViewIds.minutes);
    }

    public void startCountDown(long millisInFuture) {

        if (Logger.DEBUG) {
            Logger.debug("ScoreBoard", "startCountDownTimer " +
                    "millisInFuture=" + millisInFuture );
        }

        // Cancelling first means only one timer ever updates the units.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        countDownEnd = SystemClock.elapsedRealtime() + millisInFuture;
        set(millisInFuture);
        // Ticks every 60 s. The timer is kept so that a new call or a detach cancels it.
        countDownTimer = new CountDownTimer(millisInFuture, 60000) {

             public void onTick(long millisUntilFinished) {
                 set(millisUntilFinished);

            }

            // Nothing changes on finish, so the units keep the value from the last tick.
            public void onFinish() {

            }
        }.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (countDownTimer != null) {
            // Restarts only if a timer was started before and time remains; otherwise the last
            // values stay.
            long remaining = countDownEnd - SystemClock.elapsedRealtime();
            if (remaining > 0) {
                startCountDown(remaining);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDetachedFromWindow();
    }
}
