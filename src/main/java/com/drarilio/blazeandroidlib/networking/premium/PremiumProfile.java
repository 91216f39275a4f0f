package com.drarilio.blazeandroidlib.networking.premium;

/**
 * Stored as JSON by Account, so the field names are also the stored keys.
 */
public class PremiumProfile {

    public boolean subscribed;
    public String email;
    public String first_name;
    public String last_name;
    public String city;
    public String state;
    public String zip;

    public boolean isPremium() {
        return subscribed;
    }
}
