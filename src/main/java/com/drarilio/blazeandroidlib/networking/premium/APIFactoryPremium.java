/*
 * Creates the PremiumAPI client on ServerSettings' premium base URL through APIFactory.retrofit,
 * and holds the Stripe publishable key used for card payments.
 */
package com.drarilio.blazeandroidlib.networking.premium;

import android.content.Context;

import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.ServerSettings;

public class APIFactoryPremium {

    /**
     * Stripe publishable key.
     */
    public static final String STRIPE = "YOUR_STRIPE_PUBLISHABLE_KEY";

    /**
     * Each call builds a new Retrofit instance and client.
     */
    public static PremiumAPI getAPI(Context context) {
        return APIFactory.retrofit(ServerSettings.premiumUrl()).create(PremiumAPI.class);
    }
}
