/*
 * Carries the card on file between screens by writing each field to a Parcel and reading them
 * back. The Parcel constructor must read in exactly the order writeToParcel writes: success,
 * message, id, brand, last4, exp_month, exp_year. Adding a field means adding it at the same place
 * in both.
 */
package com.drarilio.blazeandroidlib.networking.premium;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The card on file. Parcelable so that it can travel to SwitchToAnnualActivity as an extra.
 */
public class PremiumPaymentMethod implements Parcelable {

    public boolean success;
    public String message;
    public int id;
    public String brand;
    public String last4;
    public int exp_month;
    public int exp_year;

    public PremiumPaymentMethod() {
    }

    protected PremiumPaymentMethod(Parcel in) {
        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        success = in.readByte() != 0;
        message = in.readString();
        id = in.readInt();
        brand = in.readString();
        last4 = in.readString();
        exp_month = in.readInt();
        exp_year = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (success ? 1 : 0));
        dest.writeString(message);
        dest.writeInt(id);
        dest.writeString(brand);
        dest.writeString(last4);
        dest.writeInt(exp_month);
        dest.writeInt(exp_year);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android finds this static CREATOR by name when it rebuilds the object, for example from an
     * Intent extra.
     */
    public static final Creator<PremiumPaymentMethod> CREATOR = new Creator<PremiumPaymentMethod>() {
        @Override
        public PremiumPaymentMethod createFromParcel(Parcel in) {
            return new PremiumPaymentMethod(in);
        }

        @Override
        public PremiumPaymentMethod[] newArray(int size) {
            return new PremiumPaymentMethod[size];
        }
    };
}
