/*
 * Feeds a RecyclerView with podcast playlist rows. The owner hands a list to
 * setPodcastPlaylistItems, the adapter copies it, and each row holder fills a thumbnail, title,
 * short date and hh:mm:ss duration from one PodcastPlaylist. Tapping a row passes the playlist
 * most recently bound to that holder to the listener given at construction. Binding also raises
 * the shared rowHeight field to the largest layout height seen so far.
 */
package com.drarilio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastTrack;

import java.util.ArrayList;
import java.util.List;

public class PodcastPlaylistItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter owns this copy, so changes to the caller's list are not seen until it is set
     * again.
     */
    private ArrayList<PodcastPlaylist> playlistItems = new ArrayList<PodcastPlaylist>();
    private Context context;
    private final PodcastPlaylistItemListener listener;
    /**
     * Only ever grows. It is written by the inner holder's bind and is never reset when the items
     * change.
     */
    public int rowHeight;

    public interface PodcastPlaylistItemListener {
        void podcastPlaylistItemClicked(PodcastPlaylist playlistItem);
    }

    public PodcastPlaylistItemAdapter(Context context, PodcastPlaylistItemListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * A null list is ignored and the current rows stay; an empty list clears every row.
     * notifyDataSetChanged redraws all rows because no finer change is known.
     */
    public void setPodcastPlaylistItems(List<PodcastPlaylist> podcastPlaylistItems) {
        if (podcastPlaylistItems != null) {
            playlistItems.clear();
            playlistItems.addAll(podcastPlaylistItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
        // viewType directly; every row shares this one type.
        return PodcastPlaylistItemRowHolder.LAYOUT_ID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new PodcastPlaylistItemRowHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only builds this holder type.
        PodcastPlaylistItemRowHolder podcastPlaylistItemRowHolder = (PodcastPlaylistItemRowHolder) holder;

        podcastPlaylistItemRowHolder.bind(context, playlistItems.get(position));
    }

    @Override
    public int getItemCount() {
        return playlistItems.size();
    }

    /**
     * The class is non-static so it can reach the adapter's listener and rowHeight.
     */
    public class PodcastPlaylistItemRowHolder extends RecyclerView.ViewHolder {
        public static final int LAYOUT_ID = R.layout.podcast_playlist_item_row;
        public final View view;
        public final TextView title;
        public final TextView date;
        public final TextView duration;
        public final SimpleDraweeView thumbnail;
        private PodcastPlaylist playlistItem;

        public PodcastPlaylistItemRowHolder (View v) {
            super(v);
            view = v;
            thumbnail = (SimpleDraweeView)view.findViewById(R.id.thumbnail);
            title = (TextView)view.findViewById(R.id.title);
            date = (TextView)view.findViewById(R.id.date);
            duration = (TextView)view.findViewById(R.id.duration);

            // The listener is set once per holder and reads playlistItem at click time, so a
            // recycled view reports whatever bind stored last.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.podcastPlaylistItemClicked(playlistItem);
                    }
                }
            });
        }

        public void bind(Context context, PodcastPlaylist playlistItem) {
            this.playlistItem = playlistItem;

            // Record the largest row height
            ViewGroup.LayoutParams layoutParams = this.view.getLayoutParams();
            int tmpRowHeight = layoutParams.height;
            if (tmpRowHeight > rowHeight) {
                rowHeight = tmpRowHeight;
            }

            // Avatar Image
            String imageUrl = null;
            // The first track's artwork overrides the user avatar. If neither exists, the
            // thumbnail keeps the image the recycled view showed before.
            if (playlistItem.user != null) {
                imageUrl = playlistItem.user.avatar_url;
            }
            if (playlistItem.tracks != null && playlistItem.tracks.size() > 0) {
                PodcastTrack track = playlistItem.tracks.get(0);
                if (track.artwork_url != null) {
                    imageUrl = track.artwork_url;
                }
            }
            if (imageUrl != null) {
                this.thumbnail.setImageURI(imageUrl);
            }

            // Title
            this.title.setText(playlistItem.title);

            // Date
            String dateShort = playlistItem.created_at;
            // Keeps only the text before the first space; a value with no space is shown whole.
            String[] dateSplit = dateShort.split(" ");
            if (dateSplit.length > 1) {
                dateShort = dateSplit[0];
            }
            this.date.setText(dateShort);

            // Duration
            int totalSeconds = playlistItem.duration / 1000;
            // The duration is in milliseconds and integer division drops the remainder. Example:
            // 3,725,000 ms gives 3725 s, hours 1, minutes 62 - 60 = 2, and seconds 3725 - 3600 -
            // 120 = 5.
            int hours = (totalSeconds / (60 * 60));
            int minutes = (totalSeconds / 60) - (hours * 60);
            int seconds = (totalSeconds) - (hours * 60 * 60) - (minutes * 60);

            // Each part is zero-padded to two digits, so the example above shows 01:02:05. Hours
            // of 100 or more simply print with more digits.
            String durationDisplay = "";
            if (hours < 10) {
                durationDisplay += "0";
            }
            durationDisplay += hours + ":";
            if (minutes < 10) {
                durationDisplay += "0";
            }
            durationDisplay += minutes + ":";
            if (seconds < 10) {
                durationDisplay += "0";
            }
            durationDisplay += seconds;

            this.duration.setText(durationDisplay);
        }
    }
}
