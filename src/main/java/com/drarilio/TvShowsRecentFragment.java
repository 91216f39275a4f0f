/*
 * Lists episodes published in the last 14 days across all cached TV shows. On each resume,
 * updateItems goes through every show's playlist in APICachedData and keeps entries whose pubdate
 * is after the cutoff. It then sorts them by Playlist's own ordering and hands the result to
 * TvShowDetailAdapter. The fragment registers itself as that adapter's listener, and
 * playlistItemClicked opens VideoPlayerActivity for the chosen entry.
 */
package com.drarilio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;
import com.drarilio.helper.FragmentUpdateInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TvShowsRecentFragment extends Fragment implements FragmentUpdateInterface, TvShowDetailAdapter.PlaylistItemListener {
    public static TvShowsRecentFragment newInstance() {
        return new TvShowsRecentFragment();
    }

    // UI Variables
    private RecyclerView item_list;
    private TvShowDetailAdapter tvShowDetailAdapter;

    public TvShowsRecentFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_shows_recent, container, false);

        item_list  = (RecyclerView) view.findViewById(R.id.item_list);
        tvShowDetailAdapter = new TvShowDetailAdapter(getContext(), this);
        item_list.setAdapter(tvShowDetailAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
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
        // Current time in whole seconds, since Date.getTime returns milliseconds.
        long now = new Date().getTime() / 1000;
        // 14 days in seconds: 86400 × 14 = 1,209,600.
        int past = ((86400) * 14);
        ArrayList<TvShowPlaylistItem.Playlist> sortedPlaylists = new ArrayList<>();
        List<TvShowPlaylistItem> tvShowPlaylist = APICachedData.getData().tvShowPlayList;
        for (TvShowPlaylistItem item: tvShowPlaylist){
            List<TvShowPlaylistItem.Playlist> list = item.playlist;
            for (TvShowPlaylistItem.Playlist playlist: list){
                // Strictly after the cutoff: with now = 1,700,000,000 the cutoff is 1,698,790,400,
                // so an entry dated exactly 1,698,790,400 is dropped.
                if(playlist.pubdate > (now-past) ){
                    sortedPlaylists.add(playlist);
                }
            }

        }
        // Relies on Playlist being Comparable; the resulting order is whatever its compareTo
        // defines.
        Collections.sort(sortedPlaylists);
        // Before onCreateView the adapter is null and this result is thrown away; onResume
        // computes it again once the view exists.
        if(tvShowDetailAdapter!=null) {
            tvShowDetailAdapter.setPlaylistItems(sortedPlaylists);
        }
    }

    @Override
    public void playlistItemClicked(TvShowPlaylistItem.Playlist playlistItem) {
        // Each tap starts a new activity for the tapped entry, with an empty string as the third
        // argument.
        Intent intent = VideoPlayerActivity.newIntent(getContext(), playlistItem, "");
        startActivity(intent);
    }
}
