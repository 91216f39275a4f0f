package com.drarilio;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.drarilio.account.BlazeSpinner;

/**
 * The app's Utilities: every member of the networking Utilities, plus the BlazeSpinner forms of
 * setRequired and validateField that the payment forms use.
 */
public class Utilities extends com.drarilio.blazeandroidlib.networking.Utilities {

    /**
     * The prompt becomes the spinner's hint, gray with a red asterisk, like setRequired(EditText).
     */
    public static void setRequired(BlazeSpinner spinner, String prompt) {
        String required = "<font color=#999999>" + prompt + "</font><font color=#E82819>*</font>";
        spinner.setPrompt(Html.fromHtml(required));
    }

    /**
     * No selection, or a selection with empty text, counts as missing. Chained like the EditText
     * form: the previous result goes in as isValid, and every error view still gets updated.
     */
    public static boolean validateField(BlazeSpinner spinner, TextView errorView, boolean isValid) {
        Object selected = spinner.getSelectedItem();
        boolean fieldIsValid = selected != null && !selected.toString().isEmpty();
        if (errorView != null) {
            errorView.setVisibility(fieldIsValid ? View.GONE : View.VISIBLE);
        }
        return isValid && fieldIsValid;
    }
}
