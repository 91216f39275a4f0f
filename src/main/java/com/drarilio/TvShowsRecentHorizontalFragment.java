/*
 * Shows the same last-14-days episode list as a horizontal strip of image-and-title cards, reusing
 * the fragment_tv_shows_recent layout. updateItems filters and sorts entries from APICachedData
 * the same way the vertical recent list does, then copies them into the inner
 * TvShowsRecentRecyclerAdapter. Taps on a card are not routed through playlistItemClicked.
 * Instead, the adapter finds the fragment tagged "TV" in the hosting DrariLioActivity and passes
 * it the entry's mediaid.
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
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;
import com.drarilio.helper.FragmentUpdateInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TvShowsRecentHorizontalFragment extends Fragment implements FragmentUpdateInterface, TvShowDetailAdapter.PlaylistItemListener {
    public static TvShowsRecentHorizontalFragment newInstance() {
        return new TvShowsRecentHorizontalFragment();
    }

    // UI Variables
    private RecyclerView item_list;
    /**
     * Set in onCreateView; it stays null before that, which is why updateItems checks it.
     */
    private TvShowsRecentRecyclerAdapter tvShowsAdapter;

    public TvShowsRecentHorizontalFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_shows_recent, container, false);

        item_list  = (RecyclerView) view.findViewById(R.id.item_list);
        tvShowsAdapter = new TvShowsRecentRecyclerAdapter(getContext());
        item_list.setAdapter(tvShowsAdapter);
        // Horizontal with reverseLayout false, so cards run left to right in the sorted order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        item_list.setLayoutManager(linearLayoutManager);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateItems();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void updateItems() {
        long now = new Date().getTime() / 1000;
        // 14 days in seconds, compared against pubdate values in seconds.
        int past = ((86400) * 14);
        ArrayList<TvShowPlaylistItem.Playlist> sortedPlaylists = new ArrayList<>();
        List<TvShowPlaylistItem> tvShowPlaylist = APICachedData.getData().tvShowPlayList;
        for (TvShowPlaylistItem item: tvShowPlaylist){
            List<TvShowPlaylistItem.Playlist> list = item.playlist;
            for (TvShowPlaylistItem.Playlist playlist: list){
                if(playlist.pubdate > (now-past) ){
                    sortedPlaylists.add(playlist);
                }
            }

        }
        // Uses Playlist's compareTo, the same ordering as the vertical recent list.
        Collections.sort(sortedPlaylists);
        // With no view yet, the filtered list is discarded; onResume rebuilds it later.
        if(tvShowsAdapter!=null) {
            tvShowsAdapter.setPlaylistItems(sortedPlaylists);
        }
    }

    @Override
    public void playlistItemClicked(TvShowPlaylistItem.Playlist playlistItem) {
        Intent intent = VideoPlayerActivity.newIntent(getContext(), playlistItem, "");
        startActivity(intent);
    }

    //inner class
    class TvShowsRecentRecyclerAdapter extends RecyclerView.Adapter<TvShowsRecentRecyclerAdapter.ViewHolder> {
        /**
         * Owned by the adapter; setPlaylistItems copies entries into it, so the caller's list can
         * change later without changing what is shown.
         */
        private ArrayList<TvShowPlaylistItem.Playlist> playlistItems = new ArrayList<>();
        private Context mContext;
        public void setPlaylistItems(ArrayList<TvShowPlaylistItem.Playlist> playlistItem) {
            // Clear then addAll replaces the contents. notifyDataSetChanged is needed because the
            // RecyclerView is not told which rows changed, so it rebinds every visible row.
            this.playlistItems.clear();
            this.playlistItems.addAll(playlistItem);
            this.notifyDataSetChanged();
        }

        /**
         * The context is kept for inflating cells and for the click handler's activity check.
         */
        public TvShowsRecentRecyclerAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getItemCount() {
            return playlistItems.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Final so the anonymous listener can capture it. A new listener is set on every bind,
            // so a recycled cell always reports the item it currently shows.
            final TvShowPlaylistItem.Playlist item = playlistItems.get(position);
            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // mContext is the context from getContext() when the view was created. A tap
                    // is forwarded only when that context is DrariLioActivity.
                    if(mContext instanceof DrariLioActivity){
                        DrariLioActivity parentActivity = (DrariLioActivity) mContext;
                        // Nothing happens when no fragment has the tag "TV", when it is not
                        // visible, or when it is not a PickListener.
                        Fragment fragment = parentActivity.getSupportFragmentManager().findFragmentByTag("TV");
                        if(fragment !=null && fragment.isVisible()){
                            if(fragment instanceof TvShowRowRecyclerAdapter.PickListener){
                                TvShowRowRecyclerAdapter.PickListener parentPickListener = (TvShowRowRecyclerAdapter.PickListener) fragment;
                                // Only the entry's mediaid is passed on, not the whole playlist
                                // entry.
                                parentPickListener.onEpisodeClicked(item.mediaid);
                            }
                        }
                    }

                }
            });
            // SimpleDraweeView loads the picture from whatever imageURL() returns for this entry.
            holder.mImageView.setImageURI(item.imageURL());

            holder.mTextView.setText(item.title);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating against parent with attachToRoot false gives the cell the parent's layout
            // params while leaving it to the RecyclerView to attach the view.
            final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View convertView = inflater.inflate(R.layout.tv_show_recent_item, parent, false);
            return new ViewHolder(convertView);
        }


        /**
         * The View Holder which contains and pulls the views that represent one cell in the recycler view.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            /**
             * The whole cell, used as the tap target.
             */
            public View rootView;
            public SimpleDraweeView mImageView;
            public TextView mTextView;
            public ViewHolder(View itemView) {
                super(itemView);
                rootView = itemView;
                // Views are found once per holder, so binding a recycled cell does not repeat
                // findViewById.
                mImageView = (SimpleDraweeView) itemView.findViewById(R.id.image_view);
                mTextView =  (TextView) itemView.findViewById(R.id.text_view);

            }
        }

    }

}
