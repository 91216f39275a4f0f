/*
 * Shows every cached TV show playlist entry in a vertical list. onCreateView builds the
 * RecyclerView and passes listOfItems to the adapter's constructor. Each onResume calls
 * updateItems, which clears and refills that same list object from APICachedData and tells the
 * adapter to redraw.
 */
package com.drarilio;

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
import java.util.List;

public class TvShowsFullFragment extends Fragment implements FragmentUpdateInterface{
    public static TvShowsFullFragment newInstance() {
        return new TvShowsFullFragment();
    }

    // UI Variables
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private TvShowMainRecyclerAdapter mainRecyclerAdapter;
    /**
     * Created with the fragment and never reassigned, so the adapter built in onCreateView and
     * every later updateItems call use one list instance.
     */
    private List<TvShowPlaylistItem> listOfItems = new ArrayList<>();

    public TvShowsFullFragment() {
        super();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_shows_full, container, false);

        recyclerView  = (RecyclerView) view.findViewById(R.id.recyclerview_rootview);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Tells the RecyclerView that its own size does not depend on adapter content, so data
        // changes do not force a relayout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        // Stops this list from passing scroll events to a scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        mainRecyclerAdapter = new TvShowMainRecyclerAdapter(listOfItems, getContext());
        recyclerView.setAdapter(mainRecyclerAdapter);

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
        // Clearing first makes the refresh a replacement rather than an append, so repeated
        // onResume calls don't duplicate rows.
        listOfItems.clear();
        listOfItems.addAll(APICachedData.getData().tvShowPlayList);
        // The adapter is null until onCreateView runs; the list is still filled, so data loaded
        // earlier is already in the list when the adapter is created.
        if (mainRecyclerAdapter != null) {
            mainRecyclerAdapter.notifyDataSetChanged();
        }
    }


}
