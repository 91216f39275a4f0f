/*
 * Carries the plan list through Parcels, each plan holding its code and its one-month and
 * twelve-month prices as text. The outer object writes the list as a typed list of Plan and
 * rebuilds it with Plan.CREATOR, so Plan must stay Parcelable, and its read order must match its
 * write order.
 */
package com.drarilio.blazeandroidlib.networking.premium;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable so that it can travel to SwitchToAnnualActivity as an extra.
 */
public class PremiumPlans implements Parcelable {

    public List<Plan> plans;

    /**
     * Each Plan is flattened on its own as an element of the outer typed list.
     */
    public static class Plan implements Parcelable {
        public String code;
        public String one_month_price;
        public String twelve_month_price;

        public Plan() {
        }

        protected Plan(Parcel in) {
            // Reads the code, then the one-month price, then the twelve-month price, the same
            // order writeToParcel uses.
            code = in.readString();
            one_month_price = in.readString();
            twelve_month_price = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeString(one_month_price);
            dest.writeString(twelve_month_price);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Plan> CREATOR = new Creator<Plan>() {
            @Override
            public Plan createFromParcel(Parcel in) {
                return new Plan(in);
            }

            @Override
            public Plan[] newArray(int size) {
                return new Plan[size];
            }
        };
    }

    public PremiumPlans() {
    }

    protected PremiumPlans(Parcel in) {
        // A list written as null comes back as null, because createTypedArrayList returns null for
        // it.
        plans = in.createTypedArrayList(Plan.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(plans);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PremiumPlans> CREATOR = new Creator<PremiumPlans>() {
        @Override
        public PremiumPlans createFromParcel(Parcel in) {
            return new PremiumPlans(in);
        }

        @Override
        public PremiumPlans[] newArray(int size) {
            return new PremiumPlans[size];
        }
    };
}
