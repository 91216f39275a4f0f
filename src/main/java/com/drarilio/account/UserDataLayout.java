/*
 * Compound view holding a billing-address form: first and last name, two address lines, city,
 * state, country, zip and phone. The constructors inflate the form into this view. onFinishInflate
 * binds the child fields, marks them required and fills the country and state spinners, and
 * choosing a country reloads the state list for it. Callers use validate to check the fields and
 * the getters to read entered values; setEnabled toggles every input together.
 */
package com.drarilio.account;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarilio.R;
import com.drarilio.Utilities;

import java.util.List;

public class UserDataLayout extends LinearLayout {

    /**
     * Kept so onFinishInflate and the country listener can build spinner adapters.
     */
    private Context context;
    private EditText first_name_edit_text;
    private EditText last_name_edit_text;
    private EditText address1_edit_text;
    private EditText address2_edit_text;
    private EditText city_edit_text;
    private EditText zip_edit_text;
    private EditText phone_edit_text;
    private BlazeSpinner state_spinner;
    private BlazeSpinner country_spinner;
    private TextView first_name_error;
    private TextView last_name_error;
    private TextView address_error;
    private TextView city_error;
    private TextView state_error;
    private TextView country_error;
    private TextView zip_error;
    private TextView phone_error;

    public UserDataLayout(Context context) {
        super(context);
        initializeViews(context);
    }

    public UserDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
    }

    public UserDataLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeViews(context);
    }

    /**
     * inflate with this view as root attaches the inflated form to this LinearLayout.
     */
    private void initializeViews(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_user_data, this);
    }

    /**
     * Android calls onFinishInflate only when this view is inflated from XML; if it is built in
     * code with the one-argument constructor, these fields stay null and validate and the getters
     * would throw.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        first_name_edit_text = (EditText)findViewById(R.id.first_name_edit_text);
        last_name_edit_text = (EditText)findViewById(R.id.last_name_edit_text);
        address1_edit_text = (EditText)findViewById(R.id.address1_edit_text);
        address2_edit_text = (EditText)findViewById(R.id.address2_edit_text);
        city_edit_text = (EditText)findViewById(R.id.city_edit_text);
        zip_edit_text = (EditText)findViewById(R.id.zip_edit_text);
        phone_edit_text = (EditText)findViewById(R.id.phone_edit_text);
        first_name_error = (TextView)findViewById(R.id.first_name_error);
        last_name_error = (TextView)findViewById(R.id.last_name_error);
        address_error = (TextView)findViewById(R.id.address_error);
        city_error = (TextView)findViewById(R.id.city_error);
        state_error = (TextView)findViewById(R.id.state_error);
        country_error = (TextView)findViewById(R.id.country_error);
        zip_error = (TextView)findViewById(R.id.zip_error);
        phone_error = (TextView)findViewById(R.id.phone_error);
        state_spinner = (BlazeSpinner) findViewById(R.id.state_spinner);
        country_spinner = (BlazeSpinner) findViewById(R.id.country_spinner);

        Utilities.setRequired(first_name_edit_text);
        Utilities.setRequired(last_name_edit_text);
        Utilities.setRequired(address1_edit_text);
        Utilities.setRequired(city_edit_text);

        Utilities.setRequired(state_spinner, "Select a State/Province");
        // The state list starts with the United States entries until a country selection replaces
        // it.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.blaze_spinner_item, Countries.getStates(context, "United States"));
        state_spinner.setAdapter(adapter);

        Utilities.setRequired(country_spinner, "Select a Country");
        adapter = new ArrayAdapter<String>(context, R.layout.blaze_spinner_item, Countries.getCountries(context));
        country_spinner.setAdapter(adapter);
        country_spinner.setSelection(0);
        country_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Each country change builds a new adapter from Countries.getStates and sets it on
                // the state spinner, which moves the state selection back to the first entry.
                String selected = (String) country_spinner.getSelectedItem();
                List<String> states = Countries.getStates(context, selected);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.blaze_spinner_item, states);
                state_spinner.setAdapter(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Utilities.setRequired(zip_edit_text);
        Utilities.setRequired(phone_edit_text);
    }

    /**
     * Enables or disables each input but does not call super, so this layout's own enabled flag is
     * left unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        first_name_edit_text.setEnabled(enabled);
        last_name_edit_text.setEnabled(enabled);
        address1_edit_text.setEnabled(enabled);
        address2_edit_text.setEnabled(enabled);
        city_edit_text.setEnabled(enabled);
        zip_edit_text.setEnabled(enabled);
        phone_edit_text.setEnabled(enabled);

        state_spinner.setEnabled(enabled);
        country_spinner.setEnabled(enabled);
    }

    public boolean validate(boolean valid) {
        valid = Utilities.validateField(first_name_edit_text, first_name_error, valid);
        valid = Utilities.validateField(last_name_edit_text, last_name_error, valid);
        valid = Utilities.validateField(address1_edit_text, address_error, valid);
        valid = Utilities.validateField(city_edit_text, city_error, valid);
        valid = Utilities.validateField(zip_edit_text, zip_error, valid);
        valid = Utilities.validateField(phone_edit_text, phone_error, valid);
        valid = Utilities.validateField(state_spinner, state_error, valid);
        valid = Utilities.validateField(country_spinner, country_error, valid);

        return valid;
    }

    /**
     * Joins first and last name with one space, so two empty fields give a single space.
     */
    public String getName() { return getFirstName() + " " + getLastName(); }

    public String getFirstName() {
        return first_name_edit_text.getText().toString();
    }

    public String getLastName() {
        return last_name_edit_text.getText().toString();
    }

    public String getAddressLine1() {
        return address1_edit_text.getText().toString();
    }

    public String getAddressLine2() {
        return address2_edit_text.getText().toString();
    }

    public String getCity() {
        return city_edit_text.getText().toString();
    }

    /**
     * Returns the selected item cast to String, or null when the spinner has no items.
     */
    public String getState() {
        return (String)state_spinner.getSelectedItem();
    }

    public String getZip() {
        return zip_edit_text.getText().toString();
    }

    public String getCountry() {
        return (String)country_spinner.getSelectedItem();
    }
}
