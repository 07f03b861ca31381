/*
 * A Spinner that, when its adapter has no items, passes clicks to an optional listener instead of
 * opening its empty list.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

public class CustomSpinner extends Spinner {

    public interface OnEmptyClickListener {
        void onEmptyClick(View v);
    }

    private OnEmptyClickListener emptyClickListener;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick() {
        // A null adapter, a non-empty list or a missing listener all fall through to the default
        // click.
        if (getAdapter() != null && getAdapter().getCount() == 0) {
            if (emptyClickListener != null) {
                emptyClickListener.onEmptyClick(this);
                // Returning true reports the click as handled, and the popup does not open.
                return true;
            }
        }
        return super.performClick();
    }

    public void setOnEmptyClickListener(
            OnEmptyClickListener emptyClickListener) {
        this.emptyClickListener = emptyClickListener;
    }
}
