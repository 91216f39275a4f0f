package com.drarilio.helper;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

/**
 * A link on a phrase of a text view's text that calls a plain listener.
 */
public class ClickSpan extends ClickableSpan {

    public interface OnClickListener {
        void onClick();
    }

    private final OnClickListener mListener;

    public ClickSpan(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        mListener.onClick();
    }

    /**
     * Makes the first occurrence of clickableText in the view's text a link to listener. Links set
     * by earlier calls on the same view are kept. Text without the phrase is left as it is.
     */
    public static void clickify(TextView view, String clickableText, OnClickListener listener) {
        CharSequence text = view.getText();
        int start = text.toString().indexOf(clickableText);
        if (start < 0) {
            return;
        }
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new ClickSpan(listener), start, start + clickableText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
