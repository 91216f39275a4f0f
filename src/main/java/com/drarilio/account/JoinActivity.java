/*
 * Registers a new account and then signs the user in with the same credentials, by chaining three
 * asynchronous requests: register, then login, then profile fetch. Each step starts the next one
 * only from its success branch, so the email and password travel from the form through
 * startJoinRequest into startLoginRequest. The shared progress_bar is shown when a request begins
 * and hidden on every failure path and on final success. The screen closes only after the user
 * dismisses the final success alert. Links to the terms and privacy pages open in a web view, and
 * the login button swaps this screen for the login screen.
 */
package com.drarilio.account;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.drarilio.BaseActivity;
import com.drarilio.R;
import com.drarilio.Utilities;
import com.drarilio.UtilitiesAnalytics;
import com.drarilio.WebViewActivity;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The join/register screen for Blaze Premium.
 */
public class JoinActivity extends BaseActivity {

    /**
     * The one spinner shared by all three request steps; it stays visible across the register,
     * login and profile chain and is hidden only where a step fails or the profile has been
     * stored.
     */
    private ProgressBar progress_bar;


    /**
     * Returns an intent for beginning this activity.
     *
     * @param context The activity's context.
     */
    public static Intent newIntent(Context context) {
        Intent intent = new Intent(context, JoinActivity.class);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "Join");

        setContentView(R.layout.activity_join);

        setupToolbar("Join");


        // Hidden until a join request starts.
        progress_bar = (ProgressBar) this.findViewById(R.id.progress_bar);
        progress_bar.setVisibility(View.INVISIBLE);


