/*
 * Checks the networking layer's time, cache and URL rules with plain JUnit and no Android runtime.
 * Tests that change the default time zone or locale save them first and restore them in finally,
 * so later tests in the same JVM see the device settings again. It covers the schedule day, shows
 * that run until midnight, APICachedData's merging, lookup and clearing, signed video URLs, user
 * ids taken from podcast links, and UTC reading of server dates through APIFactory's Gson.
 */
package com.drarilio.blazeandroidlib.networking;

import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;

import org.junit.Test;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.ZoneId;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The networking rules the screens rest on: the schedule day, shows past midnight, the shared
 * cache, JW signing, SoundCloud user ids and the servers' date format.
 */
public class NetworkingRulesTest {

    @Test
    public void dayIsTodayInNewYorkWhateverTheDeviceZone() {
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            // 19 hours ahead of New York, so the device's own day differs most of the time
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            // The expected day comes from java.time in New York's zone, so getDayOfWeek must not
            // follow the default zone.
            assertEquals(ZonedDateTime.now(ZoneId.of("America/New_York")).getDayOfWeek().name(), APIFactory.getDayOfWeek().name());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
        for (APIFactory.ApiDayOfWeek day : APIFactory.ApiDayOfWeek.values()) {
            // Each constant's string value is its name in lower case, so MONDAY gives "monday";
            // Locale.US keeps the lower-casing free of the default locale.
            assertEquals(day.name().toLowerCase(Locale.US), day.getStringValue());
        }
    }

    @Test
    public void showEndingAtMidnightIsCurrentInAnyLanguage() {
        TimeZone deviceZone = TimeZone.getDefault();
        Locale deviceLocale = Locale.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // A Korean default locale names AM and PM differently from English, so the show items
            // must not read their times with the default locale.
            Locale.setDefault(Locale.KOREA);
            // each show starts this minute in New York and ends at midnight
            Date now = new Date();
            RadioShowItem radio = new RadioShowItem();
            // Radio times are 24-hour "HH:mm" plus " ET", and an end of "00:00 ET" must count as
            // the midnight after the start, not before it.
            radio.monday_start_time = radio.saturday_start_time = radio.sunday_start_time = new SimpleDateFormat("HH:mm", Locale.US).format(now) + " ET";
            radio.monday_end_time = radio.saturday_end_time = radio.sunday_end_time = "00:00 ET";
            assertTrue(radio.isNow());

            TvShowItem tv = new TvShowItem();
            tv.monday_start = tv.tuesday_start = tv.wednesday_start = tv.thursday_start = tv.friday_start = tv.saturday_start = tv.sunday_start =
                    new SimpleDateFormat("hh:mm a", Locale.US).format(now);
            tv.monday_end = tv.tuesday_end = tv.wednesday_end = tv.thursday_end = tv.friday_end = tv.saturday_end = tv.sunday_end = "12:00 AM";
            assertTrue(tv.isNow());
        } finally {
            TimeZone.setDefault(deviceZone);
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void cacheKeepsEachPostOnceAndFindsShowsAndSeries() {
        APICachedData cache = new APICachedData();
        cache.receivedNewsItems(Arrays.asList(post("1"), post("2")));
        cache.receivedNewsItems(null);
        // The null list is ignored and post "2" arrives twice but is kept once, leaving IDs 1, 2
        // and 3 in arrival order.
        cache.receivedNewsItems(Arrays.asList(post("2"), post("3")));
        assertEquals(3, cache.newsItemList.size());
        assertEquals("3", cache.newsItemList.get(2).ID);

        TvShowItem byId = show("AAA111", null, null);
        // A show is found by jw_playlist_id, or, when that is empty or null, by the last segment
        // of either feed URL, with or without a ".json" suffix.
        TvShowItem byFreeFeed = show("", "http://127.0.0.1:8086/jw/v2/playlists/BBB222.json", null);
        TvShowItem byPremiumFeed = show(null, null, "http://127.0.0.1:8086/jw/v2/playlists/CCC333");
        cache.receivedTvShowItems(Arrays.asList(byId, byFreeFeed, byPremiumFeed));
        cache.receivedTvShowPlaylist(null);
        // The null playlist is dropped while the empty one is kept, giving a size of one.
        cache.receivedTvShowPlaylist(new TvShowPlaylistItem());
        assertEquals(1, cache.tvShowPlayList.size());
        assertSame(byId, cache.findTvShowItem("AAA111"));
        assertSame(byFreeFeed, cache.findTvShowItem("BBB222"));
        assertSame(byPremiumFeed, cache.findTvShowItem("CCC333"));
        assertNull(cache.findTvShowItem("DDD444"));

        cache.receivedPodcastSeries("7", null);
        // A null series list stores nothing, so a known id answers like an unknown one: an empty
        // list, not null.
        assertTrue(cache.findPodcastSeries("7").isEmpty());
        assertTrue(cache.findPodcastSeries("8").isEmpty());
        PodcastPlaylist series = new PodcastPlaylist();
        cache.receivedPodcastSeries("7", Collections.singletonList(series));
        assertSame(series, cache.findPodcastSeries("7").get(0));

        // after a login the TV screens must fetch again
        cache.currentTvShow = new CurrentTvShowItem();
        cache.timeOfNetworkRequestTvShows = System.currentTimeMillis();
        cache.clear();
        // clear empties the show lists and series, drops currentTvShow and resets the request time
        // to 0.
        assertTrue(cache.tvShowList.isEmpty() && cache.tvShowPlayList.isEmpty() && cache.findPodcastSeries("7").isEmpty());
        assertNull(cache.currentTvShow);
        assertEquals(0, cache.timeOfNetworkRequestTvShows);
    }

    @Test
    public void jwUrlCarriesExpiryAndSignatureOfPath() throws Exception {
        String url = "http://127.0.0.1:8086/videos/abc123.mp4";
        String signed = APIFactory.signJwUrl(url);
        // The signed URL is the original plus "?exp=<seconds>&sig=<hex>", with exp first.
        assertTrue(signed, signed.startsWith(url + "?exp="));
        String[] query = signed.substring(url.length() + 1).split("&");
        long exp = Long.parseLong(query[0].substring("exp=".length()));
        assertTrue(exp > System.currentTimeMillis() / 1000);
        // The signature is MD5 over the path without host or leading slash, then ":", the expiry,
        // ":" and the secret, in UTF-8.
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("videos/abc123.mp4:" + exp + ":" + APIFactory.JW_SIGNING_SECRET).getBytes("UTF-8"));
        // "%032x" pads the positive BigInteger to 32 lowercase hex digits, so a digest starting
        // with zero bytes still matches.
        assertEquals("sig=" + String.format("%032x", new BigInteger(1, md5)), query[1]);
    }

