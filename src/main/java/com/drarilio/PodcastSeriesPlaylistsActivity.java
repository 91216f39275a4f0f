/*
 * Shows the tracks of one podcast special as playlist rows. After the base onCreate builds the
 * screen, the series is looked up by id among the cached specials for the link's user. Each of its
 * tracks is copied into a PodcastPlaylist so the shared adapter and click handling can be reused.
 * Rows are filled at once from the cache, with no network request.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastTrack;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastUser;

import java.util.ArrayList;
import java.util.List;

public class PodcastSeriesPlaylistsActivity extends PodcastPlaylistsBaseActivity {
    protected static final String EXTRA_PODCAST_SERIES_ID = "EXTRA_PODCAST_SERIES_ID";

    /**
     * The link, image and title go to the base onCreate, and the int id goes to this onCreate.
     */
    public static Intent newIntent(Context context, String soundcloudLink, String avatarUrl, String title, int podcastSeriesId) {
        Intent intent = new Intent(context, PodcastSeriesPlaylistsActivity.class);
        intent.putExtra(EXTRA_SOUNDCLOUD_LINK, soundcloudLink);
        intent.putExtra(EXTRA_AVATAR_URL, avatarUrl);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_PODCAST_SERIES_ID, podcastSeriesId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String soundcloudUserId = PodcastPlaylist.convertSoundcloudLinkToUserId(soundcloudLink);
        List<PodcastPlaylist> podcastSeries = APICachedData.getData().findPodcastSeries(soundcloudUserId);
        List<PodcastTrack> tracks = new ArrayList<PodcastTrack>();
        Intent intent = getIntent();
        // Defaults to 0 when the extra is missing. With no matching id the track list stays empty
        // and no rows are shown.
        int podcastSeriesId = intent.getIntExtra(EXTRA_PODCAST_SERIES_ID, 0);
        // The first series with a matching id wins.
        for (PodcastPlaylist series : podcastSeries) {
            if (podcastSeriesId == series.id) {
                tracks = series.tracks;
                break;
            }
        }
        List<PodcastPlaylist> tracksAsPlaylist = new ArrayList<PodcastPlaylist>();
        // Only the fields the row and the click handler read are copied. tracks stays unset, so
        // the row thumbnail comes from the avatar slot, which holds the track artwork.
        for (PodcastTrack track : tracks) {
            PodcastPlaylist playlist = new PodcastPlaylist();
            playlist.title = track.title;
            playlist.id = track.id;
            playlist.created_at = track.created_at;
            playlist.duration = track.duration;
            playlist.permalink_url = track.permalink_url;
            playlist.user = new PodcastUser();
            playlist.user.avatar_url = track.artwork_url;
            tracksAsPlaylist.add(playlist);
        }
        adapter.setPodcastPlaylistItems(tracksAsPlaylist);
        activity_podcast_playlists_detail.requestLayout();
    }
}
