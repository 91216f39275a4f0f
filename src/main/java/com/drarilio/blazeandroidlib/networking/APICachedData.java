package com.drarilio.blazeandroidlib.networking;

import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data the screens share, kept for the life of the process.
 */
public class APICachedData {

    private static APICachedData data;

    public static APICachedData getData() {
        if (data == null) {
            data = new APICachedData();
        }
        return data;
    }

    /**
     * The news pages received so far, in order, each post once.
     */
    public ArrayList<NewsItem> newsItemList = new ArrayList<>();

    public List<TvShowItem> tvShowList = new ArrayList<>();

    /**
     * Filled from TvPlaylistFetcher callbacks, which run on a background thread while the screens
     * read the list, hence the copy-on-write list.
     */
    public List<TvShowPlaylistItem> tvShowPlayList = new CopyOnWriteArrayList<>();

    public CurrentTvShowItem currentTvShow;

    /**
     * When the TV show list was last requested, in milliseconds; 0 before the first request.
     */
    public long timeOfNetworkRequestTvShows;

    public RadioShowSchedule radioShowSchedule = new RadioShowSchedule();

    /**
     * Playlists and series by SoundCloud user id. A null list received is kept as null.
     */
    private Map<String, List<PodcastPlaylist>> podcasts = new HashMap<>();
    private Map<String, List<PodcastPlaylist>> podcastSeries = new HashMap<>();

    /**
     * Appends the posts not cached yet, matched by ID. A null list is ignored.
     */
    public void receivedNewsItems(List<NewsItem> newsItems) {
        if (newsItems != null) {
            for (NewsItem newsItem : newsItems) {
                Utilities.addIfUnique(newsItem, newsItemList);
            }
        }
    }

    public void receivedTvShowItems(List<TvShowItem> tvShowItems) {
        if (tvShowItems != null) {
            tvShowList.addAll(tvShowItems);
        }
    }

    /**
     * A null playlist, as TvPlaylistFetcher reports a failed fetch, is ignored.
     */
    public void receivedTvShowPlaylist(TvShowPlaylistItem tvShowPlaylist) {
        if (tvShowPlaylist != null) {
            tvShowPlayList.add(tvShowPlaylist);
        }
    }

    /**
     * The show whose jw_playlist_id, free feed or premium feed names the JW playlist feedid, or
     * null.
     */
    public TvShowItem findTvShowItem(String feedid) {
        if (feedid != null) {
            for (TvShowItem item : tvShowList) {
                if (feedid.equals(playlistId(item.jw_playlist_id)) || feedid.equals(playlistId(item.jw_free_feed_url))
                        || feedid.equals(playlistId(item.jw_premium_feed_url))) {
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * The playlist id an address names, read as TvPlaylistFetcher reads it: the last path segment
     * up to its first dot (or query). "http://host/feeds/abc.json" and "abc" both give "abc".
     */
    private static String playlistId(String address) {
        if (address == null) {
            return null;
        }
        return address.substring(address.lastIndexOf('/') + 1).split("[.?]")[0];
    }

    public void receivedPodcasts(String userId, List<PodcastPlaylist> playlists) {
        podcasts.put(userId, playlists);
    }

    public void receivedPodcastSeries(String userId, List<PodcastPlaylist> playlists) {
        podcastSeries.put(userId, playlists);
    }

    /**
     * Never null: an empty list when nothing was received for the user.
     */
    public List<PodcastPlaylist> findPodcastSeries(String userId) {
        List<PodcastPlaylist> series = podcastSeries.get(userId);
        return series != null ? series : new ArrayList<PodcastPlaylist>();
    }

    /**
     * Drops the TV data, the current show and the podcasts, so that the next TV screen fetches
     * again, with the feeds of the new account. The news and the radio schedule do not depend on
     * the account and stay: their screens are not rebuilt after a login.
     */
    public void clear() {
        tvShowList.clear();
        tvShowPlayList.clear();
        currentTvShow = null;
        timeOfNetworkRequestTvShows = 0;
        podcasts.clear();
        podcastSeries.clear();
    }
}
