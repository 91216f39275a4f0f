/*
 * A horizontally scrolling list of the radio shows for one day, taken from the cached radio
 * schedule under the key in showDay. The view and adapter are built in onCreateView, and each
 * onResume, or each external updateItems call, copies the day's list into the adapter, which
 * redraws all rows. Each row shows the show's image, name and display time, with a cloud badge
 * only for on-demand shows that have a SoundCloud link. playlistItemClicked opens the video player
 * for a playlist item.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.RadioShowItem;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;
import com.drarilio.helper.FragmentUpdateInterface;

import java.util.ArrayList;
import java.util.List;

public class RadioShowsHorizontalFragment extends Fragment implements FragmentUpdateInterface, TvShowDetailAdapter.PlaylistItemListener {
    private RadioShowsRecyclerAdapter radioShowsAdapter;
    /**
     * Key for getShowList; the creator must set it before the first onResume, since updateItems
     * reads it there.
     */
    public String showDay;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_shows_recent, container, false);
        RecyclerView item_list = (RecyclerView) view.findViewById(R.id.item_list);
        radioShowsAdapter = new RadioShowsRecyclerAdapter(getContext());
        item_list.setAdapter(radioShowsAdapter);
        // Horizontal and not reversed, so the first show of the day is at the left.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        item_list.setLayoutManager(linearLayoutManager);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItems();
    }

    @Override
    public void updateItems() {
        // updateItems can come through FragmentUpdateInterface before onCreateView has built the
        // adapter, so it does nothing until then.
        if (radioShowsAdapter != null) {
            radioShowsAdapter.setPlaylistItems(APICachedData.getData().radioShowSchedule.getShowList(showDay));
        }
    }

    @Override
    public void playlistItemClicked(TvShowPlaylistItem.Playlist playlistItem) {
        // Third argument passed as an empty string.
        Intent intent = VideoPlayerActivity.newIntent(getContext(), playlistItem, "");
        startActivity(intent);
    }

    class RadioShowsRecyclerAdapter extends RecyclerView.Adapter<RadioShowsRecyclerAdapter.ViewHolder> {
        private Context mContext;

        /**
         * The adapter's own copy, so later changes to the cached schedule's list do not alter the
         * rows until setPlaylistItems runs again.
         */
        private ArrayList<RadioShowItem> playlistItems = new ArrayList<>();

        public RadioShowsRecyclerAdapter(Context context) {
            mContext = context;
        }

        /**
         * Clears and refills instead of keeping the caller's list, then redraws every row; a null
         * list makes ArrayList.addAll throw.
         */
        public void setPlaylistItems(List<RadioShowItem> radioShowItems) {
            playlistItems.clear();
            playlistItems.addAll(radioShowItems);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return playlistItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            RadioShowItem item = playlistItems.get(position);
            holder.image_view.setImageURI(item.imageURL());
            holder.text_view.setText(item.show_name);
            holder.time_text.setText(item.getDisplayTime());
            // Visibility is set in both branches because a recycled holder keeps the badge state
            // of the show it showed before.
            boolean hasSoundcloud = item.isOnDemand() && item.soundcloud_link != null;
            holder.cloud_image.setVisibility(hasSoundcloud ? View.VISIBLE : View.GONE);
            holder.cloud_image_background.setVisibility(hasSoundcloud ? View.VISIBLE : View.GONE);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates with parent but without attaching, so the row takes its layout params from
            // the RecyclerView.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.radio_show_schedule_item, parent, false);
            return new RadioShowsRecyclerAdapter.ViewHolder(convertView);
        }



        /**
         * Caches each row's view lookups once, so binding only sets values.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            public View rootView;
            public SimpleDraweeView image_view;
            public TextView text_view;
            public TextView time_text;
            public ImageView cloud_image;
            public ImageView cloud_image_background;

            public ViewHolder(View itemView) {
                super(itemView);

                this.rootView = itemView;
                this.image_view = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
                this.text_view = (TextView) itemView.findViewById(R.id.text_view);
                this.time_text = (TextView) itemView.findViewById(R.id.time_text);

                this.cloud_image = (ImageView) itemView.findViewById(R.id.cloud_image);
                this.cloud_image_background = (ImageView) itemView.findViewById(R.id.cloud_image_background);
            }
        }


    }
}
