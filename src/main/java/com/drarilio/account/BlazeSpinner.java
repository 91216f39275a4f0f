package com.drarilio.account;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The forms' spinner. Its prompt is the hint that Utilities.setRequired sets, and select picks an
 * entry by its text.
 */
public class BlazeSpinner extends Spinner {

    public BlazeSpinner(Context context) {
        super(context);
    }

    public BlazeSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selects the first entry whose text equals text. Without such an entry, or without an
     * adapter, the selection stays as it was.
     */
    public void select(String text) {
        for (int i = 0; i < getCount(); i++) {
            if (text.equals(String.valueOf(getItemAtPosition(i)))) {
                setSelection(i);
                return;
            }
        }
    }
}
