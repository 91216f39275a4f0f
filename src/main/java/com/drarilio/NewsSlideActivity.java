/*
 * Shows the cached news stories one per page in a swipeable pager, plays podcast audio for the
 * selected story, shares the current story and keeps the screen full screen. NewsSlidePagerAdapter
 * works from its own copy of APICachedData's list, which only refreshList updates. Selecting a
 * page hides the audio controls and calls loadMoreItems. Near the end of the cached list, that
 * call fetches the next page of stories, appends the response to the cache on the UI thread and
 * refreshes the pager copy. The newsLoading flag allows one request at a time, and system UI
 * visibility changes update bottomNavBarsVisible and rebuild the pages at the same position.
 */
package com.drarilio;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.NewsItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class NewsSlideActivity extends AudioControlsBaseActivity {

    /**
     * Index into APICachedData's news list of the story to open first.
     */
    public static final String EXTRA_NEWS_ITEM_POSITION = "EXTRA_NEWS_ITEM_POSITION";
    public static final String EXTRA_BOTTOM_NAV_VISIBLE = "EXTRA_BOTTOM_NAV_VISIBLE";

    /**
     * Page size for each fetch; loadMoreItems also uses a tenth of it as its look-ahead margin.
     */
    private static final int NEWS_LIST_ITEMS_PER_PAGE = 20;

    /**
     * True from the start of a fetch until its response is handled or it fails; loadMoreItems
     * starts nothing while it is set.
     */
    private boolean newsLoading = false;
    private boolean bottomNavBarsVisible = false;
    private ViewPager mPager;
    private NewsSlidePagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_slide);

        UtilitiesAnalytics.logAnalyticsScreen(this, "News Slide");

        // Marks the shared audio controls as not being the radio screen before any stream is set.
        audio_controls_fragment.setRadioScreen(false);

        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        // The adapter copies the cache when it is constructed, so the pager starts with every
        // story loaded so far.
        mPagerAdapter = new NewsSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Listener-local flag, so the forced selection below runs only once.
            Boolean first = true;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Trigger page selection once for the initially shown page
                if (first && positionOffset == 0f && positionOffsetPixels == 0) {
                    onPageSelected(position);
                    first = false;
                }
            }

            @Override
            public void onPageSelected(int position) {
                ArrayList<NewsItem> newsItemList = APICachedData.getData().newsItemList;
                // Guards against an empty cache and against a position past its end, since the
                // pager's own copy can differ from the cache.
                if (newsItemList != null && newsItemList.size() > 0 && position < newsItemList.size()) {
                    NewsItem newsItem = APICachedData.getData().newsItemList.get(position);

                    if (newsItem.getPostType() == NewsItem.PostType.Podcast) {
                        // SoundCloud is preferred; the Omny Studio URL is used only when there is
                        // no SoundCloud track id, and when neither id is present no stream is set.
                        if (newsItem.soundcloud_track_id != null) {
                            audio_controls_fragment.setDataSourceStream(newsItem.soundcloudURL(), newsItem.post_title);
                        } else if (newsItem.omny_studio_clip_id != null) {
                            audio_controls_fragment.setDataSourceStream(newsItem.omnystudioURL(), newsItem.post_title);
                        }
                    }

                    // Controls are hidden on every page change, podcast or not; updateFullScreen
                    // can show them again.
                    setAudioControlsVisibility(View.GONE);
                    loadMoreItems();
                }
            }
        });
        // Without the extra, the pager stays on its first page.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().hasExtra(EXTRA_NEWS_ITEM_POSITION)) {
            int position = getIntent().getExtras().getInt(EXTRA_NEWS_ITEM_POSITION);
            mPager.setCurrentItem(position);
        }

        ImageView back_image_view = (ImageView)findViewById(R.id.back_image_view);
        back_image_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        View.OnClickListener shareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pager index is used directly as an index into the cache, so the shared story
                // is the cached item at the current page.
                int position = mPager.getCurrentItem();
                NewsItem newsItem = APICachedData.getData().newsItemList.get(position);

                String shareURL = newsItem.shareURL();
                String imageURL = newsItem.thumbnail;

                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Check out this story I found on DrariLio!");
                share.putExtra(Intent.EXTRA_TEXT, shareURL);
                share.putExtra(Intent.EXTRA_STREAM, imageURL);
                startActivity(Intent.createChooser(share, "Share News"));
            }
        };
        ImageView share_image_view = (ImageView)findViewById(R.id.share_image_view);
        share_image_view.setOnClickListener(shareListener);

        View decorView = getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The bar counts as visible when the hide-navigation flag is clear.
                if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                    bottomNavBarsVisible = true;
                } else {
                    bottomNavBarsVisible = false;
                }

                int currentPosition = mPager.getCurrentItem();
                // re-attach the adapter so the pages are rebuilt, keeping the current position
                mPager.setAdapter(mPagerAdapter);
                mPager.setCurrentItem(currentPosition);
            }
        });

        fullScreenCall();
    }

    public void fullScreenCall() {
        // API 12 to 18 hide the navigation bar until the next touch. API 19 and later use
        // immersive sticky mode, where swiped-in bars hide again by themselves.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
            View v = this.getWindow().getDecorView();
            v.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for new api versions.
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public boolean getBottomNavBarsVisible() {
        return bottomNavBarsVisible;
    }

    /**
     * Moves forward one page and then checks whether more stories are needed.
     */
    public void nextPage() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);

        loadMoreItems();
    }

    public void previousPage() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    public void loadMoreItems() {
        int totalItemCount = APICachedData.getData().newsItemList.size();

        if (!newsLoading) {
            // With 20 per page the margin is 20/10 = 2. With 20 stories cached, page 18 gives 20,
            // which is not over 20, so nothing is fetched; page 19 gives 21 and starts a request.
            if (mPager.getCurrentItem() + NEWS_LIST_ITEMS_PER_PAGE/10 > totalItemCount) {
                startNewsItemRequest();
            }
        }
    }

    public void setAudioControlsVisibility(int visibility) {
        // If a transaction throws IllegalStateException, such as a commit after the activity's
        // state was saved, it is dropped and the controls keep their visibility.
        try {
            if (visibility == View.GONE) {
                getSupportFragmentManager().beginTransaction().hide(audio_controls_fragment).commit();
            } else {
                getSupportFragmentManager().beginTransaction().show(audio_controls_fragment).commit();
            }
        } catch (IllegalStateException e) {

        }
    }

    public void pauseAudio() {
        audio_controls_fragment.pauseFromExternal();
    }

    // shows the audio controls only outside full screen, for podcasts or while audio is playing
    public void updateFullScreen(boolean isFullScreen) {
        // Reads the cached story at the pager's current index, so the cache must hold an item
        // there.
        NewsItem newsItem = APICachedData.getData().newsItemList.get(mPager.getCurrentItem());

        if (!isFullScreen && (newsItem.getPostType() == NewsItem.PostType.Podcast || audio_controls_fragment.isPlaying())) {
            audio_controls_fragment.getView().setVisibility(View.VISIBLE);
        } else {
            audio_controls_fragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     A pager adapter that shows one NewsSlidePageFragment per cached news item.
     */
    private class NewsSlidePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Snapshot of the cache; getCount and getItem use only this copy, so new stories appear
         * only after refreshList.
         */
        private ArrayList<NewsItem> newsItemList = new ArrayList<>();

        public NewsSlidePagerAdapter(FragmentManager fm) {
            super(fm);
            refreshList();
        }

        public void refreshList() {
            newsItemList.clear();
            for (NewsItem newsItem : APICachedData.getData().newsItemList) {
                newsItemList.add(newsItem);
            }
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            NewsItem newsItem = newsItemList.get(position);
            // FragmentStatePagerAdapter calls this for each page it needs and may destroy
            // fragments that leave the screen, so a new fragment is built on each call.
            return NewsSlidePageFragment.create(newsItem);
        }

        @Override
        public int getCount() {
            return newsItemList.size();
        }
    }

    private void startNewsItemRequest() {
        newsLoading = true;

        // The current cache size is the offset; for example, with 40 stories cached, the request
        // asks for 20 items starting at 40.
        int offset = APICachedData.getData().newsItemList.size();
        Call<List<NewsItem>> call = APIFactory.getAPI(this).listNewsItems(NEWS_LIST_ITEMS_PER_PAGE, offset);
        retrofit2.Callback<List<NewsItem>> callback = new retrofit2.Callback<List<NewsItem>>() {
            @Override
            public void onResponse(Call<List<NewsItem>> call, Response<List<NewsItem>> response) {
                final List<NewsItem> newsItemList = response.body();
                if (NewsSlideActivity.this != null) {
                    // The cache and the pager copy are updated on the UI thread, and newsLoading
                    // is cleared only after both.
                    NewsSlideActivity.this.runOnUiThread(new Runnable() {
                        public void run() {
                            APICachedData.getData().receivedNewsItems(newsItemList);

                            if (mPagerAdapter != null) {
                                mPagerAdapter.refreshList();
                            }

                            newsLoading = false;
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<List<NewsItem>> call, Throwable t) {
                // Clears the flag so that a later page change can retry.
                newsLoading = false;
            }
        };
        call.enqueue(callback);
    }

}
