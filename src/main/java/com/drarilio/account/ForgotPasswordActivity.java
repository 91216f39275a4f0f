/*
 * Screen that asks the server to send a password reset email. The send button checks that the
 * email field is filled and passes Utilities.validateEmail, then calls startForgotRequest. That
 * method shows a progress dialog and enqueues the forgotPassword request. The callback hides the
 * dialog and shows either a success alert that closes the screen or a failure alert, and the login
 * button swaps this screen for LoginActivity.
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
import com.drarilio.blazeandroidlib.networking.APIFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordActivity extends BaseActivity {

    private ProgressDialog progressDialog;

    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, ForgotPasswordActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "ForgotPassword");

        setContentView(R.layout.activity_forgot_password);

        setupToolbar("Forgot Password");

        Button send_button = (Button)findViewById(R.id.send_button);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is looked up on every tap, so each attempt reads the current text.
                EditText email_edit_text = (EditText)findViewById(R.id.email_edit_text);
                // Empty and malformed addresses get separate alerts, and no request is made for
                // either.
                if (email_edit_text.getText() == null || email_edit_text.getText().toString().isEmpty()) {
                    Utilities.showAlert(ForgotPasswordActivity.this, "Error", "Please enter in your email.");
                } else {
                    String email = email_edit_text.getText().toString();
                    if (!Utilities.validateEmail(email)) {
                        Utilities.showAlert(ForgotPasswordActivity.this, "Error", "Please enter in a valid e-mail address.");
                    }
                    else {
                        startForgotRequest(email);
                    }
                }
            }
        });

        Button login_button = (Button)findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = LoginActivity.newIntent(ForgotPasswordActivity.this);
                ForgotPasswordActivity.this.startActivity(intent);
                // Finishing here removes this screen from the back stack, so Back from the login
                // screen does not return to it.
                ForgotPasswordActivity.this.finish();
            }
        });
    }

    private void showProgress() {
        // A new dialog is built only when none is showing, so a second tap while a request runs
        // does not stack dialogs.
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(ForgotPasswordActivity.this, null, null);
            progressDialog.setContentView(new ProgressBar(ForgotPasswordActivity.this));
            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    private void startForgotRequest(String email) {
        showProgress();
        // The request carries only the email; no authorization header is built here.
        Call<String> forgotPasswordCall = APIFactory.getAPI(ForgotPasswordActivity.this).forgotPassword(email);
        Callback<String> forgotPasswordCallback = new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // An error status, such as an unknown email, is told as a failed request.
                if (!response.isSuccessful()) {
                    // Passing a null Throwable is harmless because onFailure never reads it.
                    onFailure(call, null);
                    return;
                }
                hideProgress();

                UtilitiesAnalytics.logAnalytics(ForgotPasswordActivity.this, "ForgotPassword", "Success");
                Utilities.showAlert(ForgotPasswordActivity.this, "Email Sent", "Please check your email for instructions to complete the password reset process.",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen closes only when the alert's button is pressed, not
                                // when the alert first appears.
                                finish();
                            }
                        });
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Network errors and error statuses both land here: they hide the dialog and show
                // the same alert, with no detail from the server.
                hideProgress();

                UtilitiesAnalytics.logAnalytics(ForgotPasswordActivity.this, "ForgotPassword", "Failed");
                Utilities.showAlert(ForgotPasswordActivity.this, "Request Failed", "Please contact customer support.");
            }
        };
        forgotPasswordCall.enqueue(forgotPasswordCallback);
    }
}
