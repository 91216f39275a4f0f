/*
 * A success flag, an API token string and an integer user id, held in public fields.
 */
package com.drarilio.blazeandroidlib.networking.premium;

public class PremiumSession {

    public boolean success;
    public String api_token;
    public int user_id;
}
