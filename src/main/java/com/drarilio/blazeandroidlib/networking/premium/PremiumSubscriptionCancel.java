package com.drarilio.blazeandroidlib.networking.premium;

/**
 * ammount, spelt as the server sends it, is the refund when refund is set.
 */
public class PremiumSubscriptionCancel {

    public boolean refund;
    public String ammount;
    public int remaining_days;
}
