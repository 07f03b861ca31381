/*
 * Two-digit display with a caption. The layout supplies tens and ones text views plus a label.
 * setValue splits a number across the two digits, and the label shows the unitText XML attribute.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalneren.callsautoresponder.R;
import com.zalneren.callsautoresponder.R;
import app.res.ViewIds;

import app.logging.Logger;

public class TimeUnit extends FrameLayout {

    private TextView tensText;
    private TextView onesText;

    private TextView unitLabel;
    private String unitText;
    private Context context;

    public TimeUnit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }


    private void readUnitText(AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        // Reads the context field, so init must store it before calling this method.
        TypedArray typedArray = context
                .obtainStyledAttributes(attrs, R.styleable.TimeUnit);
        try {
            unitText = typedArray.getString(R.styleable.TimeUnit_unitText);
        } finally {
            typedArray.recycle();
        }
    }


    public void setValue(int value) {
        int tens = value / 10;
        // For 47 the digits read 4 and 7. Values of 100 or more put every digit but the last in
        // the tens view, so 123 shows 12 and 3.
        int ones = value % 10;
        tensText.setText(String.valueOf(tens));
        onesText.setText(String.valueOf(ones));
    }


    public void init(Context context, AttributeSet attrs) {
        Logger.debug("TimeUnit", "init");
        inflate(context, R.layout.time_unit, this);
        this.context = context;
        readUnitText(attrs);
        tensText = (TextView) findViewById(ViewIds.number_one);
        onesText = (TextView) findViewById(ViewIds.number_two);
        unitLabel = (TextView) findViewById(ViewIds.timeUnitText);
        // With null attrs, unitText stays null and the label gets null text.
        unitLabel.setText(unitText);

    }

}