    @Test
    public void soundcloudLinkGivesUserId() {
        // Both the feed form "soundcloud:users:<id>" and the API form "/users/<id>" give the
        // digits; null gives null.
        assertEquals("123456", PodcastPlaylist.convertSoundcloudLinkToUserId("http://feeds.soundcloud.com/users/soundcloud:users:123456/sounds.rss"));
        assertEquals("987", PodcastPlaylist.convertSoundcloudLinkToUserId("https://api.soundcloud.com/users/987"));
        assertNull(PodcastPlaylist.convertSoundcloudLinkToUserId(null));
    }

    @Test
    public void serverDatesAreReadAsUtc() {
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
            NewsItem newsItem = APIFactory.gson().fromJson("{\"ID\":\"1\",\"post_date_gmt\":\"2017-10-05 12:00:00\"}", NewsItem.class);
            // The server's timestamp must be read as UTC; read in the Chicago default zone it
            // would be off by that zone's offset.
            assertEquals(ZonedDateTime.of(2017, 10, 5, 12, 0, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli(), newsItem.post_date_gmt.getTime());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    private static NewsItem post(String id) {
        NewsItem newsItem = new NewsItem();
        newsItem.ID = id;
        return newsItem;
    }

    /**
     * Only the three fields that findTvShowItem matches on are set.
     */
    private static TvShowItem show(String playlistId, String freeFeed, String premiumFeed) {
        TvShowItem item = new TvShowItem();
        item.jw_playlist_id = playlistId;
        item.jw_free_feed_url = freeFeed;
        item.jw_premium_feed_url = premiumFeed;
        return item;
    }
}
