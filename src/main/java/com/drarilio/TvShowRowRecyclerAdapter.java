/*
 * Fills one horizontal row with episode cards for a single playlist, each showing an image and
 * title with both play icons hidden. The item count and data come straight from the playlist list
 * of the given TvShowPlaylistItem. A tap sends the episode's media id to the visible "TV" fragment
 * through PickListener. TvShowMainRecyclerAdapter creates one such adapter for each show row it
 * binds.
 */
package com.drarilio;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;

public class TvShowRowRecyclerAdapter extends RecyclerView.Adapter<TvShowRowRecyclerAdapter.ViewHolder> {
    private Context mContext;
    /**
     * Its playlist list must be non-null, because getItemCount reads its size directly.
     */
    private TvShowPlaylistItem playlistItem;

    public TvShowRowRecyclerAdapter(Context context, TvShowPlaylistItem playlistItem) {
        this.mContext = context;
        this.playlistItem = playlistItem;
    }

    @Override
    public int getItemCount() {
        return playlistItem.playlist.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the click listener below can capture this entry.
        final TvShowPlaylistItem.Playlist item = this.playlistItem.playlist.get(position);

        // The media id is taken from the item at bind time. It is forwarded only when the context
        // is DrariLioActivity and the fragment tagged "TV" is visible and implements PickListener.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mContext instanceof DrariLioActivity) {
                    DrariLioActivity parentActivity = (DrariLioActivity) mContext;
                    Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag("TV");
                    if (fragment != null && fragment.isVisible() && fragment instanceof PickListener) {
                        PickListener parentPickListener = (PickListener) fragment;
                        parentPickListener.onEpisodeClicked(item.mediaid);
                    }
                }
            }
        });

        holder.mImageView.setImageURI(item.imageURL());
        holder.mTextView.setText(item.title);
        // Both icons are hidden on every bind, so an episode card never shows either one, even in
        // a recycled holder.
        holder.play_video_image_view.setVisibility(View.GONE);
        holder.play_audio_image_view.setVisibility(View.GONE);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater)
                mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the custom layout
        View convertView = inflater.inflate(R.layout.channel_item, parent, false);

        // Return a new holder instance
        return new ViewHolder(convertView);
    }

    /**
     * Looks up the card's views once per holder, so each bind only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public SimpleDraweeView mImageView;
        public TextView mTextView;
        public ImageView play_video_image_view;
        public ImageView play_audio_image_view;
        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            mImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
            mTextView = (TextView) itemView.findViewById(R.id.text_view);
            play_video_image_view = (ImageView) rootView.findViewById(R.id.play_video_image_view);
            play_audio_image_view = (ImageView) rootView.findViewById(R.id.play_audio_image_view);
        }
    }

    /**
     * Separate from TvShowMainRecyclerAdapter.PickListener, so one fragment can implement both and
     * receive show positions and episode media ids.
     */
    public interface PickListener {
        void onEpisodeClicked(String mediaId);
    }

}
