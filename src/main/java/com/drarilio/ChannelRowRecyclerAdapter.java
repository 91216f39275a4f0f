/*
 * Shows the posts of one channel detail as horizontal items, each with an image, a title and a
 * play icon chosen by post type. A tap is not handled here. It is routed through the hosting
 * DrariLioActivity to the fragment stored under the CHANNELS menu tag, provided that fragment is
 * visible and implements ChannelMainRecyclerAdapter.PickListener. That fragment then resolves the
 * post by ID and opens it.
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
import com.drarilio.blazeandroidlib.networking.ChannelDetail;
import com.drarilio.blazeandroidlib.networking.NewsItem;

public class ChannelRowRecyclerAdapter extends RecyclerView.Adapter<ChannelRowRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private ChannelDetail mChannelDetail;

    public ChannelRowRecyclerAdapter(Context context, ChannelDetail channelDetail) {
        this.mContext = context;
        mChannelDetail = channelDetail;
    }

    @Override
    public int getItemCount() {
        // The count follows the channel's posts list directly, so a detail with 10 posts gives 10
        // items.
        return mChannelDetail.posts.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // position is fixed at bind time; it is passed along with the post ID, and the ID is what
        // the receiver uses to find the post.
        final NewsItem item = mChannelDetail.posts.get(position);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context parentContext = ChannelRowRecyclerAdapter.this.mContext;
                // If the context is not a DrariLioActivity, the click is ignored.
                if ( parentContext instanceof  DrariLioActivity ) {
                    DrariLioActivity parentActivity = (DrariLioActivity)parentContext;
                    // The lookup uses the tag "Channels", and the fragment must also be visible,
                    // so taps made while another menu screen is showing are dropped.
                    Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag(DrawerMenuAdapter.MenuItem.CHANNELS.getFragmentTag());
                    if (fragment != null && fragment.isVisible() &&  fragment instanceof ChannelMainRecyclerAdapter.PickListener) {
                        ChannelMainRecyclerAdapter.PickListener parentPickListener = (ChannelMainRecyclerAdapter.PickListener) fragment;
                        parentPickListener.onFragmentClicked(position, item.ID);
                    }
                }
            }
        });

        holder.mImageView.setImageURI(item.sizedImageURL());
        holder.mTextView.setText(item.post_title);
        // Video posts show only the video icon, podcasts only the audio icon, and every other type
        // shows neither.
        holder.play_video_image_view.setVisibility( item.getPostType() == NewsItem.PostType.Video ? View.VISIBLE : View.GONE);
        holder.play_audio_image_view.setVisibility( item.getPostType() == NewsItem.PostType.Podcast ? View.VISIBLE : View.GONE);
        holder.mImageView.setImageURI(item.sizedImageURL());
        holder.mTextView.setText(item.post_title);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = inflater.inflate(R.layout.channel_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        public View rootView;
        public SimpleDraweeView mImageView;
        public TextView mTextView;
        public ImageView play_video_image_view;
        public ImageView play_audio_image_view;

        public ViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            // As a SimpleDraweeView, this view loads the image itself from the URL string given to
            // setImageURI.
            mImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
            mTextView = (TextView) itemView.findViewById(R.id.text_view);
            play_video_image_view = (ImageView) rootView.findViewById(R.id.play_video_image_view);
            play_audio_image_view = (ImageView) rootView.findViewById(R.id.play_audio_image_view);
        }
    }
}
