/*
 * Lists the posts of a single channel. newIntent packs the channel's id, image URL and name into
 * extras. onCreate reads them back, titles the toolbar, shows the header image at SmallStory size
 * and sends one detail request for 20 posts starting at channelListOffset. The response's posts
 * are merged into newsItems and handed to the adapter, and a new layout pass is requested. Taps on
 * posts come back through the listener and open a video, podcast or news screen.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.ChannelDetail;
import com.drarilio.blazeandroidlib.networking.ChannelItem;
import com.drarilio.blazeandroidlib.networking.NewsItem;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A list of content for a single channel item
 */
public class DiscoverDetailActivity extends BaseActivity implements NewsListInterface  {

    public NewsItemAdapter adapter;
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private RecyclerView item_list;
    private boolean newsLoading = false;
    /**
     * These extra keys are shared by newIntent and onCreate; changing one side alone makes
     * onCreate read null.
     */
    private final static String EXTRA_CHANNEL_ID = "EXTRA_CHANNEL_ID";
    private final static String EXTRA_TITLE = "EXTRA_TITLE";
    private final static String EXTRA_IMAGE_URL = "EXTRA_IMAGE_URL";
    private String channelId;
    /**
     * Starts at 0, so the single request covers posts 0 to 19.
     */
    private int channelListOffset = 0;
    private final static int CHANNEL_LIST_ITEMS_PER_PAGE = 20;
    private CoordinatorLayout activity_discover_detail;

    public static Intent newIntent(Context context, ChannelItem channelItem) {
        Intent intent = new Intent(context, DiscoverDetailActivity.class);
        intent.putExtra(EXTRA_CHANNEL_ID, channelItem.id);
        intent.putExtra(EXTRA_IMAGE_URL, channelItem.imageURL());
        intent.putExtra(EXTRA_TITLE, channelItem.name);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtilitiesAnalytics.logAnalyticsScreen(this, "ChannelDetail");
        setContentView(R.layout.activity_discover_detail);

        Intent intent = getIntent();
        channelId = intent.getStringExtra(EXTRA_CHANNEL_ID);
        String imageURL = intent.getStringExtra(EXTRA_IMAGE_URL);
        String title = intent.getStringExtra(EXTRA_TITLE);
        setupToolbar(title);

        activity_discover_detail = (CoordinatorLayout) findViewById(R.id.activity_discover_detail);
        item_list = (RecyclerView) findViewById(R.id.item_list);
        item_list.setNestedScrollingEnabled(false);

        item_list.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets the click listener now; its items arrive later from
        // startChannelDetailRequest.
        adapter = new NewsItemAdapter(this, listener);
        item_list.setAdapter(adapter);
        startChannelDetailRequest();

        SimpleDraweeView image_view = (SimpleDraweeView) findViewById(R.id.image_view);
        String sizedImageURL = Utilities.sizeURL(imageURL, Utilities.ImageSizeClass.SmallStory);
        image_view.setImageURI(sizedImageURL);
    }

    private void receivedNewsItems(List<NewsItem> newsItemList) {
        // Each post goes through Utilities.addIfUnique into the same list the adapter is handed.
        for (NewsItem newsItem : newsItemList) {
            Utilities.addIfUnique(newsItem, newsItems);
        }
    }

    /**
     * The post type is ignored; every caller gets the same list.
     */
    @Override
    public List<NewsItem> getNewsItems(NewsItem.PostType postType) {
        return newsItems;
    }

    @Override
    public void scrolledTo(int visibleRow, NewsItem.PostType postType) {
    }

    private final NewsItemAdapter.NewsItemListener listener = new NewsItemAdapter.NewsItemListener() {
        @Override
        public void newsItemClicked(NewsItem newsItem) {
            // jw_key is checked first, so a post carrying both a video key and a SoundCloud id
            // opens the video player.
            if (newsItem.jw_key != null) {
                Intent intent = VideoPlayerActivity.newIntent(DiscoverDetailActivity.this, newsItem);
                startActivity(intent);
            } else if (newsItem.soundcloud_track_id != null) {
                Intent intent = PodcastPlayerActivity.newIntent(DiscoverDetailActivity.this, newsItem);
                startActivity(intent);
            } else {
                Intent intent = NewsActivity.newIntent(DiscoverDetailActivity.this, newsItem);
                startActivity(intent);
            }
        }
    };

    private void startChannelDetailRequest() {

        Call<ChannelDetail> call = APIFactory.getAPI(this).channelDetail(channelId, CHANNEL_LIST_ITEMS_PER_PAGE, channelListOffset);
        Callback<ChannelDetail> callback = new Callback<ChannelDetail>() {
            @Override
            public void onResponse(Call<ChannelDetail> call, Response<ChannelDetail> response) {
                ChannelDetail channelDetail = response.body();
                // A null body, as from an error response, leaves the list as it was.
                if (channelDetail == null) {
                    return;
                }
                receivedNewsItems(channelDetail.posts);
                adapter.setNewsItems(newsItems);
                // The root layout is asked to lay out again once the list has new content.
                activity_discover_detail.requestLayout();
            }
            // A failed request leaves the list empty; nothing retries it.
            @Override
            public void onFailure(Call<ChannelDetail> call, Throwable t) {
            }
        };
        call.enqueue(callback);
    }
}
