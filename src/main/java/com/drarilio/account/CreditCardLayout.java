/*
 * Compound view that inflates the card entry form into itself and exposes the values entered. Each
 * constructor inflates layout_credit_card into this LinearLayout. onFinishInflate then looks up
 * the child views, fills the month and year spinners from string arrays and marks the fields
 * required, so the getters and validate depend on that step having run. Callers read the number,
 * expiry and CVC as typed or selected, and can show or hide a small progress bar.
 */
package com.drarilio.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarilio.R;
import com.drarilio.Utilities;

public class CreditCardLayout extends LinearLayout {

    /**
     * Kept from construction so onFinishInflate can build the spinner adapters.
     */
    private Context context;

    EditText card_number_edit_text;
    TextView card_number_error;
    BlazeSpinner credit_card_month_spinner;
    TextView credit_card_month_error;
    BlazeSpinner credit_card_year_spinner;
    TextView credit_card_year_error;
    EditText cvv_edit_text;
    TextView cvv_error;

    ProgressBar progress_bar;

    public CreditCardLayout(Context context) {
        super(context);
        initializeViews(context);
    }

    public CreditCardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public CreditCardLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    private void initializeViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the form's views directly under this
        // layout.
        inflater.inflate(R.layout.layout_credit_card, this);
    }

    //Fetch views
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        card_number_edit_text = (EditText)findViewById(R.id.card_number_edit_text);
        Utilities.setRequired(card_number_edit_text);

        credit_card_month_spinner = (BlazeSpinner) findViewById(R.id.credit_card_month_spinner);
        credit_card_month_spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.blaze_spinner_item, getResources().getStringArray(R.array.month_arrays)));
        Utilities.setRequired(credit_card_month_spinner, "Month");

        credit_card_year_spinner = (BlazeSpinner) findViewById(R.id.credit_card_year_spinner);
        credit_card_year_spinner.setAdapter(new ArrayAdapter<String>(context, R.layout.blaze_spinner_item, getResources().getStringArray(R.array.year_arrays)));
        Utilities.setRequired(credit_card_year_spinner, "Year");

        cvv_edit_text = (EditText)findViewById(R.id.cvv_edit_text);
        Utilities.setRequired(cvv_edit_text);

        card_number_error = (TextView)findViewById(R.id.card_number_error);

        progress_bar = (ProgressBar)findViewById(R.id.progress_bar);
        // The bar starts INVISIBLE, which keeps its space in the layout; hideProgress uses GONE,
        // which removes that space.
        progress_bar.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes the caller's flag through the four field checks in order, each call receiving the
     * result of the one before. Only the card number check is given an error TextView.
     */
    public boolean validate(boolean valid) {
        valid = Utilities.validateField(card_number_edit_text, card_number_error, valid);
        valid = Utilities.validateField(credit_card_month_spinner, null, valid);
        valid = Utilities.validateField(credit_card_year_spinner, null, valid);
        valid = Utilities.validateField(cvv_edit_text, null, valid);
        return valid;
    }

    public void showProgress() {
        progress_bar.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress_bar.setVisibility(View.GONE);
    }

    public void requestCardFocus() {
        card_number_edit_text.requestFocus();
    }

    public String getCardNumber() {
        // Returns the text exactly as typed; no trimming or digit filtering happens here.
        return card_number_edit_text.getText().toString();
    }

    public int getExpYear() {
        // Parses the selected spinner string as a decimal integer, e.g. "07" becomes 7;
        // getExpMonth works the same way.
        return Integer.parseInt((String)credit_card_year_spinner.getSelectedItem());
    }

    public int getExpMonth() {
        return Integer.parseInt((String)credit_card_month_spinner.getSelectedItem());
    }

    public String getCvc() {
        return cvv_edit_text.getText().toString();
    }
}
