/*
 * Shows a radio show's podcast playlists. After the base class builds the screen, onCreate starts
 * two asynchronous requests keyed by the user id taken from the stored link. The playlists reply
 * is cached and pushed into the inherited adapter. The specials reply is cached too, and when it
 * is non-empty it reveals the specials entry with a count badge. Tapping that entry opens the
 * series grid for the same link, and the grid reads those cached specials.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.RadioShowItem;
import com.drarilio.blazeandroidlib.networking.podcasts.APIFactoryPodcasts;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PodcastPlaylistsActivity extends PodcastPlaylistsBaseActivity {

    /**
     * Packs the same three extras that the base onCreate reads back.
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
        // super.onCreate must run first because it sets the content view, the adapter and
        // soundcloudLink, which both requests use.
        super.onCreate(savedInstanceState);

        startPodcastPlaylistRequest();
        startPodcastSeriesRequest();

        // The requests above are only enqueued. Retrofit delivers their callbacks later on the
        // main thread, so specials_view is assigned before the specials callback uses it.
        specials_view = (TextView)findViewById(R.id.specials_view);
        specials_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = PodcastSeriesActivity.newIntent(PodcastPlaylistsActivity.this, soundcloudLink);
                startActivity(intent);
            }
        });
    }

    private void startPodcastPlaylistRequest() {
        final String user_id = PodcastPlaylist.convertSoundcloudLinkToUserId(soundcloudLink);
        Call<List<PodcastPlaylist>> call = APIFactoryPodcasts.getAPI(this).getPlaylists(user_id, "YOUR_SOUNDCLOUD_CLIENT_ID");
        Callback<List<PodcastPlaylist>> callback = new Callback<List<PodcastPlaylist>>() {
            @Override
            public void onResponse(Call<List<PodcastPlaylist>> call, Response<List<PodcastPlaylist>> response) {
                // body() is null for an unsuccessful reply. That null is still handed to the
                // cache, while setPodcastPlaylistItems ignores it and keeps the existing rows.
                List<PodcastPlaylist> playlists = response.body();
                APICachedData.getData().receivedPodcasts(user_id, playlists);
                adapter.setPodcastPlaylistItems(playlists);
                // Asks the coordinator layout to remeasure now that the list content has changed.
                activity_podcast_playlists_detail.requestLayout();
            }

            @Override
            public void onFailure(Call<List<PodcastPlaylist>> call, Throwable t) {
            }
        };
        call.enqueue(callback);
    }

    private void startPodcastSeriesRequest() {
        final String user_id = PodcastPlaylist.convertSoundcloudLinkToUserId(soundcloudLink);
        Call<List<PodcastPlaylist>> call = APIFactoryPodcasts.getAPI(this).getSpecials(user_id, "YOUR_SOUNDCLOUD_CLIENT_ID");
        Callback<List<PodcastPlaylist>> callback = new Callback<List<PodcastPlaylist>>() {
            @Override
            public void onResponse(Call<List<PodcastPlaylist>> call, Response<List<PodcastPlaylist>> response) {
                List<PodcastPlaylist> playlists = response.body();
                APICachedData.getData().receivedPodcastSeries(user_id, playlists);

                // Only a non-empty reply touches the views. The padded count, for example "  3  "
                // for three specials, fills the badge.
                if (playlists != null && playlists.size() > 0) {
                    TextView specials_badge_count = (TextView) findViewById(R.id.specials_badge_count);
                    specials_view.setVisibility(View.VISIBLE);
                    specials_badge_count.setVisibility(View.VISIBLE);
                    specials_badge_count.setText("  " + String.valueOf(playlists.size()) + "  ");
                }
            }

            @Override
            public void onFailure(Call<List<PodcastPlaylist>> call, Throwable t) {
            }
        };
        call.enqueue(callback);
    }
}
