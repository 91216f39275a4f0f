/*
 * Loads countries and their states from the countries.json asset into a static cache on first use
 * and answers lookups from it. getCountries returns the names sorted alphabetically, with United
 * States and then Canada moved to the top, and getStates returns the states listed for one country
 * name.
 */
package com.drarilio.account;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drarilio.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Countries {

    public static class ConvertedData {
        public List<ConvertedCountry> countries;
    }

    public static class ConvertedCountry {
        public String name;
        public List<String> states;
    }

    /**
     * Shared by both lookups: it stays null until the first one calls readCountries, after which
     * the asset is not read again.
     */
    public static ConvertedData convertedData = null;

    public static void readCountries(Context context) {
        Gson gson = new GsonBuilder().create();
        String data = Utilities.readAssetsFile(context, "countries.json");
        convertedData = gson.fromJson(data, ConvertedData.class);
    }

    public static List<String> getCountries(Context context) {
        if (convertedData == null) {
            readCountries(context);
        }

        ArrayList<String> countries = new ArrayList<>();
        for (ConvertedCountry cc: convertedData.countries) {
            countries.add(cc.name);
        }
        // Sorting runs before the two names are pulled out. Adding Canada at index 0 and then
        // United States at index 0 turns [Albania, Canada, United States] into [United States,
        // Canada, Albania]. Both names are added even when the asset lacks them.
        Collections.sort(countries);
        countries.remove("United States");
        countries.remove("Canada");

        countries.add(0, "Canada");
        countries.add(0, "United States");

        return countries;
    }

    public static List<String> getStates(Context context, String country) {
        if (convertedData == null) {
            readCountries(context);
        }

        ArrayList<String> states = new ArrayList<>();
        for (ConvertedCountry cc: convertedData.countries) {
            // The match is exact and case-sensitive, so an unknown country gives an empty list.
            // Entries sharing one name have their states joined in order.
            if (cc.name.equals(country)) {
                for (String s: cc.states) {
                    states.add(s);
                }
            }
        }

        return states;
    }
}
