/*
 * Lets a premium subscriber move to twelve-month billing, paid either with the stored payment
 * method passed in by the launching screen or with a new card typed here. onCreate reads the plans
 * and stored method from the intent extras, fills the price and card summary, and wires two radio
 * buttons that hide or show the card and billing-address inputs. The continue button checks the
 * address form (new card only) and the terms checkbox. It then calls startSwitchToAnnualRequest
 * for the stored method, or startNewPaymentRequest, which validates the card, gets a Stripe token
 * and sends it in a second request. Both network paths share the progress dialog and report errors
 * through registrationFailed.
 */
package com.drarilio.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.drarilio.BaseActivity;
import com.drarilio.R;
import com.drarilio.Utilities;
import com.drarilio.UtilitiesAnalytics;
import com.drarilio.WebViewActivity;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumPaymentMethod;
import com.drarilio.blazeandroidlib.networking.premium.PremiumPlans;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSubscription;
import com.drarilio.helper.ClickSpan;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SwitchToAnnualActivity extends BaseActivity {

    private TextView card_number_error;
    private EditText card_number_edit_text;
    private EditText cvv_edit_text;
    private BlazeSpinner credit_card_month_spinner;
    private BlazeSpinner credit_card_year_spinner;
    /**
     * Card summary shown beside the current-payment option; its id is what
     * startSwitchToAnnualRequest sends to the server.
     */
    private PremiumPaymentMethod paymentMethod;
    /**
     * Only the first plan in this list is read, for the yearly price label.
     */
    private PremiumPlans plans;
    private Button continue_button;
    private UserDataLayout user_data_layout;
    /**
     * Created by showProgress and reused; it stays null until the first request starts, which is
     * why hideProgress checks for null.
     */
    private ProgressDialog progressDialog;

    /**
     * Keys for the two Parcelable extras; newIntent writes them and onCreate reads them back, so
     * both sides must use the same constants.
     */
    private static final String EXTRA_PREMIUM_PAYMENT_METHOD = "EXTRA_PREMIUM_PAYMENT_METHOD";
    private static final String EXTRA_PREMIUM_PLANS = "EXTRA_PREMIUM_PLANS";

    /**
     * onCreate dereferences both objects without a null check, so a null argument here makes the
     * screen crash when it opens.
     */
    public static Intent newIntent(Context context, PremiumPaymentMethod paymentMethod, PremiumPlans plans) {
        Intent intent = new Intent(context, SwitchToAnnualActivity.class);
        intent.putExtra(EXTRA_PREMIUM_PAYMENT_METHOD, paymentMethod);
        intent.putExtra(EXTRA_PREMIUM_PLANS, plans);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilitiesAnalytics.logAnalyticsScreen(this, "SwitchToAnnual");
        setContentView(R.layout.activity_switch_to_annual);
        setupToolbar("Switch To Annual");

        // getExtras() is non-null only because newIntent put extras; starting this activity with a
        // bare intent would throw here.
        plans = getIntent().getExtras().getParcelable(EXTRA_PREMIUM_PLANS);
        paymentMethod = getIntent().getExtras().getParcelable(EXTRA_PREMIUM_PAYMENT_METHOD);

        TextView subscription_price_text_view = (TextView)findViewById(R.id.subscription_price_text_view);
        // Plain string concatenation, so a twelve_month_price of 120 renders as "$120 per year".
        subscription_price_text_view.setText("$" + plans.plans.get(0).twelve_month_price + " per year");

        TextView current_payment_text_view = (TextView)findViewById(R.id.current_payment_text_view);
        // Shows the brand, twelve x characters followed by last4, then the expiry month and year
        // in parentheses.
        current_payment_text_view.setText(paymentMethod.brand + "  xxxxxxxxxxxx" + paymentMethod.last4 + " (exp." + paymentMethod.exp_month + "/" + paymentMethod.exp_year + ")");

        user_data_layout = (UserDataLayout)findViewById(R.id.user_data_layout);
        // The address form and card inputs start hidden because the stored-payment option is
        // preselected below.
        user_data_layout.setVisibility(View.GONE);

        final RadioButton current_payment_radio_button = (RadioButton)findViewById(R.id.current_payment_radio_button);
        final RadioButton other_payment_radio_button = (RadioButton)findViewById(R.id.other_payment_radio_button);
        final LinearLayout credit_card_linear_layout = (LinearLayout)findViewById(R.id.credit_card_linear_layout);
        credit_card_linear_layout.setVisibility(View.GONE);

        // Each click listener unchecks the other button so only one option stays selected, and
        // shows or hides the address form and card inputs together.
        current_payment_radio_button.setChecked(true);
        current_payment_radio_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                other_payment_radio_button.setChecked(false);
                user_data_layout.setVisibility(View.GONE);
                credit_card_linear_layout.setVisibility(View.GONE);
            }
        });

        other_payment_radio_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                current_payment_radio_button.setChecked(false);
                user_data_layout.setVisibility(View.VISIBLE);
                credit_card_linear_layout.setVisibility(View.VISIBLE);
            }
        });

        // Turns three phrases inside the same terms TextView into links that each open an in-app
        // web page; clickify is applied once per phrase.
        TextView terms_text_view = (TextView)findViewById(R.id.terms_text_view);
        ClickSpan.OnClickListener mTermsListener = new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = WebViewActivity.newIntent(SwitchToAnnualActivity.this, "Terms", "http://publisher.example/terms");
                startActivity(intent);
            }
        };
        ClickSpan.clickify(terms_text_view, "Terms of Use", mTermsListener);

        ClickSpan.OnClickListener mPrivacyListener = new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = WebViewActivity.newIntent(SwitchToAnnualActivity.this, "Privacy Policy", "http://publisher.example/privacy");
                startActivity(intent);
            }
        };
        ClickSpan.clickify(terms_text_view, "Privacy Policy", mPrivacyListener);

        ClickSpan.OnClickListener mBlazeListener = new ClickSpan.OnClickListener() {
            @Override
            public void onClick() {
                Intent intent = WebViewActivity.newIntent(SwitchToAnnualActivity.this, "publisher.example", "http://publisher.example");
                startActivity(intent);
            }
        };
        ClickSpan.clickify(terms_text_view, "DrariLio.com", mBlazeListener);

        card_number_edit_text = (EditText) findViewById(R.id.card_number_edit_text);
        Utilities.setRequired(card_number_edit_text);
        card_number_error = (TextView) findViewById(R.id.card_number_error);

        // Month and year come from string-array resources; startNewPaymentRequest later parses the
        // selected item with Integer.parseInt, so each entry must be a plain integer.
        credit_card_month_spinner = (BlazeSpinner) findViewById(R.id.credit_card_month_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.blaze_spinner_item, getResources().getStringArray(R.array.month_arrays));
        credit_card_month_spinner.setAdapter(adapter);
        Utilities.setRequired(credit_card_month_spinner, "Month");

        credit_card_year_spinner = (BlazeSpinner) findViewById(R.id.credit_card_year_spinner);
        adapter = new ArrayAdapter<String>(this, R.layout.blaze_spinner_item, getResources().getStringArray(R.array.year_arrays));
        credit_card_year_spinner.setAdapter(adapter);
        Utilities.setRequired(credit_card_year_spinner, "Year");

        cvv_edit_text = (EditText) findViewById(R.id.cvv_edit_text);
        Utilities.setRequired(cvv_edit_text);

        continue_button = (Button)findViewById(R.id.continue_button);
        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The address form is checked only for a new card, because it stays hidden for the
                // stored method; validate(true) starts from a passing result.
                boolean valid;

                if (other_payment_radio_button.isChecked()) {
                    valid = user_data_layout.validate(true);
                    if (!valid) {
                        Utilities.showAlert(SwitchToAnnualActivity.this, "", "PLease complete all required fields.");
                        return;
                    }
                }

                // Terms must be accepted on either path; this check comes after the address form,
                // so an incomplete form is reported first.
                CheckBox terms_check_box = (CheckBox)findViewById(R.id.terms_check_box);
                if (!terms_check_box.isChecked()) {
                    Utilities.showAlert(SwitchToAnnualActivity.this, "", "You must agree to the Terms and Privacy Policy to continue.");
                } else if (current_payment_radio_button.isChecked()) {
                    startSwitchToAnnualRequest();
                } else {
                    startNewPaymentRequest();
                }
            }
        });
    }

    /**
     * Validates the typed card in three stages: the required-field checks, Stripe's local
     * Card.validateCard, then Stripe tokenization over the network. Only after a token arrives
     * does it call the overload startNewPaymentRequest(token, brand) to send it to the premium
     * API. Each failure shows an alert and re-enables the continue button.
     */
    private void startNewPaymentRequest() {
        // valid is passed into and returned from each validateField call, carrying the combined
        // result through all four checks.
        boolean valid = true;

        valid = Utilities.validateField(card_number_edit_text, card_number_error, valid);
        valid = Utilities.validateField(credit_card_month_spinner, null, valid);
        valid = Utilities.validateField(credit_card_year_spinner, null, valid);
        valid = Utilities.validateField(cvv_edit_text, null, valid);

        // the form is not valid yet
        if (!valid) {
            Utilities.showAlert(this, "Credit Card Error", "The credit card information could not be validated.");
            continue_button.setEnabled(true);
        } else {
            String cardNumber = card_number_edit_text.getText().toString();
            // parseInt throws NumberFormatException if the selected spinner item is not a plain
            // integer string.
            int expYear = Integer.parseInt((String) credit_card_year_spinner.getSelectedItem());
            int expMonth = Integer.parseInt((String) credit_card_month_spinner.getSelectedItem());
            String cvc = cvv_edit_text.getText().toString();

            String currency = null;

            // validate the credit card info locally
            Card card = new Card(cardNumber, expMonth, expYear, cvc, user_data_layout.getName(), user_data_layout.getAddressLine1(), user_data_layout.getAddressLine2(), user_data_layout.getCity(), user_data_layout.getState(), user_data_layout.getZip(), user_data_layout.getCountry(), currency);
            // validateCard checks number, expiry and CVC locally; no network call has been made
            // yet.
            if (!card.validateCard()) {
                Utilities.showAlert(this, "Credit Card Error", "The credit card information could not be validated.");
                continue_button.setEnabled(true);
            } else {
                // validate the card info with stripe

                // create a token
                try {
                    // The dialog goes up before tokenizing and stays up through the second
                    // request; onError hides it, while on success the upgrade callback dismisses
                    // it.
                    showProgress();
                    // The key passed to Stripe comes from APIFactoryPremium.STRIPE.
                    Stripe stripe = new Stripe(this, APIFactoryPremium.STRIPE);
                    stripe.createToken(card, new TokenCallback() {
                        @Override
                        public void onSuccess(Token token) {
                            // The brand is read from the card attached to Stripe's token, not
                            // derived from the typed number, and sent on with the token id.
                            startNewPaymentRequest(token.getId(), token.getCard().getBrand());
                        }

                        @Override
                        public void onError(Exception error) {
                            hideProgress();
                            Utilities.showAlert(SwitchToAnnualActivity.this, "Credit Card Error", error.getLocalizedMessage());
                            continue_button.setEnabled(true);
                        }
                    });
                } catch (Exception e) {
                    // an unexpected error occurred
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates a dialog only when none is showing, so repeated calls do not stack dialogs; a bare
     * ProgressBar on a transparent window replaces the usual title and message.
     */
    private void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(new ProgressBar(this));
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Does nothing if showProgress has never run.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Switches the existing subscription using the stored payment method's id, sending plan id "1"
     * and a frequency of "12" as strings. A null body, a response with success false, or a
     * transport failure all go to registrationFailed.
     */
    private void startSwitchToAnnualRequest() {
        String planId = "1";
        String frequencyInMonths = "12";
        // Concatenating with an empty string turns the id into its text form, whatever its numeric
        // type.
        String paymentMethodId = ""  + paymentMethod.id;
        String authorization = Account.getInstance().getPremiumApiToken(this);

        showProgress();

        Call<PremiumSubscription> registerCall = APIFactoryPremium.getAPI(this).switchToAnnual(authorization, planId, frequencyInMonths, paymentMethodId);
        Callback<PremiumSubscription> registerCallback = new Callback<PremiumSubscription>() {
            @Override
            public void onResponse(Call<PremiumSubscription> call, Response<PremiumSubscription> response) {
                PremiumSubscription subscription = response.body();
                if (subscription != null) {
                    if (subscription.success) {
                        Utilities.showAlert(SwitchToAnnualActivity.this, "Success", "You have successfully switched your subscription to Annual");
                        finish();
                    } else {
                        registrationFailed(subscription.message);
                    }
                } else {
                    registrationFailed(null);
                }
            }
            @Override
            public void onFailure(Call<PremiumSubscription> call, Throwable t) {
                registrationFailed(null);
            }
        };
        registerCall.enqueue(registerCallback);
    }


    /**
     * Shared failure handler for both requests: a null message becomes a generic support prompt,
     * the progress dialog is dismissed, and continue is re-enabled so the user can retry.
     */
    private void registrationFailed(String message) {
        if (message == null) {
            message = "Please contact customer support.";
        }

        hideProgress();
        Utilities.showAlert(SwitchToAnnualActivity.this, "Registration Failed", message);
        continue_button.setEnabled(true);
    }

    /**
     * Second stage of the new-card path, run from the Stripe success callback. It sends the token
     * with the brand, last four digits and expiry to the upgrade endpoint. Success here is read
     * from the subscribed flag, whereas startSwitchToAnnualRequest reads success.
     */
    private void startNewPaymentRequest(String stripeToken, String stripeCardBrand) {
        String planId = "1";
        String frequencyInMonths = "12";
        String brand = stripeCardBrand;
        String last4 = card_number_edit_text.getText().toString();
        // Keeps the last four characters of the raw input, so "4242424242424242" gives "4242".
        last4 = last4.substring(last4.length() - 4);
        // Expiry is sent as the spinner's strings, unlike the parsed ints given to the Card model.
        String expYear = (String)credit_card_year_spinner.getSelectedItem();
        String expMonth = (String)credit_card_month_spinner.getSelectedItem();
        String authorization = Account.getInstance().getPremiumApiToken(this);

        Call<PremiumSubscription> registerCall = APIFactoryPremium.getAPI(this).upgrade(authorization, planId, frequencyInMonths, stripeToken, brand, last4, expMonth, expYear);
        Callback<PremiumSubscription> registerCallback = new Callback<PremiumSubscription>() {
            @Override
            public void onResponse(Call<PremiumSubscription> call, Response<PremiumSubscription> response) {
                // The dialog is dismissed before the body is inspected; on failure
                // registrationFailed calls hideProgress again.
                hideProgress();

                PremiumSubscription subscription = response.body();
                if (subscription != null) {
                    if (subscription.subscribed) {
                        Utilities.showAlert(SwitchToAnnualActivity.this, "Success", "You have successfully switched your subscription to Annual");
                        finish();
                    } else {
                        registrationFailed(subscription.message);
                    }
                } else {
                    registrationFailed(null);
                }
            }
            @Override
            public void onFailure(Call<PremiumSubscription> call, Throwable t) {
                registrationFailed(null);
            }
        };
        registerCall.enqueue(registerCallback);
    }
}
