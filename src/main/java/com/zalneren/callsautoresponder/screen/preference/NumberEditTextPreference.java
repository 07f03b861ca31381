/*
 * Provides an edit-text preference restricted to integers. Construction reads an optional
 * "numberMaxValue" attribute from the app namespace. Whenever the dialog's EditText is bound, it
 * is switched to numeric input. If the max is positive, the EditText also gets a filter that
 * rejects any edit whose resulting text is not an integer between 0 and that max. setText stores
 * only text that parses as an integer, and the summary shows the text in place of "%s".
 */
package com.zalneren.callsautoresponder.screen.preference;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

import app.logging.Logger;

public class NumberEditTextPreference extends EditTextPreference {

    /**
     * Zero means no upper bound is enforced; the range filter is installed only for a positive
     * value.
     */
    private int maxValue = 0;

    /**
     * Input filter that checks each edit of the field against an inclusive numeric range.
     */
    class NumberRangeFilter implements InputFilter{

        private int min, max;

        public NumberRangeFilter(int min, int max){
            this.min = min;
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate is the text as it will be: the inserted text spliced into the old
                // text in place of dstart..dend.
                int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
                // Returning null accepts the edit unchanged. With max 100 and "10" in the field,
                // typing "0" gives 100 and is accepted, while typing another "0" would give 1000
                // and is rejected.
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			// An empty replacement discards the inserted characters. This happens both when the
			// result is out of range and when it does not parse, for example a value too large for
			// an int such as "99999999999".
			return "";
		}

        /**
         * Accepts c between the two bounds inclusive, in whichever order they are given;
         * isInRange(0, 50, 50) and isInRange(50, 0, 50) are both true.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

    }

    public NumberEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context, attrs);
    }

    public NumberEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize(context, attrs);
    }

    public NumberEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    public NumberEditTextPreference(Context context) {
        super(context);
        initialize(context, null);
    }

    private void initialize(Context context, AttributeSet attrs) {
        readMaxValue(context, attrs);
        // The bind listener runs each time the dialog binds its EditText, so the input type and
        // filter are applied to every new dialog.
        setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                if (maxValue > 0) {
                    // setFilters takes the whole array, so this range filter replaces any filters
                    // already on the EditText.
                    editText.setFilters(new InputFilter[]{new NumberRangeFilter(0, maxValue)});
                }
            }
        });
    }

    private void readMaxValue(Context context, AttributeSet attrs) {
        if (attrs != null) {
            // Reads an integer attribute from the res-auto namespace; when it is absent, maxValue
            // stays 0 and no limit is applied.
            int attrValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "numberMaxValue", 0);
            maxValue = attrValue;
        }
    }

    @Override
    public void setText(String text) {
        // Only text that parses as an integer is saved
        try {
            // Parsing only validates: the original text is passed on, so "007" is stored as "007".
            // Null or non-numeric text throws, is logged, and leaves the stored value unchanged.
            Integer.parseInt(text);
            super.setText(text);
        } catch (Exception e) {
            Logger.error("NumberEditTextPreference", "Couldn't save number preference text=" + text);
        }
    }

    @Override
    public CharSequence getSummary() {
        CharSequence superSummary = super.getSummary();
        // The summary shows the raw stored text in place of "%s".
        String replacedSummary = superSummary.toString().replace("%s", getText());

        return replacedSummary;
    }
}
