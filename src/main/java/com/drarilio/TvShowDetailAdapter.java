/*
 * Backs the episode list with a growing list of playlist entries, each shown as a row with
 * thumbnail, title and publication date. addPlaylistItems appends and redraws everything, while
 * setPlaylistItems replaces the contents. Each row forwards a tap to the PlaylistItemListener with
 * its entry. The single view type is the row layout id, which onCreateViewHolder inflates
 * directly.
 */
package com.drarilio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TvShowDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private final PlaylistItemListener listener;
    private ArrayList<TvShowPlaylistItem.Playlist> playlistItems;
    /**
     * Largest row layout height seen while binding; it starts at 0 and only grows. MATCH_PARENT
     * and WRAP_CONTENT are negative, so such rows never raise it.
     */
    public int rowHeight;

    public interface PlaylistItemListener {
        void playlistItemClicked(TvShowPlaylistItem.Playlist playlistItem);
    }

    public TvShowDetailAdapter(Context context, PlaylistItemListener listener) {
        this.playlistItems = new ArrayList<>();
        this.context = context;
        this.listener = listener;
    }

    public void addPlaylistItems(List<TvShowPlaylistItem.Playlist> playlistItems) {
        this.playlistItems.addAll(playlistItems);
        // Redraws every row, not just the appended range.
        notifyDataSetChanged();
    }

    public void setPlaylistItems(List<TvShowPlaylistItem.Playlist> playlistItems) {
        // Clearing first and then reusing addPlaylistItems gives a single redraw for the
        // replacement.
        this.playlistItems.clear();
        addPlaylistItems(playlistItems);
    }

    @Override
    public int getItemViewType(int position) {
        // Returning a layout resource id as the view type lets onCreateViewHolder pass viewType
        // straight to inflate.
        return TvShowItemRowHolder.LAYOUT_ID;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new TvShowItemRowHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TvShowItemRowHolder holder = (TvShowItemRowHolder) viewHolder;
        holder.bind(context, playlistItems.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return this.playlistItems.size();
    }

    public class TvShowItemRowHolder extends RecyclerView.ViewHolder {

        public static final int LAYOUT_ID = R.layout.playlist_item_row;
        public final View view;
        public final SimpleDraweeView thumbnail;
        public final TextView title;
        public final TextView date;
        public final ImageView type_image_view;

        public TvShowItemRowHolder(View view) {
            super(view);
            this.view = view;
            this.thumbnail = (SimpleDraweeView) view.findViewById(R.id.thumbnail);
            this.title = (TextView) view.findViewById(R.id.title);
            this.date = (TextView) view.findViewById(R.id.date);
            this.type_image_view = (ImageView) view.findViewById(R.id.type_image_view);
        }

        public void bind(final Context context, final TvShowPlaylistItem.Playlist playlistItem, final PlaylistItemListener listener) {
            this.thumbnail.setImageURI(playlistItem.imageURL());

            // pubdate is in seconds and Date expects milliseconds; 86400 becomes 86400000. The
            // long literal keeps the product in long arithmetic so large values do not overflow
            // int.
            Date pubdate = new Date(playlistItem.pubdate * 1000L);

            this.title.setText(playlistItem.title);
            this.date.setText(Utilities.formattedDate(pubdate));


            // A new listener is set on each bind, so a recycled row reports the entry it was bound
            // to last.
            this.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.playlistItemClicked(playlistItem);
                    }
                }
            });

            // Layout params are present here because the row was inflated against its parent in
            // onCreateViewHolder.
            int tmpRowHeight = view.getLayoutParams().height;
            if (tmpRowHeight > rowHeight) {
                rowHeight = tmpRowHeight;
            }
        }

    }
}
