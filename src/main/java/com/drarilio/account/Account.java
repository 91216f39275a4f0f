/*
 * Keeps the signed-in premium account in the app's default SharedPreferences and offers form
 * checks for the account screens. The session and profile are stored as Gson JSON under
 * "PremiumSession" and "PremiumProfile", the in-memory user under "User", and the password as a
 * string under "PremiumPassword". One lazily created instance holds a few in-memory flags and the
 * user object. Every other value is read back from preferences on each call rather than cached.
 * logInPremium must run first for getPremiumApiToken and isLoggedIn to see a session; upgrade,
 * downgrade and changeEmail rewrite the stored profile, and logOut deletes every key in one
 * commit.
 */
package com.drarilio.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.gson.Gson;
import com.drarilio.Utilities;
import com.drarilio.blazeandroidlib.networking.User;
import com.drarilio.blazeandroidlib.networking.premium.PremiumProfile;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;

public class Account {

    // Singleton
    private static Account account;
    /**
     * Creates the instance on the first call; the private constructor makes this the only way to
     * get one.
     */
    public static Account getInstance() {
        if (account == null) {
            account = new Account();
        }

        return account;
    }
    private Account() {
    }

    /**
     * In-memory user record; upgrade saves it under "User" only when it is non-null, and logOut
     * sets it back to null.
     */
    private User user;

    /**
     * These flags live only on the single instance and Account itself never reads them. Their
     * values last as long as the process and reset on restart, unlike the preference-backed state.
     */
    public boolean videoFullScreen = false;

    public boolean previouslyLoggedIn = false;
    public boolean previouslyFreeSubscriber = false;

    /**
     * True exactly when a stored session has a non-null api_token; the stored profile and password
     * play no part.
     */
    public boolean isLoggedIn(Activity activity) {
        String authorization = getPremiumApiToken(activity);
        return (authorization != null);
    }

    /**
     * A missing profile counts as not premium, so this is false before any profile is stored and
     * after logOut.
     */
    public boolean isPremium(Context context) {
        PremiumProfile profile = getPremiumProfile(context);
        if (profile != null) {
            return profile.subscribed;
        }
        return false;
    }

    /**
     * Does nothing when no profile is stored; otherwise only the subscribed flag changes and the
     * rest of the profile is written back as read.
     */
    public void downgrade(Activity activity) {
        PremiumProfile profile = getPremiumProfile(activity);
        if (profile != null) {
            profile.subscribed = false;
            storePremiumProfile(activity, profile);
        }
    }

    public String getPassword(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Null when nothing has been stored under "PremiumPassword".
        String password = prefs.getString("PremiumPassword", null);
        return password;
    }

    public void changePassword(Activity activity, String password) {
        // Store in premium session
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("PremiumPassword", password);
        // commit writes synchronously before returning, so a read right after this sees the new
        // value.
        prefsEditor.commit();
    }

    public void storePremiumProfile(Activity activity, PremiumProfile profile) {
        // Store in shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        // The whole stored profile is replaced, so callers read, change and pass back the full
        // object, as downgrade, upgrade and changeEmail do.
        String json = gson.toJson(profile);
        prefsEditor.putString("PremiumProfile", json);
        prefsEditor.commit();
    }

    public void logInPremium(Activity activity, PremiumSession session, String password) {
        // Store premium session
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(session);
        prefsEditor.putString("PremiumSession", json);
        prefsEditor.putString("PremiumPassword", password);
        // Session and password are written in the same commit, so a later read finds both keys
        // together.
        prefsEditor.commit();
    }

    public String getPremiumApiToken(Activity activity) {
        PremiumSession session = getPremiumSession(activity);
        if (session != null) {
            if (session.api_token != null) {
                try {
                    // The token becomes the user name of an HTTP Basic credential with an empty
                    // password. For token "abc", the string "abc:" encodes to "YWJjOg==" and the
                    // result is "Basic YWJjOg==". NO_WRAP keeps line breaks out of the header
                    // value.
                    String auth_string = session.api_token + ":";
                    String basic = Base64.encodeToString(auth_string.getBytes("UTF-8"), Base64.NO_WRAP);
                    auth_string = "Basic " + basic;
                    return auth_string;
                } catch (Exception ex) {
                    // Do nothing
                }
            }
        }
        // Null covers three cases: no stored session, no token in it, or an encoding failure.
        // isLoggedIn treats all three as logged out.
        return null;
    }

