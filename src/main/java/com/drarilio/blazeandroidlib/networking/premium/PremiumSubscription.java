package com.drarilio.blazeandroidlib.networking.premium;

import java.util.Date;

/**
 * upgrade reports its outcome in subscribed, switchToAnnual in success; message says why it
 * failed.
 */
public class PremiumSubscription {

    public boolean success;
    public boolean subscribed;
    public boolean cancelled;
    public String message;
    public int frequency_in_months;
    public Date next_payment_due;
    public Date refund_deadline;
    public String price;
    public int remaining_days;
}
