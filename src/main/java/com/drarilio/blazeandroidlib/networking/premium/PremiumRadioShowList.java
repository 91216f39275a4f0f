/*
 * A success flag and the radio show items that come with it, held in public fields.
 */
package com.drarilio.blazeandroidlib.networking.premium;

import com.drarilio.blazeandroidlib.networking.RadioShowItem;

import java.util.List;

public class PremiumRadioShowList {

    public boolean success;
    public List<RadioShowItem> radio_shows;
}
