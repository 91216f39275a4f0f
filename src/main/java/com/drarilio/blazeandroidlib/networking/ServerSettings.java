package com.drarilio.blazeandroidlib.networking;

/**
 * The one setting that names the servers' address. Every client (APIFactory, APIFactoryPremium,
 * APIFactoryPodcasts and TvPlaylistFetcher) builds its base URL from it. It is read from the
 * system property "drarilio.server" and points at this machine by default.
 */
public class ServerSettings {

    public static String serverAddress = System.getProperty("drarilio.server", "http://127.0.0.1:8086/");

    /** Base URL of the content API (DrariLioAPI). */
    public static String contentUrl() {
        return serverAddress + "api/";
    }

    /** Base URL of the premium API. */
    public static String premiumUrl() {
        return serverAddress + "premium/";
    }

    /** Base URL of the podcasts API. */
    public static String podcastsUrl() {
        return serverAddress + "podcasts/";
    }

    /** Address of the JW playlists, to which a playlist id is appended. */
    public static String jwPlaylistsUrl() {
        return serverAddress + "jw/v2/playlists/";
    }
}
