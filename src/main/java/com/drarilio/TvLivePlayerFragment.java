/*
 * Runs the live TV tab: a panel showing the cover art, title and schedule of the show now airing,
 * two child lists (recent shows and full lineup), and two buttons that open TvLivePlayerActivity.
 * Each time the tab is selected, fragmentSelected refreshes the shared APICachedData show lists if
 * they are over ten minutes old or empty, then always asks for the current show. A show-list
 * response is sorted and cached, and one TvPlaylistFetcher is started per show. Each fetched
 * playlist arrives through callback, which caches it and refreshes both child lists on the UI
 * thread. Clicks from the child lists look items up in the same cache and open the detail or video
 * activities.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.drarilio.account.Account;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.CurrentTvShowItem;
import com.drarilio.blazeandroidlib.networking.TvShowItem;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.premium.PremiumTvShowList;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TvLivePlayerFragment extends BaseFragment
        implements TvShowMainRecyclerAdapter.PickListener, TvShowRowRecyclerAdapter.PickListener, TvPlaylistFetcher.Callback {

    /**
     * Three hours in milliseconds. It is both the window in which a play-from-start offset is
     * computed and the value the elapsed airtime is subtracted from.
     */
    private static final int THREE_HOURS = 10800000;

    private final float mAspectRatio = 9f / 16f;

    private ImageButton mPlayCircle;
    private ImageButton mPlayFromStartCircle;
    private LinearLayout mPlayButtonsLayout;

    /**
     * Never reassigned after onCreateView, so its show_name is the analytics fallback used
     * whenever no current show is cached.
     */
    private TvShowItem mSelectedMedia;

    private TextView mTitleView;
    private TextView mAuthorView;

    private ProgressBar mLoading;
    private ImageView mCoverArt;
    private AQuery mAquery;

    private View mControllers;

    private TvShowsRecentHorizontalFragment tvShowsRecentFragment;
    private TvShowsFullFragment tvShowsFullFragment;

    private ContentLoadingProgressBar loadingProgressBar;

    public TvLivePlayerFragment() {
    }

    public static TvLivePlayerFragment newInstance() {
        return new TvLivePlayerFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.player_fragment, container, false);

        // Both are looked up from the inflated layout and may be null; fragmentSelected does
        // nothing until both are present.
        tvShowsRecentFragment = (TvShowsRecentHorizontalFragment) getChildFragmentManager().findFragmentById(R.id.fragment_recent_shows);
        tvShowsFullFragment = (TvShowsFullFragment) getChildFragmentManager().findFragmentById(R.id.fragment_full_lineup);

        // Empty strings rather than nulls, so an analytics call made before any current show is
        // cached logs an empty name.
        mSelectedMedia = new TvShowItem();
        mSelectedMedia.show_name = "";
        mSelectedMedia.thumbnail_url = "";
        mSelectedMedia.description = "";
        mSelectedMedia.schedule_text = "";

        loadingProgressBar = (ContentLoadingProgressBar) rootView.findViewById(R.id.loading_progress_bar);
        loadingProgressBar.setVisibility(View.GONE);

        mTitleView = (TextView) rootView.findViewById(R.id.textView1);
        mAuthorView = (TextView) rootView.findViewById(R.id.textView3);
        mLoading = (ProgressBar) rootView.findViewById(R.id.progressBar1);

        mControllers = rootView.findViewById(R.id.controllers);

        mAquery = new AQuery(getContext());
        mCoverArt = (ImageView) rootView.findViewById(R.id.coverArtView);
        // A listener with no action makes the cover art clickable, so taps on it are consumed
        // there.
        mCoverArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        mPlayButtonsLayout = (LinearLayout) rootView.findViewById(R.id.play_buttons_layout);

        mPlayCircle = (ImageButton) rootView.findViewById(R.id.play_circle);
        // Plain play opens the live player with no resume extra. It logs the placeholder show
        // name, which is empty unless mSelectedMedia is changed.
        mPlayCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilitiesAnalytics.logAnalytics(getContext(), "PlayVideoLiveTV", mSelectedMedia.show_name);

                Intent intent = new Intent(getActivity(), TvLivePlayerActivity.class);
                getActivity().startActivity(intent);
            }
        });
        mPlayFromStartCircle = (ImageButton) rootView.findViewById(R.id.play_from_beginning_circle);
        mPlayFromStartCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics name takes the first available of three sources, each overriding
                // the last: the placeholder name, then master_series, then tv_show.show_name.
                String analyticsShowName = mSelectedMedia.show_name;
                // -1 means no offset. Only a value of zero or more is put into the intent.
                long timeOffset = -1;

                CurrentTvShowItem currentTvShowItem = APICachedData.getData().currentTvShow;
                if (currentTvShowItem != null) {
                    analyticsShowName = currentTvShowItem.master_series;
                    // prefer tv_show.show_name when available
                    if (currentTvShowItem.tv_show != null) {
                        analyticsShowName = currentTvShowItem.tv_show.show_name;
                    }

                    String air = currentTvShowItem.air_at;
                    // strip the trailing " UTC" so the string matches the format below
                    air = air.replace(" UTC", "");

                    // The pattern matches air_at once " UTC" is removed. Setting the formatter's
                    // zone to UTC makes the parsed Date the correct instant.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Calendar calendar = Calendar.getInstance();
                    Date nowDate = calendar.getTime();

                    // If parsing fails, this Date stays the moment it was created, which is not
                    // before nowDate. The difference is then zero or negative, and no offset is
                    // sent.
                    Date convertedDate = new Date();
                    try {
                        convertedDate = sdf.parse(air);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    long difference = nowDate.getTime() - convertedDate.getTime();

                    // An offset is set only for a show that began within the last three hours.
                    // Example: air_at one hour ago gives a difference of 3,600,000, so the offset
                    // is 10,800,000 - 3,600,000 = 7,200,000. Shows that have not started yet, or
                    // began more than three hours ago, keep -1.
                    if (difference > 0) {
                        if (difference <= THREE_HOURS) {
                            timeOffset = THREE_HOURS - (difference);
                        }
                    }
                }

                UtilitiesAnalytics.logAnalytics(getContext(), "PlayVideoLiveTV_FromStart", analyticsShowName);
                Intent intent = new Intent(getActivity(), TvLivePlayerActivity.class);
                if (timeOffset >= 0) {
                    intent.putExtra(TvLivePlayerActivity.STATE_RESUME_POSITION, timeOffset);
                }
                getActivity().startActivity(intent);
            }
        });

        // Starts with the play buttons and cover art shown and the player controls hidden.
        mPlayButtonsLayout.setVisibility(View.VISIBLE);
        mControllers.setVisibility(View.GONE);
        mCoverArt.setVisibility(View.VISIBLE);

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        return rootView;
    }

    /**
     * Skips the work until both child lists exist. It refetches when the last request is over
     * 600000 ms (ten minutes) old or either cached list is empty; for example, a request made 11
     * minutes ago triggers a new one. Both lists are redrawn from the cache at once, and any new
     * fetch redraws them again through callback.
     */
    @Override
    public void fragmentSelected() {
        super.fragmentSelected();

        // skip until the child fragments are set up
        if (tvShowsRecentFragment == null || tvShowsFullFragment == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // if time is old or if we dont have any data, then fetch
        if ((currentTime - APICachedData.getData().timeOfNetworkRequestTvShows > 600000L)
                || APICachedData.getData().tvShowPlayList.size() == 0 || APICachedData.getData().tvShowList.size() == 0) {
            startTvShowsRequest();
        }

        tvShowsRecentFragment.updateItems();
        tvShowsFullFragment.updateItems();

        // The current show is requested on every selection, whether or not the show lists were
        // refetched.
        startCurrentTvShowsRequest();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Unlike the play-from-start handler, this uses master_series even when tv_show is present.
     */
    private String getAnalyticsShowName() {
        String analyticsShowName = mSelectedMedia.show_name;
        CurrentTvShowItem currentTvShowItem = APICachedData.getData().currentTvShow;
         if (currentTvShowItem != null){
             analyticsShowName = currentTvShowItem.master_series;
        }
        return analyticsShowName;
    }

    /**
     * Reads title and schedule from the cached current show. It leaves the views unchanged until a
     * show with tv_show has been stored.
     */
    private void updateMetadata() {
        CurrentTvShowItem currentTvShowItem = APICachedData.getData().currentTvShow;
        if (currentTvShowItem == null || currentTvShowItem.tv_show == null){
            return;
        }

        mTitleView.setText(APICachedData.getData().currentTvShow.tv_show.show_name);

        mAuthorView.setText(APICachedData.getData().currentTvShow.tv_show.schedule_text);
    }

    @Override
    public void onEpisodeClicked(String episodeMediaId) {
        if (episodeMediaId != null) {
            List<TvShowPlaylistItem> listOfItems = APICachedData.getData().tvShowPlayList;

            // find the clicked episode
            for (TvShowPlaylistItem tvShowItem : listOfItems) {
                for (TvShowPlaylistItem.Playlist playlistItem : tvShowItem.playlist) {
                    if (episodeMediaId.equals(playlistItem.mediaid)) {
                        Intent intent = VideoPlayerActivity.newIntent(getActivity(), playlistItem, "");
                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    public void onShowClicked(int index) {
        // The index is used directly on the cached playlist list, so List.get throws if it is out
        // of range. The show is then resolved through the playlist's feedid.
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

    // show the artwork or not
    private void setCoverArtStatus(String url) {
        if (url == null || "".equals(url)) {
            mCoverArt.setVisibility(View.GONE);
        } else {
            mAquery.id(mCoverArt).image(url);
            mCoverArt.setVisibility(View.VISIBLE);
        }
    }

    private void startTvShowsRequest() {
        // The time is stamped when the request starts, not when it succeeds, so a failed request
        // still holds off the age-based refetch. The lists cleared below stay empty in that case,
        // though, so fragmentSelected still refetches.
        APICachedData.getData().timeOfNetworkRequestTvShows = System.currentTimeMillis();
        // reset list of tv shows so cant get duplicates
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
                        // Sorted in place by TvShowItem's natural order before being cached.
                        Collections.sort(receivedItems);
                        APICachedData.getData().receivedTvShowItems(receivedItems);

                        Context context = getContext();
                        // for each TvShowItem, fetch the currentTvShowPlaylist items to get their names
                        for (TvShowItem item : receivedItems) {
                            // Feed choice: jw_playlist_id by default, replaced by a non-empty free
                            // feed URL, and for premium accounts replaced again by the signed
                            // premium feed when that is non-empty.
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

                            // Every fetch starts at offset 1 for its first page.
                            final int firstPageOffset = 1;
                            TvPlaylistFetcher tvPlaylistFetcher =
                                    new TvPlaylistFetcher(url, firstPageOffset, TvLivePlayerFragment.this);
                            tvPlaylistFetcher.execute();
                        }
                    }
                }
            }

            // Failures are ignored; the cache keeps the lists cleared when the request started.
            @Override
            public void onFailure(Call<PremiumTvShowList> call, Throwable throwable) {
            }
        };

        tvShowsCall.enqueue(tvShowsCallback);
    }

    private void startCurrentTvShowsRequest() {
        Call<CurrentTvShowItem> currentTvShowCall = APIFactoryPremium.getAPI(getActivity()).currentTvShow();
        Callback<CurrentTvShowItem> currentTvShowCallback = new Callback<CurrentTvShowItem>() {
            @Override
            public void onResponse(Call<CurrentTvShowItem> call, Response<CurrentTvShowItem> response) {
                CurrentTvShowItem currentTvShowItem = response.body();
                // Only a successful reply with a tv_show replaces the cached current show;
                // otherwise the previous one and the current views stay.
                if (currentTvShowItem != null && currentTvShowItem.success && currentTvShowItem.tv_show != null) {
                    APICachedData.getData().currentTvShow = currentTvShowItem;

                    setCoverArtStatus(currentTvShowItem.tv_show.imageURL());

                    // update the items
                    updateMetadata();
                }
            }

            @Override
            public void onFailure(Call<CurrentTvShowItem> call, Throwable throwable) {
            }
        };

        currentTvShowCall.enqueue(currentTvShowCallback);
    }

    /**
     * Runs once per fetched playlist. It adds the playlist to the cache first, then posts the
     * child-list refresh with runOnUiThread because views must be touched on the UI thread.
     * Nothing is posted once the fragment has no activity.
     */
    @Override
    public void callback(TvShowPlaylistItem tvShowPlaylist) {

        // add the TvShowPlaylistItem we fetched
        APICachedData.getData().receivedTvShowPlaylist(tvShowPlaylist);

        // make sure we are still attached to an activity
        if (this != null && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tvShowsRecentFragment.updateItems();
                    tvShowsFullFragment.updateItems();
                }
            });
        }
    }
}