        Button terms_button = (Button) this.findViewById(R.id.terms_button);
        terms_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = WebViewActivity.newIntent(JoinActivity.this, "Terms", "http://news-site.example/terms");
                startActivity(intent);
            }
        });

        Button privacy_button = (Button) this.findViewById(R.id.privacy_button);
        privacy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = WebViewActivity.newIntent(JoinActivity.this, "Privacy Policy", "http://news-site.example/privacy");
                startActivity(intent);
            }
        });

        Button login_button = (Button) this.findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = LoginActivity.newIntent(JoinActivity.this);
                startActivity(intent);
                // Finishing here replaces this screen with the login screen rather than stacking
                // it, so pressing Back from login does not return to the join form.
                finish();
            }
        });

        Button join_button = (Button) this.findViewById(R.id.join_button);
        join_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                EditText email_edit_text = (EditText) JoinActivity.this.findViewById(R.id.email_edit_text);
                EditText password_edit_text = (EditText) JoinActivity.this.findViewById(R.id.password_edit_text);
                EditText display_name_edit_text = (EditText) JoinActivity.this.findViewById(R.id.display_name_edit_text);
                CheckBox terms_checkbox = (CheckBox) JoinActivity.this.findViewById(R.id.terms_check_box);

                // Only a true result from Account.validateFields sends the request; the three
                // strings are read after validation, and the email and password are kept for the
                // automatic login that follows a successful join.
                if (Account.validateFields(JoinActivity.this, email_edit_text, password_edit_text, display_name_edit_text, terms_checkbox)) {
                    startJoinRequest(email_edit_text.getText().toString(), password_edit_text.getText().toString(), display_name_edit_text.getText().toString());
                }

            }
        });

    }

    /**
     * Sends the registration request. Only email and password are final because the callbacks need
     * them for the follow-up login, while displayName is used only here; the fourth argument is
     * always true from this screen.
     */
    private void startJoinRequest(final String email, final String password, String displayName) {

        progress_bar.setVisibility(View.VISIBLE);

        Call<Map<String, Object>> registerCall = APIFactoryPremium.getAPI(JoinActivity.this).register(email, password, displayName, true);
        Callback<Map<String, Object>> registerCallback = new Callback<Map<String, Object>>() {
            @Override
            public void onResponse(Call<Map<String, Object>> call, Response<Map<String, Object>> response) {
                Map<String, Object> responseMap = response.body();
                // A response counts as success only when the body parsed, has a non-null "success"
                // entry and that entry unboxes to true; a body of {"success": false} or one
                // without the key falls to the error branch. On success the spinner stays visible,
                // because the login request continues the chain.
                if (responseMap != null && responseMap.get("success") != null && (boolean) responseMap.get("success")) {
                    UtilitiesAnalytics.logAnalytics(JoinActivity.this, "Join", "Success");
                    startLoginRequest(email, password);
                } else {
                    progress_bar.setVisibility(View.GONE);

                    UtilitiesAnalytics.logAnalytics(JoinActivity.this, "Join", "Failed");

                    //Show the first email or display name error from the server, if any
                    String msg = "Please check your email and password and try again.";
                    // Any exception in the error lookup leaves the default message in place, for
                    // example when there is no "errors" map (errors.get then throws on null), a
                    // list is empty or a value has another type. Email errors win over
                    // display-name errors: with {"email":["taken"],"display_name":["too long"]}
                    // the alert reads "Email: taken", and only the first entry of the chosen list
                    // is shown.
                    try {
                        if (responseMap != null) {
                            Map<String, Object> errors = (Map<String, Object>) responseMap.get("errors");
                            List<String> emailErrors = (List<String>) errors.get("email");
                            List<String> displayNameErrors = (List<String>) errors.get("display_name");
                            if (emailErrors != null) {
                                msg = "Email: " + emailErrors.get(0);
                            } else if (displayNameErrors != null) {
                                msg = "Display name: " + displayNameErrors.get(0);
                            }
                        }
                    } catch (Exception e) {}
                    Utilities.showAlert(JoinActivity.this, "Registration Failed", msg);

                }
            }

            @Override
            public void onFailure(Call<Map<String, Object>> call, Throwable t) {
                // Reached when no HTTP response arrives; unlike the error branch above, no
                // analytics event is logged here.
                progress_bar.setVisibility(View.GONE);

                Utilities.showAlert(JoinActivity.this, "Registration Failed", "Please check your email and password and try again.");
            }
        };
        registerCall.enqueue(registerCallback);
    }

    /**
     * Logs in with the credentials just registered. On success the session and password are stored
     * on the Account singleton before the profile request, which reads its token from there.
     */
    private void startLoginRequest(final String email, final String password) {

        progress_bar.setVisibility(View.VISIBLE);

        Call<PremiumSession> loginCall = APIFactoryPremium.getAPI(JoinActivity.this).login(email, password);
        Callback<PremiumSession> loginCallback = new Callback<PremiumSession>() {
            @Override
            public void onResponse(Call<PremiumSession> call, Response<PremiumSession> response) {

                PremiumSession premiumSession = response.body();

                // An empty body or a session whose success flag is false is handled the same as a
                // transport failure: the spinner is hidden and a generic alert is shown.
                if (premiumSession != null && premiumSession.success) {

                    //Save premium session and password
                    Account.getInstance().logInPremium(JoinActivity.this, premiumSession, password);
                    startProfileRequest();
                } else {
                    progress_bar.setVisibility(View.GONE);
                    Utilities.showAlert(JoinActivity.this, "Login Failed", "Please check your email and password and try again.");
                }
            }

            @Override
            public void onFailure(Call<PremiumSession> call, Throwable t) {
                progress_bar.setVisibility(View.GONE);
                Utilities.showAlert(JoinActivity.this, "Login Failed", "Please check your email and password and try again.");
            }
        };
        loginCall.enqueue(loginCallback);
    }

    /**
     * Final step: fetches the profile with the token held by Account and stores it. No analytics
     * event is logged for this step.
     */
    private void startProfileRequest() {

        String authorization = Account.getInstance().getPremiumApiToken(JoinActivity.this);

        //GET PROFILE
        Call<PremiumProfile> getProfileCall = APIFactoryPremium.getAPI(JoinActivity.this).getProfile(authorization);
        Callback<PremiumProfile> getProfileCallback = new Callback<PremiumProfile>() {
            @Override
            public void onResponse(Call<PremiumProfile> call, Response<PremiumProfile> response) {
                PremiumProfile premiumProfile = response.body();
                // An error status brings no profile; it is told as a failed login.
                if (premiumProfile == null) {
                    // Delegating to this callback's own onFailure reuses its cleanup and alert;
                    // passing null works because that method never reads the throwable.
                    onFailure(call, null);
                    return;
                }

                //Save premium profile
                Account.getInstance().storePremiumProfile(JoinActivity.this, premiumProfile);

                // The spinner is hidden only after the profile is stored, so on a successful join
                // it covers all three requests.
                progress_bar.setVisibility(View.GONE);

                Utilities.showAlert(JoinActivity.this, "Login Successful", "", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen closes only when the user dismisses the success alert, not
                        // when the profile arrives.
                        finish();
                    }
                });
            }

            @Override
            public void onFailure(Call<PremiumProfile> call, Throwable t) {
                progress_bar.setVisibility(View.GONE);
                Utilities.showAlert(JoinActivity.this, "Login Failed", "Please check your email and password and try again.");
            }
        };
        getProfileCall.enqueue(getProfileCallback);
    }

}
