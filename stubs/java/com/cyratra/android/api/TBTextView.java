/*
 * Stand-in for Taboola's text view, which is not served here: a plain TextView.
 */
package com.cyratra.android.api;

import android.content.Context;
import android.widget.TextView;

public class TBTextView extends TextView {

    public TBTextView(Context context) {
        super(context);
    }
}
