package com.drarilio.blazeandroidlib.networking;

/**
 * The show on air now. air_at is its start, "yyyy-MM-dd HH:mm:ss UTC".
 */
public class CurrentTvShowItem {

    public boolean success;
    public TvShowItem tv_show;
    public String master_series;
    public String air_at;
}
