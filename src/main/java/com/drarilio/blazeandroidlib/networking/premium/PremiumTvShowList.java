/*
 * A success flag and the TV show items that come with it, held in public fields.
 */
package com.drarilio.blazeandroidlib.networking.premium;

import com.drarilio.blazeandroidlib.networking.TvShowItem;

import java.util.List;

public class PremiumTvShowList {

    public boolean success;
    public List<TvShowItem> tv_shows;
}
