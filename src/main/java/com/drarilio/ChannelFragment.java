/*
 * Builds a vertical list of channel rows from two rounds of network requests. Creating the view
 * clears both lists, attaches an adapter that holds filterListOfItems by reference, and requests
 * up to 20 channel items at offset 0. Each item whose active flag equals 1 triggers its own detail
 * request for 10 posts at offset 0. Every detail that arrives is appended to both lists, which are
 * re-sorted, and the adapter is refreshed on the UI thread. Post taps inside the rows come back
 * through onFragmentClicked, which looks the post up in the loaded details and opens a video,
 * podcast or news screen.
 */
package com.drarilio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.ChannelDetail;
import com.drarilio.blazeandroidlib.networking.ChannelItem;
import com.drarilio.blazeandroidlib.networking.NewsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChannelFragment extends BaseFragment implements ChannelMainRecyclerAdapter.PickListener{

    ChannelMainRecyclerAdapter mainRecyclerAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    /**
     * Every loaded detail goes into both this list and filterListOfItems; only filterListOfItems
     * backs the adapter and is searched on clicks.
     */
    List<ChannelDetail> listOfItems = new ArrayList<>();
    List<ChannelDetail> filterListOfItems = new ArrayList<>();

    /**
     * Newinstance.
     *
     * @return ChannelFragment
     */
    public static ChannelFragment newInstance() {
        return new ChannelFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.channel_activity_main, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview_rootview);
        mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);

        // The adapter starts empty and fills as channel detail responses arrive; a recreated view
        // asks for every channel again, so its rows start over.
        listOfItems.clear();
        filterListOfItems.clear();
        mainRecyclerAdapter = new ChannelMainRecyclerAdapter(filterListOfItems, getContext());
        mRecyclerView.setAdapter(mainRecyclerAdapter);

        startChannelItemRequest();

        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }
        });

        return view;
    }

    private void startChannelItemRequest() {
        Call<List<ChannelItem>> call = APIFactory.getAPI(getActivity()).listChannelItems(20, 0 );
        Callback<List<ChannelItem>> callback = new Callback<List<ChannelItem>>() {
            @Override
            public void onResponse(Call<List<ChannelItem>> call, Response<List<ChannelItem>> response) {
                List<ChannelItem> channelItemList = response.body();
                if (channelItemList != null) {
                    List<ChannelItem> filteredItems = new ArrayList<>();
                    for (ChannelItem channelItem : channelItemList ) {
                        // Only items with active == 1 get a detail request: for three items
                        // flagged 1, 0, 1, two detail requests go out, and their responses may
                        // come back in either order.
                        if(channelItem.active == 1){
                            startChannelDetailRequest(channelItem.id);
                            filteredItems.add(channelItem);
                        }
                    }
                }
            }
            // A failed channel list request leaves the screen empty; nothing retries it.
            @Override
            public void onFailure(Call<List<ChannelItem>> call, Throwable t) {
            }
        };
        call.enqueue(callback);
    }

    private void startChannelDetailRequest(String channelID) {
        Call<ChannelDetail> call = APIFactory.getAPI(getActivity()).channelDetail(channelID, 10 , 0 );
        Callback<ChannelDetail> callback = new Callback<ChannelDetail>() {
            @Override
            public void onResponse(Call<ChannelDetail> call, Response<ChannelDetail> response) {
                ChannelDetail channelDetail = response.body();
                if (channelDetail != null) {

                    if ( listOfItems == null){
                        listOfItems = new ArrayList<>();
                        filterListOfItems = new ArrayList<>();
                    }
                    listOfItems.add(channelDetail);
                    // Each list is re-sorted by ChannelDetail's natural ordering after every
                    // insert, so the rows end in that order whatever order the responses arrived
                    // in.
                    Collections.sort(listOfItems);

                    filterListOfItems.add(channelDetail);
                    Collections.sort(filterListOfItems);

                    // The refresh is posted through the activity; while the fragment is detached
                    // the lists still grow but no notify is sent.
                    if (!(ChannelFragment.this == null || ChannelFragment.this.getActivity() == null)) {
                        ChannelFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                mainRecyclerAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }
            }
            // A failed detail request just leaves that channel out of the list.
            @Override
            public void onFailure(Call<ChannelDetail> call, Throwable t) {
            }
        };
        call.enqueue(callback);
    }

    /**
     * Opens the news item with the given id from the loaded channels.
     * @param index
     * @param idChannelItem
     */
    @Override
    public void onFragmentClicked(int index, String idChannelItem) {

        NewsItem newsItem = null;

        // The break leaves only the inner loop, so the scan goes on through later channels; if the
        // same post ID sits in two channels, the one from the later channel in sorted order is
        // opened.
        for(ChannelDetail detail : filterListOfItems){
            for (NewsItem post : detail.posts) {
                if (post.ID != null && post.ID.equals(idChannelItem) ) {
                    newsItem = post;
                    break;
                }
            }
        }

        if ( newsItem != null ) {
            Activity activity = getActivity();
            // Checks run in this order: a jw_key opens the video player even if the post also has
            // an audio id; a SoundCloud or Omny Studio id opens the podcast player; anything else
            // opens the article. When no post matches, the tap does nothing.
            if (newsItem.jw_key != null) {
                Intent intent = VideoPlayerActivity.newIntent(activity, newsItem);
                activity.startActivity(intent);
            } else if (newsItem.soundcloud_track_id != null || newsItem.omny_studio_clip_id != null) {
                Intent intent = PodcastPlayerActivity.newIntent(activity, newsItem);
                activity.startActivity(intent);
            } else {
                Intent intent = NewsActivity.newIntent(activity, newsItem);
                activity.startActivity(intent);
            }
        }
    }
}
