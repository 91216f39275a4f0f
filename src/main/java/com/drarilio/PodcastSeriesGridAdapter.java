/*
 * Grid adapter for podcast specials. The constructor derives the user id from the link and takes
 * the series list from the shared cache once. Each card shows the title, a padded track count and
 * a thumbnail chosen by getThumbnailUrl. Tapping a card opens PodcastSeriesPlaylistsActivity with
 * that series' id, title, image and the original link. onBindViewHolder also measures each card
 * and keeps the tallest height in rowHeight.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastTrack;

import java.util.List;

public class PodcastSeriesGridAdapter extends RecyclerView.Adapter<PodcastSeriesGridAdapter.MyViewHolder> {

    /**
     * Filled from the cache in the constructor and never replaced afterwards.
     */
    private List<PodcastPlaylist> podcastSeries;
    private Context context;
    private String soundcloudLink;
    public int rowHeight;

    public class MyViewHolder extends RecyclerView.ViewHolder {

        public PodcastPlaylist podcastSeriesItem;

        public View view;
        public CardView card_view;
        public TextView title;
        public TextView count;
        public SimpleDraweeView thumbnail;

        public MyViewHolder(View view) {
            super(view);
            this.view = view;
            card_view = (CardView) view.findViewById(R.id.card_view);
            title = (TextView) view.findViewById(R.id.title);
            count = (TextView) view.findViewById(R.id.specials_badge_count);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.thumbnail);
        }
    }


    public PodcastSeriesGridAdapter(Context context, String soundcloudLink) {
        this.context = context;
        this.soundcloudLink = soundcloudLink;
        String soundcloudUserId = PodcastPlaylist.convertSoundcloudLinkToUserId(soundcloudLink);
        podcastSeries = APICachedData.getData().findPodcastSeries(soundcloudUserId);
    }

    /**
     * A null item does nothing. The id extra lets the next screen find this series again in the
     * same cache.
     */
    public void showItem(PodcastPlaylist item) {
        if (item != null) {
            String avatarUrl = getThumbnailUrl(item);
            String title = item.title;
            int podcastSeriesId = item.id;
            Intent intent = PodcastSeriesPlaylistsActivity.newIntent(this.context, this.soundcloudLink, avatarUrl, title, podcastSeriesId);
            this.context.startActivity(intent);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.podcast_series_grid_card, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // The holder keeps the item so the click listener, which is recreated on every bind, opens
        // the series currently shown.
        holder.podcastSeriesItem = podcastSeries.get(position);
        holder.title.setText(holder.podcastSeriesItem.title);
        // Five tracks, for example, show as "  5  ".
        holder.count.setText("  " + holder.podcastSeriesItem.tracks.size() + "  ");
        holder.thumbnail.setImageURI(getThumbnailUrl(holder.podcastSeriesItem));
        holder.card_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showItem(holder.podcastSeriesItem);
            }
        });

        // measure(0, 0) passes UNSPECIFIED specs, so the card reports its natural height.
        // rowHeight keeps the maximum and never shrinks.
        holder.view.measure(0, 0);
        int tmpRowHeight = holder.view.getMeasuredHeight();
        if (tmpRowHeight > rowHeight) {
            rowHeight = tmpRowHeight;
        }
    }

    @Override
    public int getItemCount() {
        return podcastSeries.size();
    }

    /**
     * Prefers the first track's artwork and falls back to the user avatar when there are no tracks
     * or the artwork is null; it returns null if neither exists. This is the same preference the
     * row adapter applies.
     */
    public String getThumbnailUrl(final PodcastPlaylist item) {
        String thumbnailUrl = null;
        if (item.tracks != null && item.tracks.size() > 0) {
            PodcastTrack track = item.tracks.get(0);
            thumbnailUrl = track.artwork_url;
        }
        if (thumbnailUrl == null) {
            if (item.user != null) {
                thumbnailUrl = item.user.avatar_url;
            }
        }
        return thumbnailUrl;
    }
}
