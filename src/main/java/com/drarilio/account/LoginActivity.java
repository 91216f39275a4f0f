/*
 * Signs in an existing user. The login button first validates the form on the device, then
 * startLoginRequest sends the credentials. On success it stores the session, clears the shared API
 * cache and hands off to startProfileRequest, which stores the profile and shows a success alert
 * that closes the screen when dismissed. One ProgressDialog, managed through showProgress and
 * hideProgress, covers both requests and is dismissed on every failure path and on final success.
 * The join and forgot-password buttons each replace this screen with another one.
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
import android.widget.EditText;
import android.widget.ProgressBar;

import com.drarilio.BaseActivity;
import com.drarilio.R;
import com.drarilio.Utilities;
import com.drarilio.UtilitiesAnalytics;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The login screen for Blaze Premium.
 */
public class LoginActivity extends BaseActivity {
    /**
     * Holds the spinner dialog across both requests. After hideProgress it still points at the
     * dismissed dialog, which showProgress detects through isShowing.
     */
    private ProgressDialog progressDialog;


    /**
     * Returns an intent for beginning this activity.
     *
     * @param context The activity's context.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "Login");

        setContentView(R.layout.activity_login);

        setupToolbar("Login");

        Button login_button = (Button) this.findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText email_edit_text = (EditText) LoginActivity.this.findViewById(R.id.email_edit_text);
                EditText password_edit_text = (EditText) LoginActivity.this.findViewById(R.id.password_edit_text);

                // Checks run in order (email present, email format, password present), and the
                // first one that fails shows its alert and stops; an empty email with an empty
                // password therefore gets only the e-mail prompt. The password is checked only for
                // being non-empty.
                if (email_edit_text.getText() == null || email_edit_text.getText().toString().isEmpty()) {
                    Utilities.showAlert(LoginActivity.this, "Error", "Please enter in your e-mail address.");
                    return;
                }

                String email = email_edit_text.getText().toString();
                if (!Utilities.validateEmail(email)) {
                    Utilities.showAlert(LoginActivity.this, "Error", "Please enter in a valid e-mail address.");
                    return;
                }

                if (password_edit_text.getText() == null || password_edit_text.getText().toString().isEmpty()) {
                    Utilities.showAlert(LoginActivity.this, "Error", "Please enter in your password.");
                    return;
                }

                String password = password_edit_text.getText().toString();
                startLoginRequest(email, password);
            }
        });

        Button join_button = (Button) this.findViewById(R.id.join_button);
        join_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = JoinActivity.newIntent(LoginActivity.this);
                startActivity(intent);
                // Finishing swaps screens instead of stacking them, so pressing Back from the join
                // screen does not land here.
                finish();
            }
        });

        Button forgot_button = (Button) this.findViewById(R.id.forgot_button);
        forgot_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = ForgotPasswordActivity.newIntent(LoginActivity.this);
                startActivity(intent);
                // Same swap as the join button: this screen closes while the reset screen opens.
                finish();
            }
        });

    }

    /**
     * Creates a new dialog only when none exists or the previous one is no longer showing, so
     * repeated calls never stack two spinners. The dialog's content is replaced with a bare
     * ProgressBar and its window is made transparent, leaving just the spinner over the screen.
     */
    private void showProgress() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(this, null, null);
            progressDialog.setContentView(new ProgressBar(this));
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Does nothing if showProgress never ran.
     */
    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void startLoginRequest(final String email, final String password) {

        showProgress();

        Call<PremiumSession> loginCall = APIFactoryPremium.getAPI(LoginActivity.this).login(email, password);
        Callback<PremiumSession> loginCallback = new Callback<PremiumSession>() {
            @Override
            public void onResponse(Call<PremiumSession> call, Response<PremiumSession> response) {
                PremiumSession premiumSession = response.body();

                // An empty body or a session whose success flag is false is reported like a
                // transport failure, with a Failed analytics event and a generic alert.
                if (premiumSession != null && premiumSession.success) {

                    //Save premium session and password
                    Account.getInstance().logInPremium(LoginActivity.this, premiumSession, password);
                    // Runs after the new session is stored, and empties whatever the shared
                    // APICachedData.getData() store holds.
                    APICachedData.getData().clear();
                    UtilitiesAnalytics.logAnalytics(LoginActivity.this, "Login", "Success");
                    // The dialog stays up, because the profile request continues the same
                    // progress.
                    startProfileRequest();
                } else {
                    hideProgress();
                    UtilitiesAnalytics.logAnalytics(LoginActivity.this, "Login", "Failed");
                    Utilities.showAlert(LoginActivity.this, "Login Failed", "Please check your email and password and try again.");
                }
            }

            @Override
            public void onFailure(Call<PremiumSession> call, Throwable t) {
                hideProgress();
                UtilitiesAnalytics.logAnalytics(LoginActivity.this, "Login", "Failed");
                Utilities.showAlert(LoginActivity.this, "Login Failed", "Please check your email and password and try again.");
            }
        };
        loginCall.enqueue(loginCallback);
    }

    private void startProfileRequest() {

        // The token comes from the Account singleton, which the login callback updated just before
        // calling this method.
        String authorization = Account.getInstance().getPremiumApiToken(LoginActivity.this);

        //GET PROFILE
        Call<PremiumProfile> getProfileCall = APIFactoryPremium.getAPI(LoginActivity.this).getProfile(authorization);
        Callback<PremiumProfile> getProfileCallback = new Callback<PremiumProfile>() {
            @Override
            public void onResponse(Call<PremiumProfile> call, Response<PremiumProfile> response) {
                PremiumProfile premiumProfile = response.body();
                // An error status brings no profile; it is told as a failed login.
                if (premiumProfile == null) {
                    // Routing a missing profile into onFailure reuses its dismissal and alert; the
                    // null throwable is never read there.
                    onFailure(call, null);
                    return;
                }

                //Save premium profile
                Account.getInstance().storePremiumProfile(LoginActivity.this, premiumProfile);

                hideProgress();

                Utilities.showAlert(LoginActivity.this, "Login Successful", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen closes only once the success alert is dismissed.
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Call<PremiumProfile> call, Throwable t) {
                hideProgress();
                Utilities.showAlert(LoginActivity.this, "Login Failed", "Please check your email and password and try again.");
            }
        };
        getProfileCall.enqueue(getProfileCallback);
    }

}
