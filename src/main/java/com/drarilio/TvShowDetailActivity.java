/*
 * Lists the episodes of one show with endless scrolling. newIntent chooses which feed to load,
 * onCreate sets up the list and requests the first page, the scroll listener asks for the next
 * page as the user nears the end, and callback appends each page on the UI thread. The fetching
 * and noMoreItems flags, together with offset, keep at most one request in flight and stop
 * requests once a short page arrives.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.drarilio.account.Account;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.TvShowItem;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;

public class TvShowDetailActivity extends BaseActivity implements TvPlaylistFetcher.Callback {

    private static final String EXTRA_SHOW_NAME = "EXTRA_SHOW_NAME";
    private static final String EXTRA_PLAYLIST_ID = "EXTRA_PLAYLIST_ID";

    private TvShowDetailAdapter tvShowDetailAdapter;
    private RecyclerView item_list;
    private boolean fetching = false;
    private boolean noMoreItems = false;
    /**
     * Grows by the page size after each successful page, so requests use offsets 1, 11, 21 and so
     * on.
     */
    private int offset = 1;

    /**
     * The default is jw_playlist_id. A non-empty free feed URL replaces it, and for premium
     * accounts a non-empty premium feed URL replaces that in signed form. TvPlaylistFetcher later
     * reduces the chosen string to its last path segment without extension.
     */
    public static Intent newIntent(Context context, TvShowItem tvShowItem) {
        Intent tvShowDetailIntent = new Intent(context, TvShowDetailActivity.class);
        tvShowDetailIntent.putExtra(EXTRA_SHOW_NAME, tvShowItem.show_name);
        String playlist = tvShowItem.jw_playlist_id;
        if (tvShowItem.jw_free_feed_url != null && !"".equals(tvShowItem.jw_free_feed_url) ) {
            playlist = tvShowItem.jw_free_feed_url;
        }
        if (Account.getInstance().isPremium(context) ) {
            if (tvShowItem.jw_premium_feed_url != null && !"".equals(tvShowItem.jw_premium_feed_url) ) {
                playlist = APIFactory.signJwUrl(tvShowItem.jw_premium_feed_url);
            }
        }
        tvShowDetailIntent.putExtra(EXTRA_PLAYLIST_ID, playlist);
        return tvShowDetailIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilitiesAnalytics.logAnalyticsScreen(this, "TvShowDetail");
        setContentView(R.layout.activity_tv_show_detail);
        String showName = getIntent().getStringExtra(EXTRA_SHOW_NAME);

        setupToolbar(showName);
        UtilitiesAnalytics.logAnalytics(this, "TvShowSelected", showName);

        item_list = (RecyclerView) findViewById(R.id.item_list);
        tvShowDetailAdapter = new TvShowDetailAdapter(this, listener);
        item_list.setAdapter(tvShowDetailAdapter);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        item_list.setLayoutManager(linearLayoutManager);
        item_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                scrolledTo(lastVisibleItem);
            }
        });

        fetch();
    }

    private void scrolledTo(int row) {
        // Loads more once the last visible row is among the final four; with 10 items loaded, rows
        // 6 to 9 qualify.
        if (!fetching && !noMoreItems && row > tvShowDetailAdapter.getItemCount() - 5) {
            fetch();
        }
    }

    private void fetch() {
        // Set before starting so scroll events during the request do not start a second one.
        fetching = true;
        // The playlist is read from the intent each time, so every page comes from the same feed.
        String playlistId = getIntent().getStringExtra(EXTRA_PLAYLIST_ID);
        final TvPlaylistFetcher fetcher = new TvPlaylistFetcher(playlistId, offset, this);
        fetcher.execute();
    }

    private final TvShowDetailAdapter.PlaylistItemListener listener = new TvShowDetailAdapter.PlaylistItemListener() {
        @Override
        public void playlistItemClicked(TvShowPlaylistItem.Playlist playlistItem) {
            Intent intent = VideoPlayerActivity.newIntent(TvShowDetailActivity.this, playlistItem, "");
            startActivity(intent);
        }
    };

    @Override
    public void callback(@Nullable final TvShowPlaylistItem tvShowPlaylist) {
        // The fetcher calls back on its background thread, so the adapter and flags are touched
        // only after posting to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (tvShowDetailAdapter != null && tvShowPlaylist != null) {
                    tvShowDetailAdapter.addPlaylistItems(tvShowPlaylist.playlist);
                    offset += TvPlaylistFetcher.ITEMS_PER_PAGE;
                    // Any page whose size differs from 10 ends paging. A null result leaves offset
                    // and noMoreItems unchanged, so a later scroll retries the same page.
                    if (tvShowPlaylist.playlist.size() != TvPlaylistFetcher.ITEMS_PER_PAGE) {
                        noMoreItems= true;
                    }
                }
                // Cleared on success and on failure alike, otherwise no further page could be
                // requested.
                fetching = false;
            }
        });
    }
}
