/*
 * Base screen shared by the podcast playlists and series playlists screens. onCreate inflates the
 * layout, reads the link and title extras, sets up the toolbar, a vertical list backed by a
 * PodcastPlaylistItemAdapter, and the header image. Subclasses call super.onCreate first and then
 * fill the adapter. The activity is also the adapter's listener, so a tapped row becomes a stream
 * URL handed to the inherited audio controls fragment, which is then shown.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.RadioShowItem;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;

public class PodcastPlaylistsBaseActivity extends AudioControlsBaseActivity implements PodcastPlaylistItemAdapter.PodcastPlaylistItemListener {

    /**
     * These keys are shared with subclasses so that their newIntent methods and this onCreate
     * agree.
     */
    protected static final String EXTRA_SOUNDCLOUD_LINK = "EXTRA_SOUNDCLOUD_LINK";
    protected static final String EXTRA_AVATAR_URL = "EXTRA_AVATAR_URL";
    protected static final String EXTRA_TITLE = "EXTRA_TITLE";
    protected String soundcloudLink;

    protected CoordinatorLayout activity_podcast_playlists_detail;

    protected RecyclerView item_list;

    public PodcastPlaylistItemAdapter adapter;

    protected SimpleDraweeView image_view;
    protected TextView specials_view;

    /**
     * Builds an intent for PodcastPlaylistsActivity, not this class, carrying the three extras
     * onCreate reads.
     */
    public static Intent newIntent(Context context, RadioShowItem radioShowItem) {
        Intent intent = new Intent(context, PodcastPlaylistsActivity.class);
        intent.putExtra(EXTRA_SOUNDCLOUD_LINK, radioShowItem.soundcloud_link);
        intent.putExtra(EXTRA_AVATAR_URL, radioShowItem.imageURL());
        intent.putExtra(EXTRA_TITLE, radioShowItem.show_name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "Podcast Playlists");

        setContentView(R.layout.activity_podcast_playlists_detail);

        Intent intent = getIntent();
        soundcloudLink = intent.getStringExtra(EXTRA_SOUNDCLOUD_LINK);

        String title = intent.getStringExtra(EXTRA_TITLE);

        setupToolbar(title);

        activity_podcast_playlists_detail = (CoordinatorLayout)findViewById(R.id.activity_podcast_playlists_detail);

        item_list = (RecyclerView) findViewById(R.id.item_list);
        // With nested scrolling off, the list does not pass its scrolls to the coordinator layout.
        item_list.setNestedScrollingEnabled(false);

        item_list.setLayoutManager(new LinearLayoutManager(this));
        // The activity serves as both the context and the click listener.
        adapter = new PodcastPlaylistItemAdapter(this, this);
        item_list.setAdapter(adapter);

        image_view = (SimpleDraweeView) findViewById(R.id.image_view);

        // Image
        String imageURL = intent.getStringExtra(EXTRA_AVATAR_URL);
        image_view.setImageURI(imageURL);
    }


    @Override
    public void podcastPlaylistItemClicked(PodcastPlaylist playlistItem) {
        // Rows without a permalink are ignored. The stream URL itself is built from the id, which
        // is turned into a string by concatenation.
        if (playlistItem != null && playlistItem.permalink_url != null) {
            String dataSourceStream = PodcastPlaylist.podcastStreamUrl("" + playlistItem.id);
            audio_controls_fragment.setRadioScreen(false);
            audio_controls_fragment.setDataSourceStream(dataSourceStream, playlistItem.title);

            // Show the audio controls fragment
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            // The fragment is shown by a transaction that is committed immediately.
            transaction.show(audio_controls_fragment).commit();
        }
    }
}
