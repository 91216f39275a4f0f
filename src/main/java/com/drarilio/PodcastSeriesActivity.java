/*
 * Shows the cached podcast specials for one user as a grid. onCreate reads the link extra and
 * hands it to PodcastSeriesGridAdapter, which loads the list from the cache when it is
 * constructed. The grid uses two columns in portrait and four otherwise.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.drarilio.helper.GridSpacingItemDecoration;

public class PodcastSeriesActivity extends BaseActivity {
    /**
     * Uses the same key string as the playlists screens' link extra.
     */
    private static final String EXTRA_SOUNDCLOUD_LINK = "EXTRA_SOUNDCLOUD_LINK";

    private RecyclerView recyclerView;
    private PodcastSeriesGridAdapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public static Intent newIntent(Context context, String soundcloudLink) {
        Intent intent = new Intent(context, PodcastSeriesActivity.class);
        intent.putExtra(EXTRA_SOUNDCLOUD_LINK, soundcloudLink);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "Podcast Series");

        setContentView(R.layout.activity_podcast_series);

        setupToolbar("Podcast Series");

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);

        // Setup the Adapter:
        Intent intent = getIntent();
        // This is the link originally stored by PodcastPlaylistsActivity. The adapter derives the
        // user id from it.
        String soundcloudLink = intent.getStringExtra(EXTRA_SOUNDCLOUD_LINK);
        adapter = new PodcastSeriesGridAdapter(this, soundcloudLink);

        // Setup the Layout Manager:
        layoutManager = new GridLayoutManager(this, getNumberOfColumns());
        recyclerView.setLayoutManager(layoutManager);

        // Padding and Animation:
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, Utilities.dpToPx(this, 3), false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        recyclerView.setAdapter(adapter);
    }

    private static final int NUMBER_OF_COLUMNS_PORTRAIT = 2;
    private static final int NUMBER_OF_COLUMNS_LANDSCAPE = 4;

    /**
     * The column count is chosen once, when onCreate builds the layout manager: 2 in portrait and
     * 4 in any other orientation.
     */
    private int getNumberOfColumns() {
        return Utilities.isOrientationPortrait(this) ? NUMBER_OF_COLUMNS_PORTRAIT : NUMBER_OF_COLUMNS_LANDSCAPE;
    }
}
