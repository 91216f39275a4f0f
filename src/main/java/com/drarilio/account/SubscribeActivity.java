/*
 * Runs a subscription checkout screen. On create it loads plans, then lets the user pick annual or
 * monthly billing and a payment method. The first press of the continue button validates profile
 * and billing fields: a guest is registered and logged in through the premium API, and validation
 * then runs again as a logged-in user. Once validated, the card form is shown, and the next press
 * turns the card into a Stripe token that feeds an upgrade request. A successful upgrade saves
 * profile fields locally, sends them to the contact-info endpoint and ends in a dialog that closes
 * the activity. The fields plan, isAnnualSubscription and validatedData are shared state read by
 * these asynchronous callbacks.
 */
package com.drarilio.account;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.UserMeta;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumPlans;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSubscription;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscribeActivity extends BaseActivity
{
    private EditText email_edit_text;
    private EditText password_edit_text;
    private EditText display_name_edit_text;
    private UserDataLayout user_data_layout;
    private Button monthly_button;
    private Button annual_button;
    private Button credit_card_button;
    private ImageButton paypal_button;
    /**
     * Card entry form, which also shows and hides the progress indicator for every network call in
     * this activity.
     */
    private CreditCardLayout credit_card_linear_layout;
    private Button continue_button;

    /**
     * Holds the first plan from startPlansRequest and stays null until that response arrives.
     * updateSubscriptionType reads its prices and startUpgradeRequest reads its code.
     */
    private PremiumPlans.Plan plan;
    /**
     * Starts true, so annual is the default choice. startUpgradeRequest turns it into period "12"
     * or "1".
     */
    private boolean isAnnualSubscription = true;
    /**
     * Read only by updatePaymentType, where it changes button styling and the continue label.
     * handlePlaceOrderButton does not check it.
     */
    private boolean isCreditCard = true;
    /**
     * Marks the two phases of the continue button: false means a press validates, true means a
     * press places the order. Only handleValidateButton sets it, and nothing sets it back to
     * false.
     */
    private boolean validatedData = false;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        UtilitiesAnalytics.logAnalyticsScreen(this, "Subscribe");
        setContentView(R.layout.activity_subscribe);
        setupToolbar("Subscribe");

        // The account-creation fields are shown only to guests. validateFields also skips them for
        // logged-in users, so a hidden field can never block validation.
        if(!Account.getInstance().isLoggedIn(this))
        {
            LinearLayout create_account_linear_layout = (LinearLayout)findViewById(R.id.create_account_linear_layout);
            create_account_linear_layout.setVisibility(View.VISIBLE);
        }

        // setRequired reads the hint already set on each field, so these fields must have a hint
        // in the layout before the asterisk is added.
        email_edit_text = (EditText)findViewById(R.id.email_edit_text);
        setRequired(email_edit_text);
        password_edit_text = (EditText)findViewById(R.id.password_edit_text);
        setRequired(password_edit_text);
        display_name_edit_text = (EditText)findViewById(R.id.display_name_edit_text);
        setRequired(display_name_edit_text);

        user_data_layout = (UserDataLayout)findViewById(R.id.user_data_layout);

        monthly_button = (Button)findViewById(R.id.monthly_button);
        monthly_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isAnnualSubscription = false;
                updateSubscriptionType();
            }
        });

        annual_button = (Button)findViewById(R.id.annual_button);
        annual_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isAnnualSubscription = true;
                updateSubscriptionType();
            }
        });

        credit_card_button = (Button)findViewById(R.id.credit_card_button);
        credit_card_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isCreditCard = true;
                updatePaymentType();
            }
        });

        paypal_button = (ImageButton)findViewById(R.id.paypal_button);
        paypal_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                isCreditCard = false;
                updatePaymentType();
            }
        });

        credit_card_linear_layout = (CreditCardLayout)findViewById(R.id.credit_card_linear_layout);

        Button terms_button = (Button)findViewById(R.id.terms_button);
        terms_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = WebViewActivity.newIntent(SubscribeActivity.this, "Terms", "http://acme.example/terms");
                startActivity(intent);
            }
        });

        Button privacy_button = (Button)findViewById(R.id.privacy_button);
        privacy_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Intent intent = WebViewActivity.newIntent(SubscribeActivity.this, "Privacy Policy", "http://acme.example/privacy");
                startActivity(intent);
            }
        });

        continue_button = (Button)findViewById(R.id.continue_button);
        continue_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The button is disabled before the order starts so a second tap cannot send a
                // second token request. Only the failure paths in handlePlaceOrderButton, its
                // token callback and registrationFailed enable it again.
                if(validatedData) {
                    continue_button.setEnabled(false);
                    handlePlaceOrderButton();
                } else {
                    handleValidateButton();
                }
            }
        });

        // Plans are requested last so that every button above exists when the response relabels
        // them and calls updateSubscriptionType.
        startPlansRequest();
    }


    /**
     * Ends in one of three ways. A guest with valid fields starts registration, and the login that
     * follows calls this method again. A logged-in user with valid fields moves to the order phase
     * only when the terms box is checked. Invalid fields show an alert.
     */
    private void handleValidateButton() {
        boolean validated = validateFields();

        if(validated && !Account.getInstance().isLoggedIn(this)) {
            // The terms checkbox is passed along here, so on the guest path Account.validateFields
            // checks agreement together with the account fields.
            boolean creata_account_validated = Account.validateFields(this, email_edit_text, password_edit_text, display_name_edit_text, (CheckBox) findViewById(R.id.terms_check_box));
            if (creata_account_validated) {
                startJoinRequest(email_edit_text.getText().toString(), password_edit_text.getText().toString(), display_name_edit_text.getText().toString());
            }
        } else if(validated) {
            CheckBox terms_check_box = (CheckBox) findViewById(R.id.terms_check_box);
            if (!terms_check_box.isChecked()) {
                Utilities.showAlert(this, "", "You must agree to the Terms and Privacy Policy to continue.");
            } else {
                // Switching phase makes the next continue press place the order. The fields are
                // then disabled so the data sent with the order matches what was just validated.
                validatedData = true;
                continue_button.setText("Place Your Order");

                TextView wait_text_view = (TextView)findViewById(R.id.wait_text_view);
                wait_text_view.setVisibility(View.VISIBLE);
                email_edit_text.setEnabled(false);
                password_edit_text.setEnabled(false);
                display_name_edit_text.setEnabled(false);
                user_data_layout.setEnabled(false);

                credit_card_linear_layout = (CreditCardLayout)findViewById(R.id.credit_card_linear_layout);
                credit_card_linear_layout.setVisibility(View.VISIBLE);
                credit_card_linear_layout.requestCardFocus();
            }
        } else {
            Utilities.showAlert(this, "", "PLease complete all required fields.");
        }
    }


    private void handlePlaceOrderButton() {
        // The order passes two checks in turn: the layout's own validate(true), then Stripe's
        // Card.validateCard(). Each failure shows the same alert and enables the button again.
        boolean credit_card_linear_layout_validated = credit_card_linear_layout.validate(true);
        if(!credit_card_linear_layout_validated) {
            Utilities.showAlert(this, "Credit Card Error", "The credit card information could not be validated.");
            continue_button.setEnabled(true);
            return;
        }

        String cardNumber = credit_card_linear_layout.getCardNumber();
        int expYear = credit_card_linear_layout.getExpYear();
        int expMonth = credit_card_linear_layout.getExpMonth();
        String cvc = credit_card_linear_layout.getCvc();
        // The billing name and address come from user_data_layout rather than the card form and go
        // into the Card. Currency stays null.
        String name = user_data_layout.getName();
        String addressLine1 = user_data_layout.getAddressLine1();
        String addressLine2 = user_data_layout.getAddressLine2();
        String addressCity = user_data_layout.getCity();
        String addressState = user_data_layout.getState();
        String addressZip = user_data_layout.getZip();
        String addressCountry = user_data_layout.getCountry();
        String currency = null;

        Card card = new Card(cardNumber, expMonth, expYear, cvc, name, addressLine1, addressLine2, addressCity, addressState, addressZip, addressCountry, currency);

        if(!card.validateCard()) {
            Utilities.showAlert(this, "Credit Card Error", "The credit card information could not be validated.");
            continue_button.setEnabled(true);
            return;
        }

        // createToken returns at once and answers later through tokenCallback. onSuccess hands the
        // token id and the card brand to startUpgradeRequest. An exception thrown while building
        // Stripe or starting the request is only printed, and the button stays disabled.
        try {
            final Stripe stripe = new Stripe(this, APIFactoryPremium.STRIPE);
            final TokenCallback tokenCallback = new TokenCallback() {
                public void onSuccess(Token token) {
                    startUpgradeRequest(token.getId(), token.getCard().getBrand());
                }
                public void onError(Exception error) {
                    Utilities.showAlert(SubscribeActivity.this, "Credit Card Error", error.getLocalizedMessage());
                    continue_button.setEnabled(true);
                }
            };
            stripe.createToken(card, tokenCallback);

        }  catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Rebuilds the hint as HTML: a hint of "Email" becomes "Email" in gray followed by a red
     * asterisk, and Html.fromHtml turns that into styled text.
     */
    private void setRequired(EditText field) {
        String hintText = field.getHint().toString();
        String text = "<font color=#999999>" + hintText + "</font><font color=#E82819>*</font>";
        field.setHint(Html.fromHtml(text));
    }

    /**
     * Same marking for a spinner, but the text goes into its prompt and the prompt text comes from
     * the caller.
     */
    private void setRequired(BlazeSpinner field, String prompt) {
        String text = "<font color=#999999>" + prompt + "</font><font color=#E82819>*</font>";
        field.setPrompt(Html.fromHtml(text));
    }


    /**
     * The chosen button gets the blue selector with white text and the other gets gray with black
     * text. The labels below use plan prices, so plan must already be set: for annual with
     * twelve_month_price 99.99 the price line reads "$99.99 per year after 14-Day Free Trial".
     */
    private void updateSubscriptionType() {
        Drawable blue_button_selector = ResourcesCompat.getDrawable(getResources(), R.drawable.blue_button_selector, null);
        Drawable gray_button_selector = ResourcesCompat.getDrawable(getResources(), R.drawable.gray_button_selector, null);

        annual_button.setBackground(isAnnualSubscription ? blue_button_selector : gray_button_selector);
        annual_button.setTextColor(isAnnualSubscription ? Color.WHITE : Color.BLACK);
        monthly_button.setBackground(isAnnualSubscription ? gray_button_selector : blue_button_selector);
        monthly_button.setTextColor(isAnnualSubscription ? Color.BLACK : Color.WHITE);

        TextView subscription_type_text_view = (TextView)findViewById(R.id.subscription_type_text_view);
        TextView subscription_price_text_view = (TextView)findViewById(R.id.subscription_price_text_view);
        if(isAnnualSubscription) {
            subscription_type_text_view.setText("Acme TV Annual Subscription");
            subscription_price_text_view.setText("$" + plan.twelve_month_price + " per year after 14-Day Free Trial");
        } else {
            subscription_type_text_view.setText("Acme TV Monthly Subscription");
            subscription_price_text_view.setText("$" + plan.one_month_price + " per month after 14-Day Free Trial");
        }
    }

    /**
     * Only the background of paypal_button changes because it is an ImageButton with no text. The
     * continue label tells the user what the next press will do.
     */
    private void updatePaymentType() {
        Drawable blue_button_selector = ResourcesCompat.getDrawable(getResources(), R.drawable.blue_button_selector, null);
        Drawable gray_button_selector = ResourcesCompat.getDrawable(getResources(), R.drawable.gray_button_selector, null);

        credit_card_button.setBackground(isCreditCard ? blue_button_selector : gray_button_selector);
        credit_card_button.setTextColor(isCreditCard ? Color.WHITE : Color.BLACK);
        paypal_button.setBackground(isCreditCard ? gray_button_selector : blue_button_selector);

        if(isCreditCard) {
            continue_button.setText("CLICK TO ENTER CREDIT CARD INFO");
        } else {
            continue_button.setText("CLICK TO CONTINUE TO PAYPAL");
        }
    }


    /**
     * Passes a running result through each check instead of stopping at the first failure, so
     * every error label is updated in one pass. user_data_layout.validate gets the running result
     * as well.
     */
    private boolean validateFields() {
        boolean validated = true;
        if(!Account.getInstance().isLoggedIn(this)) {
            validated = validateField(email_edit_text, R.id.email_error, validated);
            validated = validateField(password_edit_text, R.id.password_error, validated);
            validated = validateField(display_name_edit_text, R.id.display_name_error, validated);
        }
        validated = user_data_layout.validate(validated);
        return validated;
    }

    /**
     * Returns oldValid && valid. For example, with oldValid false and a filled field, the field's
     * error label is hidden but the result stays false. Passing android.R.id.empty skips the
     * error-label lookup.
     */
    private boolean validateField(EditText editText, int errorViewId, boolean oldValid) {
        boolean valid = true;
        if(editText.getText().toString().isEmpty()) {
            valid = false;
        }
        if(errorViewId != android.R.id.empty) {
            TextView error = (TextView) findViewById(errorViewId);
            error.setVisibility(valid ? View.GONE : View.VISIBLE);
        }
        if(oldValid && valid) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Treats a missing selection or one whose text is empty as invalid, then updates its label and
     * combines the result just like the EditText version.
     */
    private boolean validateField(BlazeSpinner spinner, int errorViewId, boolean oldValid) {
        boolean valid = true;

        Object selectedState = spinner.getSelectedItem();
        if(selectedState == null || selectedState.toString().isEmpty()) {
            valid = false;
        }

        if(errorViewId != android.R.id.empty) {
            TextView error = (TextView) findViewById(errorViewId);
            error.setVisibility(valid ? View.GONE : View.VISIBLE);
        }
        if(oldValid && valid) {
            return true;
        } else {
            return false;
        }
    }


    // endpoints

    private void startPlansRequest() {

        Call<PremiumPlans> call = APIFactoryPremium.getAPI(this).getPlans();

        Callback<PremiumPlans> callback = new Callback<PremiumPlans>() {
            @Override
            public void onResponse(Call<PremiumPlans> call, retrofit2.Response<PremiumPlans> response) {
                PremiumPlans plans = response.body();
                // A null body, a null list and an empty list all get the same alert as a network
                // failure, and plan stays null.
                if(plans != null && plans.plans != null && plans.plans.size() > 0) {
                    // Use the first available plan
                    plan = plans.plans.get(0);

                    // The button labels show the raw price on a second line without a currency
                    // sign, while updateSubscriptionType adds "$" in the summary text.
                    monthly_button.setText("Monthly\n" + plan.one_month_price);
                    annual_button.setText("Annual\n" + plan.twelve_month_price);
                    updateSubscriptionType();
                } else {
                    Utilities.showAlert(SubscribeActivity.this, "Plan Info Failed", "Unable to get available plans");
                }
            }

            @Override
            public void onFailure(Call<PremiumPlans> call, Throwable t) {
                Utilities.showAlert(SubscribeActivity.this, "Plan Info Failed", "Unable to get available plans");
            }
        };
        call.enqueue(callback);
    }


    private void startJoinRequest(String email, String password, String displayName) {
        credit_card_linear_layout.showProgress();

        Call<Map<String, Object>> registerCall = APIFactoryPremium.getAPI(this).register(email, password, displayName, true);

        Callback<Map<String, Object>> registerCallback = new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, retrofit2.Response<Map<String, Object>> response) {
                Map<String, Object> body = response.body();

                // Registration succeeds only when the body has a "success" entry that is true. The
                // same email and password are then used to log in, because registering does not
                // set up a session here.
                if(body != null && body.get("success") != null && (boolean)body.get("success")) {
                    startLoginRequest(email, password);
                } else {
                    credit_card_linear_layout.hideProgress();

                    // The default message is replaced by the first email error or, failing that,
                    // the first display_name error. For example, errors {"email":["has already
                    // been taken"]} gives "Email: has already been taken". A missing "errors" map
                    // or a bad cast throws inside the try and leaves the default in place.
                    String errorMessage = "Please check your email and password and try again.";
                    Map<String, Object> errors;
                    try {
                        if (body != null) {
                            errors = (Map<String, Object>) body.get("errors");
                            List<String> emailError = (List<String>) errors.get("email");
                            List<String> display_nameError = (List<String>) errors.get("display_name");
                            if (emailError != null) {
                                errorMessage = "Email: " + emailError.get(0);
                            } else if (display_nameError != null) {
                                errorMessage = "Display name: " + display_nameError.get(0);
                            }
                        }
                    }  catch (Exception e){
                    }

                    Utilities.showAlert(SubscribeActivity.this, "Registration Failed", errorMessage);
                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                credit_card_linear_layout.hideProgress();
                Utilities.showAlert(SubscribeActivity.this, "Registration Failed", "Please check your email and password and try again.");
            }
        };
        registerCall.enqueue(registerCallback);
    }

    /**
     * A successful login is stored through Account.logInPremium along with the password. It then
     * calls handleValidateButton again, which now takes the logged-in branch and checks the terms
     * box before moving to the order phase.
     */
    private void startLoginRequest(String email, String password) {
        credit_card_linear_layout.showProgress();
        Call<PremiumSession> loginCall = APIFactoryPremium.getAPI(this).login(email, password);

        Callback<PremiumSession> loginCallback = new Callback<PremiumSession>() {
            @Override
            public void onResponse(Call<PremiumSession> call, retrofit2.Response<PremiumSession> response) {
                PremiumSession session = response.body();

                if(session != null && session.success) {
                    Account.getInstance().logInPremium(SubscribeActivity.this, session, password);
                    handleValidateButton();
                } else {
                    credit_card_linear_layout.hideProgress();
                    Utilities.showAlert(SubscribeActivity.this, "Login Failed", "Please check your email and password and try again.");
                }
            }

            @Override
            public void onFailure(Call<PremiumSession> call, Throwable t) {
                credit_card_linear_layout.hideProgress();
                Utilities.showAlert(SubscribeActivity.this, "Login Failed", "Please check your email and password and try again.");
            }
        };
        loginCall.enqueue(loginCallback);
    }


    /**
     * Collects the upgrade fields. The period comes from isAnnualSubscription, last4 is cut from
     * the card number still in the form ("4242424242424242" gives "4242"), the expiry numbers
     * become strings, and the authorization is the premium API token stored by Account.
     */
    private void startUpgradeRequest(String stripeToken, String stripeCardBrand) {
        String planId = plan.code;
        String subscriptionPeriod = isAnnualSubscription ? "12" : "1";
        String cardType = stripeCardBrand;
        String cardNumber = credit_card_linear_layout.getCardNumber();
        String last4 = cardNumber.substring(cardNumber.length() - 4);
        String expirationYear = credit_card_linear_layout.getExpYear() + "";
        String expirationMonth = credit_card_linear_layout.getExpMonth() + "";
        String authorization = Account.getInstance().getPremiumApiToken(this);

        credit_card_linear_layout.showProgress();
        Call<PremiumSubscription> registerCall = APIFactoryPremium.getAPI(this).upgrade(authorization, planId, subscriptionPeriod, stripeToken, cardType, last4, expirationMonth, expirationYear);

        Callback<PremiumSubscription> registerCallback = new Callback<PremiumSubscription>() {
            @Override
            public void onResponse(Call<PremiumSubscription> call, retrofit2.Response<PremiumSubscription> response) {
                PremiumSubscription subscription = response.body();

                // A null body falls back to the support message. A body with subscribed false
                // shows the server's message, or the same fallback when that message is null.
                if(subscription != null) {
                    if (subscription.subscribed) {
                        Account.getInstance().upgrade(SubscribeActivity.this);
                        startUpdateUserRequest();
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
     * Shared failure ending for the upgrade step: hides progress, shows the message and enables
     * the continue button so the user can try the order again.
     */
    private void registrationFailed(String message) {
        String msg = "Please contact customer support.";
        if(message != null) {
            msg = message;
        }
        credit_card_linear_layout.hideProgress();
        Utilities.showAlert(SubscribeActivity.this, "Registration Failed", msg);
        continue_button.setEnabled(true);
    }


    /**
     * Needs both a stored premium profile and a session. If either is null, no request is sent and
     * complete() is never called. Otherwise first and last name, city, state and zip are saved
     * into the stored profile and sent as UserMeta for the session's user_id.
     */
    private void startUpdateUserRequest() {
        PremiumProfile profile = Account.getInstance().getPremiumProfile(this);
        PremiumSession session = Account.getInstance().getPremiumSession(this);

        if(profile != null && session != null) {
            String first_name = user_data_layout.getFirstName();
            String last_name = user_data_layout.getLastName();
            String city = user_data_layout.getCity();
            String state = user_data_layout.getState();
            String zip = user_data_layout.getZip();

            profile.first_name = first_name;
            profile.last_name = last_name;
            profile.city = city;
            profile.state = state;
            profile.zip = zip;
            Account.getInstance().storePremiumProfile(this, profile);

            UserMeta userMeta = new UserMeta();
            userMeta.meta_fields.first_name = first_name;
            userMeta.meta_fields.last_name = last_name;
            userMeta.meta_fields.city = city;
            userMeta.meta_fields.state = state;
            userMeta.meta_fields.zip = zip;

            credit_card_linear_layout.showProgress();
            Call<Boolean> call = APIFactory.getAPI(this).updateContactInfo(session.user_id, userMeta);
            // Both the response and a failure lead to complete(), so whether the contact-info
            // update works has no effect on the success dialog.
            Callback<Boolean> callback = new Callback<Boolean>() {
                @Override
                public void onResponse(Call<Boolean> call, Response<Boolean> response) {
                    complete();
                }

                @Override
                public void onFailure(Call<Boolean> call, Throwable t) {
                    complete();
                }
            };
            call.enqueue(callback);
        }
    }


    /**
     * Hides the progress left by the last request. The dialog's button finishes the activity,
     * which takes the user back to the previous screen.
     */
    private void complete() {
        credit_card_linear_layout.hideProgress();
        Utilities.showAlert(this, "Registration Successful", "Thank you for subscribing to AcmeTv.", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                finish();
            }
        });
    }
}
