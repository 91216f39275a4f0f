/*
 * Shows logged-out users a carousel of show cards, the full lineup list, and buttons that lead to
 * subscription or login. onCreateView starts a show-list request guarded by isFetching. The
 * response fills the pager adapter and the shared APICachedData, then starts one TvPlaylistFetcher
 * per show. fetchCallCount holds the number of fetches started and fetchCallbackCount counts
 * returns through callback; isFetching clears when they meet, when the request fails, or when no
 * fetch was started. Card, show and episode clicks resolve items from the adapter or the cache and
 * open the detail or player activities.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.drarilio.account.Account;
import com.drarilio.account.LoginActivity;
import com.drarilio.account.SubscribeActivity;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.TvShowItem;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumTvShowList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows the full lineup of available TV shows with a carousel of show cards, plus a
 * button to Subscribe and a button to Login.
 */
public class TvLoggedOutFragment extends BaseFragment implements TvShowCardFragment.PickListener, TvPlaylistFetcher.Callback, TvShowMainRecyclerAdapter.PickListener, TvShowRowRecyclerAdapter.PickListener {

    /**
     * Supplies one card per show in the order the server sent them.
     */
    private MyFragmentPagerAdapter pagerAdapter;
    /**
     * True from the start of a show-list request until it fails or its playlist fetches have all
     * returned; while set, startTvShowsRequest does nothing.
     */
    private boolean isFetching = false;

    private ViewPager viewPager;
    private TvShowsFullFragment tvShowsFullFragment;
    /**
     * Number of playlist fetches started for the current request; zero until the show list
     * arrives.
     */
    private int fetchCallCount = 0;
    /**
     * Number of those fetches that have returned through callback.
     */
    private int fetchCallbackCount = 0;

    public TvLoggedOutFragment() {
    }

    public static TvLoggedOutFragment newInstance() {
        return new TvLoggedOutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_tv_logged_out, container, false);

