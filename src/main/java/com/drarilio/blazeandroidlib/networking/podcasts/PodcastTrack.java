package com.drarilio.blazeandroidlib.networking.podcasts;

/**
 * duration is in milliseconds; created_at is a date text such as "2018/01/05 14:00:00 +0000".
 */
public class PodcastTrack {

    public int id;
    public String title;
    public String created_at;
    public int duration;
    public String permalink_url;
    public String artwork_url;
}
