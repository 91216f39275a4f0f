/*
 * Robolectric tests of three form helpers: ClickSpan.clickify, which links phrases in a TextView
 * to listeners; BlazeSpinner.select, which picks an adapter entry by its text; and the spinner
 * checks Utilities.setRequired and Utilities.validateField. Listeners built by record append their
 * names to one shared string, so a test can tell exactly which listeners ran and in what order.
 */
package com.drarilio;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.drarilio.account.BlazeSpinner;
import com.drarilio.helper.ClickSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The form helpers: ClickSpan's links, BlazeSpinner.select and Utilities' spinner checks.
 */
@RunWith(RobolectricTestRunner.class)
public class FormHelpersTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * A one-element array lets the anonymous listeners append to it; it starts empty and collects
     * the names of the listeners that ran.
     */
    private final String[] clicked = {""};

    /**
     * Each listener appends its name, so clicked[0] equal to "privacy" proves that the privacy
     * span ran and the terms span did not.
     */
    private ClickSpan.OnClickListener record(final String name) {
        return new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                clicked[0] += name;
            }
        };
    }

    /**
     * The entries are Strings, so getSelectedItem returns the entry text itself, which the tests
     * compare against.
     */
    private BlazeSpinner spinner(String... entries) {
        BlazeSpinner spinner = new BlazeSpinner(context);
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, entries));
        return spinner;
    }

    @Test
    public void clickifyLinksEachPhraseToItsListener() {
        TextView view = new TextView(context);
        view.setText("Read the Terms of Use and the Privacy Policy.");
        ClickSpan.clickify(view, "Terms of Use", record("terms"));
        ClickSpan.clickify(view, "Privacy Policy", record("privacy"));

        Spanned text = (Spanned) view.getText();
        // Two clickify calls must leave two spans; the wanted span is then found by its start
        // offset rather than by its place in the array.
        ClickSpan[] spans = text.getSpans(0, text.length(), ClickSpan.class);
        assertEquals(2, spans.length);
        for (ClickSpan span : spans) {
            // "Privacy Policy" first occurs at index 30 of the text, so only the span starting at
            // 30 is clicked.
            if (text.getSpanStart(span) == text.toString().indexOf("Privacy Policy")) {
                span.onClick(view);
            }
        }
        assertEquals("privacy", clicked[0]);
    }

    @Test
    public void selectPicksTheEntryWithThatText() {
        BlazeSpinner spinner = spinner("Alberta", "Ontario", "Quebec");
        spinner.select("Ontario");
        assertEquals("Ontario", spinner.getSelectedItem());
    }

    @Test
    public void spinnerChecks() {
        BlazeSpinner empty = new BlazeSpinner(context);
        // setRequired marks the prompt with a trailing asterisk: "Month" becomes "Month*".
        Utilities.setRequired(empty, "Month");
        assertEquals("Month*", empty.getPrompt().toString());

        TextView error = new TextView(context);
        // A spinner with no adapter fails when the third argument is true, and the error view is
        // made visible.
        assertFalse(Utilities.validateField(empty, error, true));
        assertEquals(View.VISIBLE, error.getVisibility());

        // A spinner with entries passes and hides the error with GONE; with false as the last
        // argument, the same kind of spinner gives false, so that flag decides the result here.
        assertTrue(Utilities.validateField(spinner("1", "2"), error, true));
        assertEquals(View.GONE, error.getVisibility());
        assertFalse(Utilities.validateField(spinner("1", "2"), error, false));
    }
}
