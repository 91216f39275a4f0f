/*
 * Holds a user account record as public fields and reads a saved one back from the default shared
 * preferences, where it is stored as JSON under the key "User". isPremium reads subscriber_status,
 * and checkError reads the error field. checkError turns two known error codes into sentences and
 * passes any other error text through unchanged.
 */
package com.drarilio.blazeandroidlib.networking;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.Date;

public class User {

    public String ID;
    public String user_email;
    public String user_nicename;
    public String user_login;
    public String subscriber_status;
    public String display_name;

    public String user_activation_key;
    public Date user_registered;
    public String user_url;
    public String nickname;
    public String first_name;
    public String last_name;
    public String city;
    public String state;
    public String zip;
    public String api_token;
    public String error;

    public boolean isPremium() {
        // Exact, case-sensitive match; a null status is not premium.
        return "premium".equals(subscriber_status);
    }

    public String checkError() {
        String errorText;
        if ("email exists".equals(error))               {errorText = "Email exists.";}
        else if ("display_name exists".equals(error))   {errorText = "Display name exists.";}
        else if (error != null)                         {errorText = error;}
        else                                            {errorText = null;}
        // A null result means no error was reported.
        return errorText;
    }

    public static User getStoredUser(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Gson gson = new Gson();

        User storedUser = null;
        // Without a saved entry the method returns null rather than an empty User.
        String json = prefs.getString("User", null);
        if (json != null) {
            storedUser = gson.fromJson(json, User.class);
        }
        return storedUser;
    }
}
