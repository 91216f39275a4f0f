/*
 * Screen that replaces the stored card of a premium account. A tap on the continue button runs the
 * address and card layouts' checks, builds a Stripe Card from both layouts and asks Stripe for a
 * token asynchronously. On success it sends the token id, the brand, the last four digits and the
 * expiry to updatePaymentMethod with the Basic header from Account. The Retrofit callback either
 * shows a success alert that closes the screen or routes each failure through updateFailed, which
 * hides the progress dialog and shows a message.
 */
package com.drarilio.account;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.drarilio.BaseActivity;
import com.drarilio.R;
import com.drarilio.Utilities;
import com.drarilio.UtilitiesAnalytics;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumPaymentMethod;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePaymentActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    private UserDataLayout user_data_layout;
    private CreditCardLayout credit_card_linear_layout;
    private Button continue_button;

    /**
     * Callers start this screen through this intent; it carries no extras.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ChangePaymentActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "ChangePayment");

        setContentView(R.layout.activity_change_payment);

        setupToolbar("Change Payment");

        user_data_layout = (UserDataLayout)findViewById(R.id.user_data_layout);

        credit_card_linear_layout = (CreditCardLayout)findViewById(R.id.credit_card_linear_layout);
        continue_button = (Button)findViewById(R.id.continue_button);
        continue_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Incomplete fields only get this generic alert; the card-specific and Stripe
                // checks happen inside handlePlaceOrderButton.
                if (validateFields()) {
                    handlePlaceOrderButton();
                } else {
                    Utilities.showAlert(ChangePaymentActivity.this, "", "PLease complete all required fields.");
                }
            }
        });
    }

    private void handlePlaceOrderButton() {
        // The card layout is checked again here, starting from a fresh true flag that does not
        // depend on the address result.
        boolean valid = credit_card_linear_layout.validate(true);
        if (!valid) {
            Utilities.showAlert(ChangePaymentActivity.this, "Credit Card Error", "The credit card information could not be validated.");
            continue_button.setEnabled(true);
        } else {
            String cardNumber = credit_card_linear_layout.getCardNumber();
            int expYear = credit_card_linear_layout.getExpYear();
            int expMonth = credit_card_linear_layout.getExpMonth();
            String cvc = credit_card_linear_layout.getCvc();

            String name = user_data_layout.getName();
            String addressLine1 = user_data_layout.getAddressLine1();
            String addressLine2 = user_data_layout.getAddressLine2();
            String addressCity = user_data_layout.getCity();
            String addressState = user_data_layout.getState();
            String addressZip = user_data_layout.getZip();
            String addressCountry = user_data_layout.getCountry();
            // No currency is passed, so the Card is built without one.
            String currency = null;

            final Card card = new Card(cardNumber, expMonth, expYear, cvc, name, addressLine1, addressLine2, addressCity, addressState, addressZip, addressCountry, currency);
            // Stripe's local card check runs before any network call, and a failure shows the same
            // alert as the layout check above.
            if (!card.validateCard()) {
                Utilities.showAlert(ChangePaymentActivity.this, "Credit Card Error", "The credit card information could not be validated.");
                continue_button.setEnabled(true);
            } else {
                try {
                    // createToken returns at once; the result arrives later in onSuccess or
                    // onError.
                    Stripe stripe = new Stripe(this, APIFactoryPremium.STRIPE);
                    stripe.createToken(card, new TokenCallback() {
                        public void onSuccess(Token token) {
                            // Only the token id and the brand Stripe reports are handed on; of the
                            // raw card number, startUpgradeRequest adds just the last four digits.
                            startUpgradeRequest(token.getId(), token.getCard().getBrand());
                        }

                        public void onError(Exception error) {
                            Utilities.showAlert(ChangePaymentActivity.this, "Credit Card Error", error.getLocalizedMessage());
                            continue_button.setEnabled(true);
                        }
                    });
                } catch (Exception ex) {
                    // An exception while building the client or starting the request is only
                    // printed. No alert appears, and no progress dialog is open yet at this point.
                    ex.printStackTrace();
                }
            }
        }
    }

    private boolean validateFields() {
        boolean valid = true;

        // Both layouts' validate methods are always called, the second receiving the first one's
        // result as its starting flag; the card layout's return value is the final answer.
        valid = user_data_layout.validate(valid);
        return credit_card_linear_layout.validate(valid);
    }

    private void startUpgradeRequest(String stripeToken, String stripeCardBrand) {
        String cardBrand = stripeCardBrand;

        String cardNumber = credit_card_linear_layout.getCardNumber();
        // Takes the last four characters of the typed number, e.g. "4242424242424242" gives
        // "4242".
        String cardLast4 = cardNumber.substring(cardNumber.length()-4);

        // Month and year are sent as decimal strings of the parsed spinner values, so a month item
        // "07" is sent as "7".
        String year = credit_card_linear_layout.getExpYear() + "";
        String month = credit_card_linear_layout.getExpMonth() + "";

        // This is null when no session token is stored, and the request is still made with that
        // value.
        String authorization = Account.getInstance().getPremiumApiToken(ChangePaymentActivity.this);

        showProgress();
        Call<PremiumPaymentMethod> registerCall = APIFactoryPremium.getAPI(ChangePaymentActivity.this).updatePaymentMethod(authorization, stripeToken, cardBrand, cardLast4, month, year);
        Callback<PremiumPaymentMethod> registerCallback = new Callback<PremiumPaymentMethod>() {
            @Override
            public void onResponse(Call<PremiumPaymentMethod> call, Response<PremiumPaymentMethod> response) {
                PremiumPaymentMethod paymentMethod = response.body();
                // Retrofit gives no body for an error status or an unparsable reply, and both
                // cases are reported with the default message.
                if (paymentMethod == null) {
                    updateFailed(null);
                } else if (paymentMethod.success) {
                    hideProgress();
                    UtilitiesAnalytics.logAnalytics(ChangePaymentActivity.this, "ChangePayment", "Success");
                    Utilities.showAlert(ChangePaymentActivity.this, "Success", "Your payment information has been updated.",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                } else {
                    // The server's own message is shown when success is false; a null message
                    // falls back to the default text in updateFailed.
                    updateFailed(paymentMethod.message);
                }
            }

            @Override
            public void onFailure(Call<PremiumPaymentMethod> call, Throwable t) {
                updateFailed(null);
            }
        };
        // enqueue runs the request off the main thread, and Retrofit on Android delivers the
        // callback on the main thread, so the UI calls inside it are allowed.
        registerCall.enqueue(registerCallback);
    }

    /**
     * Shared failure path: it hides the dialog, logs the "Failed" event and leaves the continue
     * button enabled for another attempt.
     */
    private void updateFailed(String message) {
        if (message == null) {
            message = "Please contact customer support.";
        }

        hideProgress();
        UtilitiesAnalytics.logAnalytics(ChangePaymentActivity.this, "ChangePayment", "Failed");
        Utilities.showAlert(ChangePaymentActivity.this, "Registration Failed", message);
        continue_button.setEnabled(true);
    }

    private void showProgress() {
        // A new dialog is built only when none is showing, so repeated calls never stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(ChangePaymentActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(ChangePaymentActivity.this));
            // The transparent window background leaves only the bare ProgressBar visible.
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void hideProgress() {
        // Dismisses the most recent dialog but keeps the reference; showProgress replaces it once
        // it is no longer showing.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
