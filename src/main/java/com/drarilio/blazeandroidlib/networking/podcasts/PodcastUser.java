/*
 * A SoundCloud user as a playlist carries it: just the avatar URL.
 */
package com.drarilio.blazeandroidlib.networking.podcasts;

public class PodcastUser {

    public String avatar_url;
}