    public PremiumSession getPremiumSession(Context activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Gson gson = new Gson();
        String json = prefs.getString("PremiumSession", null);
        if (json != null) {
            // Each call parses the stored JSON anew into a new object, so changing the returned
            // session does not change what is stored.
            PremiumSession session = gson.fromJson(json, PremiumSession.class);
            return session;
        }
        return null;
    }

    public PremiumProfile getPremiumProfile(Context context) {
        // A null context yields null, the same answer as having no stored profile.
        if (context != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            Gson gson = new Gson();
            String json = prefs.getString("PremiumProfile", null);
            if (json != null) {
                PremiumProfile premium = gson.fromJson(json, PremiumProfile.class);
                return premium;
            }
        }
        return null;
    }

    public void logOut(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // Removes the "User" and "password" keys as well as the three premium keys, all in one
        // commit, and only then drops the in-memory user.
        prefsEditor.remove("User");
        prefsEditor.remove("password");

        prefsEditor.remove("PremiumSession");
        prefsEditor.remove("PremiumPassword");
        prefsEditor.remove("PremiumProfile");
        prefsEditor.commit();

        user = null;
    }

    public void changeEmail(Activity activity, String email) {
        // Reads, changes and rewrites the stored profile, so a profile must already be stored
        // before this is called.
        PremiumProfile profile = getPremiumProfile(activity);
        profile.email = email;
        storePremiumProfile(activity, profile);
    }

    /**
     * Marks both records premium. The in-memory user is saved under "User" only if present, while
     * a missing profile is created empty, so isPremium returns true afterwards.
     */
    public void upgrade(Activity activity) {
        if (user != null) {
            user.subscriber_status = "premium";

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            Gson gson = new Gson();
            String json = gson.toJson(user);
            prefsEditor.putString("User", json);
            prefsEditor.commit();
        }

        PremiumProfile profile = getPremiumProfile(activity);
        if (profile == null) {
            profile = new PremiumProfile();
        }
        profile.subscribed = true;
        storePremiumProfile(activity, profile);
    }

    /**
     * Stops at the first failed check with one alert and false: empty text is caught before the
     * format check that Utilities.validateEmail decides.
     */
    public static boolean validateEmailField(Activity activity, EditText email_edit_text) {
        if (email_edit_text.getText() == null || email_edit_text.getText().toString().isEmpty()) {
            Utilities.showAlert(activity, "Error", "Please enter in your e-mail address.");
            return false;
        } else {
            String email = email_edit_text.getText().toString();
            if (!Utilities.validateEmail(email)) {
                Utilities.showAlert(activity, "Error", "Please enter in a valid e-mail address.");
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in order (email, password, display name, terms box) and stop at the first
     * failure. The user therefore sees one alert per attempt, naming only the earliest problem.
     */
    public static boolean validateFields(Activity activity, EditText email_edit_text, EditText password_edit_text, EditText display_name_edit_text, CheckBox terms_checkbox) {
        if (!validateEmailField(activity, email_edit_text)) {
            return false;
        }

        if (password_edit_text.getText() == null || password_edit_text.getText().toString().isEmpty()) {
            Utilities.showAlert(activity, "Error", "Please enter in your password.");
            return false;
        } else {
            String password = password_edit_text.getText().toString();
            if (!Utilities.validatePassword(password)) {
                Utilities.showAlert(activity, "Error", "Please enter in a valid password. Passwords must be at least 6 characters long and contain both letters and numbers.");
                return false;
            }
        }

        if (display_name_edit_text.getText() == null || display_name_edit_text.getText().toString().isEmpty()) {
            Utilities.showAlert(activity, "Error", "Please enter in your display name.");
            return false;
        } else {
            String display_name = display_name_edit_text.getText().toString();
            if (!Utilities.validateDisplayName(display_name)) {
                Utilities.showAlert(activity, "Error", "Please enter in a valid display name.  Display names must be at least 3 characters long.");
                return false;
            }
        }

        if (!terms_checkbox.isChecked()) {
            Utilities.showAlert(activity, "Error", "You must agree to the Terms of Use and Privacy Policy.");
            return false;
        }

        return true;
    }
}
