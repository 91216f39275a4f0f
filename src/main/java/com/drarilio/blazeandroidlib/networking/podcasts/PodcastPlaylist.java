package com.drarilio.blazeandroidlib.networking.podcasts;

import com.drarilio.blazeandroidlib.networking.ServerSettings;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A playlist (or a series of specials) of a SoundCloud user, with its tracks. duration is in
 * milliseconds.
 */
public class PodcastPlaylist {

    public int id;
    public String title;
    public String created_at;
    public int duration;
    public String permalink_url;
    public PodcastUser user;
    public List<PodcastTrack> tracks;

    /**
     * The audio stream of a track, on the podcasts server.
     */
    public static String podcastStreamUrl(String trackId) {
        return ServerSettings.podcastsUrl() + "tracks/" + trackId + "/stream?client_id=YOUR_SOUNDCLOUD_CLIENT_ID";
    }

    /**
     * The user id a SoundCloud link names: the digits after the last "users/" or "users:", so
     * "http://feeds.soundcloud.com/users/soundcloud:users:123/sounds.rss" and
     * "https://api.soundcloud.com/users/123" both give "123". Null when the link names none.
     */
    public static String convertSoundcloudLinkToUserId(String link) {
        String userId = null;
        if (link != null) {
            Matcher matcher = Pattern.compile("users[:/](\\d+)").matcher(link);
            while (matcher.find()) {
                userId = matcher.group(1);
            }
        }
        return userId;
    }
}
