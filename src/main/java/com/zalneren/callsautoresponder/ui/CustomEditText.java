/*
 * An EditText that tells an optional listener when Back is released, catching the key before the
 * input method consumes it, then lets normal key dispatch continue.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

public class CustomEditText extends EditText {

    public interface OnBackKeyListener {
        void onBackKey(View v);
    }

    private OnBackKeyListener backKeyListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK  ) {
            // Only ACTION_UP counts, so one press, which sends a down and an up event, notifies
            // the listener once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (backKeyListener != null) {
                    backKeyListener.onBackKey(this);
                }
            }
        }
        // The event still goes through normal dispatch whether or not a listener ran.
        return super.dispatchKeyEvent(event);
    }

    public void setOnBackKeyListener(OnBackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }
}