        // A listener with no action makes the root clickable, so touches on empty space are
        // consumed by it.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        Button free_trial_button = (Button) rootView.findViewById(R.id.free_trial_button);
        free_trial_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SubscribeActivity.class);
                getActivity().startActivity(intent);
            }
        });
        Button login_button = (Button) rootView.findViewById(R.id.login_button);
        login_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records whether the account was already logged in just before the login screen
                // opens.
                Account.getInstance().previouslyLoggedIn = Account.getInstance().isLoggedIn(getActivity());

                Intent intent = LoginActivity.newIntent(getActivity());
                getActivity().startActivity(intent);
            }
        });

        this.viewPager = (ViewPager) rootView.findViewById(R.id.overlap_pager);

        pagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager());
        tvShowsFullFragment = (TvShowsFullFragment) getChildFragmentManager().findFragmentById(R.id.fragment_full_lineup);

        ImageView left_image_view = (ImageView) rootView.findViewById(R.id.left_image_view);
        left_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ViewPager clamps out-of-range indexes, so pressing left on the first card or
                // right on the last leaves the page unchanged.
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });

        ImageView right_image_view = (ImageView) rootView.findViewById(R.id.right_image_view);
        right_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        // A request is started with every view creation, subject to the isFetching guard.
        startTvShowsRequest();

        return rootView;
    }

    private void startTvShowsRequest() {
        if (isFetching) {
            return;
        }
        isFetching = true;
        // Counters reset per request so callbacks are counted against this request's fetch total.
        fetchCallCount = 0;
        fetchCallbackCount = 0;

        APICachedData.getData().tvShowList.clear();
        APICachedData.getData().tvShowPlayList.clear();

        Call<PremiumTvShowList> tvShowsCall = APIFactoryPremium.getAPI(getActivity()).listTvShows();
        Callback<PremiumTvShowList> tvShowsCallback = new Callback<PremiumTvShowList>() {
            @Override
            public void onResponse(Call<PremiumTvShowList> call, Response<PremiumTvShowList> response) {
                PremiumTvShowList premiumTvShowList = response.body();

                if (premiumTvShowList != null && premiumTvShowList.success) {
                    List<TvShowItem> receivedItems = premiumTvShowList.tv_shows;
                    if (receivedItems != null && receivedItems.size() != 0) {

                        // The adapter copies the items before the in-place sort below, so the
                        // carousel keeps the server's order while the cache gets the sorted order.
                        // Setting the offscreen limit to the page count keeps every card alive.
                        pagerAdapter.addTvShowItems(receivedItems);
                        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
                        viewPager.setAdapter(pagerAdapter);
                        viewPager.requestLayout();

                        Collections.sort(receivedItems);
                        APICachedData.getData().receivedTvShowItems(receivedItems);

                        Context context = getContext();
                        // for each TvShowItem, fetch the currentTvShowPlaylist items to get their names
                        fetchCallCount = receivedItems.size(); // set the number of expected fetch calls
                        for (TvShowItem item : receivedItems) {
                            String url = item.jw_playlist_id;

                            if (item.jw_free_feed_url != null && !"".equals(item.jw_free_feed_url)) {
                                url = item.jw_free_feed_url;
                            }

                            // premium users get the signed premium feed
                            if (Account.getInstance().isPremium(context)) {
                                if (item.jw_premium_feed_url != null && !"".equals(item.jw_premium_feed_url)) {
                                    url = APIFactory.signJwUrl(item.jw_premium_feed_url);
                                }
                            }

                            final int firstPageOffset = 1;
                            TvPlaylistFetcher tvPlaylistFetcher =
                                    new TvPlaylistFetcher(url, firstPageOffset, TvLoggedOutFragment.this);
                            tvPlaylistFetcher.execute();
                        }
                    }
                }
                // With no playlist to fetch, the load ends here.
                if (fetchCallCount == 0) {
                    isFetching = false;
                }
            }

            // A failed request clears the guard so a later view creation can retry.
            @Override
            public void onFailure(Call<PremiumTvShowList> call, Throwable throwable) {
                isFetching = false;
            }
        };

        tvShowsCall.enqueue(tvShowsCallback);
    }

    /**
     * Example: with three shows fetchCallCount is 3; the first two callbacks leave isFetching true
     * and the third clears it. Each playlist is cached before the lineup is refreshed on the UI
     * thread.
     */
    @Override
    public void callback(TvShowPlaylistItem tvShowPlaylist) {
        fetchCallbackCount++; // count the playlist fetches that have returned
        if (fetchCallbackCount >= fetchCallCount) {
            isFetching = false;
        }

        // add the TvShowPlaylistItem we fetched
        APICachedData.getData().receivedTvShowPlaylist(tvShowPlaylist);

        // make sure we are still attached to an activity
        if (this != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvShowsFullFragment.updateItems();
                }
            });
        }
    }

    /**
     * Only a click on the card currently centred opens the detail screen; clicks on any other card
     * are ignored.
     */
    @Override
    public void onFragmentClicked(int viewPagerIndex) {
        if (viewPager.getCurrentItem() == viewPagerIndex) {
            // get the show for the clicked card
            TvShowItem show = pagerAdapter.getTvShowItem(viewPagerIndex);

            Intent intent = TvShowDetailActivity.newIntent(getActivity(), show);
            startActivity(intent);
        }
    }

    /**
     * The index goes straight into the cached playlist list, so List.get throws if it is out of
     * range. The show is found through the playlist's feedid and opened only if the cache holds
     * it.
     */
    @Override
    public void onShowClicked(int index) {
        TvShowPlaylistItem tvShowPlaylistItem = APICachedData.getData().tvShowPlayList.get(index);

        // make sure the object isn't null
        if (tvShowPlaylistItem != null) {
            TvShowItem tvShowItem = APICachedData.getData().findTvShowItem(tvShowPlaylistItem.feedid);
            if (tvShowItem != null) {
                Intent intent = TvShowDetailActivity.newIntent(getActivity(), tvShowItem);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onEpisodeClicked(String episodeMediaId) {
        if (episodeMediaId != null) {
            // The first matching playlist entry across all shows starts the player.
            List<TvShowPlaylistItem> listOfItems = APICachedData.getData().tvShowPlayList;

            // find the clicked episode
            for (TvShowPlaylistItem tvShowItem : listOfItems) {
                for (TvShowPlaylistItem.Playlist playlistItem : tvShowItem.playlist) {
                    if (episodeMediaId.equals(playlistItem.mediaid)) {
                        Intent intent = VideoPlayerActivity.newIntent(getActivity(), playlistItem, "");
                        startActivity(intent);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Builds a TvShowCardFragment for each stored show, passing its position, which comes back in
     * onFragmentClicked.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<TvShowItem> tvShowItems;

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);

            this.tvShowItems = new ArrayList<>();
        }

        @Override
        public Fragment getItem(int position) {
            TvShowItem tvShow = tvShowItems.get(position);
            return TvShowCardFragment.newInstance(tvShow, position);
        }

        @Override
        public int getCount() {
            return tvShowItems.size();
        }

        /**
         * Appends rather than replaces; a null list is ignored, and a non-null one notifies the
         * pager of the change.
         */
        public void addTvShowItems(List<TvShowItem> tvShowItems) {
            if (tvShowItems != null) {
                this.tvShowItems.addAll(tvShowItems);
                this.notifyDataSetChanged();
            }
        }

        public TvShowItem getTvShowItem(int position) {
            // Returns null for any position outside 0 to count - 1.
            if (position >= 0 && position < this.getCount()) {
                return tvShowItems.get(position);
            }
            return null;
        }
    }
}
