/*
 * Robolectric tests that drive the main screen's news grid, the swiping story reader and the
 * single-article screen through their views, checking shown texts, started intents and the shared
 * post cache. The grid, the reader and the assertions all read one static list,
 * APICachedData.getData().newsItemList, so the tests wait on its size: 20 after the first page, 40
 * after the second, 45 after the last five. Helpers build the main screen, scroll a list to a
 * position and lay it out, and find the reader's current page among its fragments. Loads that
 * finish off the main looper are awaited by polling through AppTestSupport.waitUntil, not by
 * idling.
 */
package com.drarilio;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import com.drarilio.account.Account;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.NewsItem;
import com.drarilio.blazeandroidlib.networking.ServerSettings;
import com.drarilio.blazeandroidlib.networking.premium.PremiumSession;
import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2 (news grid), 3 (story reader) and 5 (article), from the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {

    /**
     * Default time zone from before the test, kept so tearDown can put it back; while a test runs
     * it is UTC, so formatted dates such as the article's time do not depend on the machine.
     */
    private TimeZone zone;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
        // Must be read before the override below, or tearDown would restore UTC instead of the
        // machine's zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        // Without this, later tests in the same JVM would inherit UTC.
        TimeZone.setDefault(zone);
    }

    /**
     * The live list the app fills, not a copy taken at call time; one test adds posts to it
     * directly.
     */
    private static List<NewsItem> cache() {
        return APICachedData.getData().newsItemList;
    }

    /**
     * Polls until the cache holds exactly size posts, so a wait for 20 after 45 passes only once a
     * refresh has emptied the list and refilled the first page.
     */
    private static void waitForCache(final int size) throws Exception {
        AppTestSupport.waitUntil(size + " posts cached", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache().size() == size;
            }
        });
    }

    /**
     * The view at position of a list, scrolled to and laid out.
     */
    private static View itemAt(RecyclerView list, int position) {
        // scrollToPosition only asks for the scroll; idling the main looper lets layout run so the
        // holder exists, otherwise findViewHolderForAdapterPosition returns null and the next line
        // throws.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The main screen with the first news page in its grid.
     */
    private static DrariLioActivity mainWithNews() throws Exception {
        DrariLioActivity main = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        waitForCache(20);
        return main;
    }

    /**
     * Pulls the grid down: the layout shows its spinner and, once the spinner has settled (drawn
     * by the device, which Robolectric does not do), hands the pull to its listener.
     */
    private static void pull(SwipeRefreshLayout swipe) throws Exception {
        // setRefreshing(true) only shows the spinner and does not call the refresh listener, so
        // the listener is read from the layout's private field and called directly, as a finger
        // pull would.
        swipe.setRefreshing(true);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /**
     * One walk through the grid: first cards, paging by scrolling, pull-to-refresh, a reselect
     * after the refresh interval, then a card tap.
     */
    @Test
    public void newsGridPagesRefreshesAndOpensTheReaderAtTheCard() throws Exception {
        DrariLioActivity main = mainWithNews();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view);
        assertEquals("Council approves new budget for city transit", AppTestSupport.visibleTexts(itemAt(grid, 0)).get(0));
        assertEquals("Video: Highlights from the governor's debate", AppTestSupport.visibleTexts(itemAt(grid, 1)).get(0));
        // The second card is the video post, so its play icon is visible.
        assertEquals(View.VISIBLE, itemAt(grid, 1).findViewById(R.id.play_video_image_view).getVisibility());

        // scrolling near the end of the first page asks for the second
        for (int i = 0; i < 20 && cache().size() < 40; i++) {
            grid.scrollBy(0, 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitForCache(40);
        assertEquals(40, grid.getAdapter().getItemCount());
        // Index 21 is the second post of the second page, since the first page fills indices 0 to
        // 19.
        assertEquals("Tech startup hires 200 at its new campus", cache().get(21).post_title);
        // and near the end of the second for the last five
        for (int i = 0; i < 40 && cache().size() < 45; i++) {
            grid.scrollBy(0, 400);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        waitForCache(45);

        // pulling down at the top starts over at the first page
        grid.scrollToPosition(0);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh);
        pull(swipe);
        waitForCache(20);
        // The spinner is cleared once the first page is back, and the adapter drops the 25 extra
        // cards.
        assertFalse(swipe.isRefreshing());
        assertEquals(20, grid.getAdapter().getItemCount());

        // reselected after ten minutes, the grid starts over and binds none of the dropped cards
        Field requested = NewsGridActivity.class.getDeclaredField("timeOfNetworkRequest");
        requested.setAccessible(true);
        requested.set(null, 1L);
        BottomNavigationView bottomBar = (BottomNavigationView) main.findViewById(R.id.bottomBar);
        // Leaving for the channels tab and coming back reselects the news tab.
        bottomBar.findViewById(R.id.tab_channels).performClick();
        bottomBar.findViewById(R.id.tab_news).performClick();
        // Scrolling while the first page is fetched again is the case the comment above names.
        grid.scrollBy(0, 2000);
        waitForCache(20);
        grid.scrollToPosition(0);

        // The card at position 2 starts the reader with that position; -1 as the default tells a
        // missing extra apart from 0.
        itemAt(grid, 2).findViewById(R.id.card_view).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsSlideActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra(NewsSlideActivity.EXTRA_NEWS_ITEM_POSITION, -1));
    }

    /**
     * The story reader as the grid's card at position opens it.
     */
    private static NewsSlideActivity readerAt(int position) throws Exception {
        // Robolectric records the started intent but does not start it, so the reader is built
        // here from that intent.
        DrariLioActivity main = mainWithNews();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.recycler_view);
        itemAt(grid, position).findViewById(R.id.card_view).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        NewsSlideActivity reader = Robolectric.buildActivity(NewsSlideActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return reader;
    }

    /**
     * The page the reader shows.
     */
    private static View page(NewsSlideActivity reader) {
        // The pager keeps neighbouring page fragments alive too, so the current page is the
        // fragment whose post ID matches the cached post at the pager's current item; fragments
        // without a view are skipped, and null means none matched.
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        String id = cache().get(pager.getCurrentItem()).ID;
        for (Fragment fragment : reader.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NewsSlidePageFragment && fragment.getView() != null
                    && NewsItem.unmarshall(fragment.getArguments()).ID.equals(id)) {
                return fragment.getView();
            }
        }
        return null;
    }

    private static void swipeTo(NewsSlideActivity reader, int position) {
        ((ViewPager) reader.findViewById(R.id.pager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Taps a view on the current page, then idles so the tap's effects (page change, player start)
     * have run.
     */
    private static void tapOnPage(NewsSlideActivity reader, int id) {
        page(reader).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void storyReaderShowsPostsPagesSharesAndPlays() throws Exception {
        // Opens the reader on the third card, the bakery post.
        NewsSlideActivity reader = readerAt(2);
        final ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        NewsItem bakery = cache().get(2);
        // Whole days by integer division, the number the page shows before "d": 3.7 days since the
        // post gives 3, shown as "3d".
        long days = (System.currentTimeMillis() - bakery.post_date_gmt.getTime()) / (24 * 60 * 60 * 1000);
        assertEquals(2, pager.getCurrentItem());
        List<String> texts = AppTestSupport.visibleTexts(page(reader));
        assertEquals(Arrays.asList("Local bakery chain expands to three new towns", "Lena Fischer", "14", days + "d",
                "Recommended for you", "Recommendation 1", "Sponsored"), texts.subList(0, 7));
        // The post body is loaded into the page's WebView with loadDataWithBaseURL, so its HTML is
        // read from the last such call.
        String body = shadowOf((WebView) page(reader).findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("<p>The family-owned chain will open its new stores by the end of spring.</p>"));

        // the next arrow opens the podcast: its stream goes to the audio controls, its play shows them
        String stream = cache().get(3).soundcloudURL();
        // Registers the podcast stream with the media player shadow as 125000 ms long (the "2:05"
        // below) with no preparation delay; the shadow refuses sources it has not been told about.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(reader, Uri.parse(stream)), new ShadowMediaPlayer.MediaInfo(125000, 0));
        tapOnPage(reader, R.id.right_image_view);
        // The right arrow moves the pager one post forward, and the podcast page hands its stream
        // to the shared audio controls.
        assertEquals(3, pager.getCurrentItem());
        assertEquals(stream, AudioControlsData.getData().dataSourceStream);
        tapOnPage(reader, R.id.play_circle);
        View controls = reader.findViewById(R.id.audio_controls_fragment);
        assertTrue(AppTestSupport.visibleTexts(controls).containsAll(Arrays.asList(
                "Podcast", "Podcast: What rising rates mean for your mortgage", "2:05")));

        // back, then a swipe to the video: its play opens the full-screen player
        tapOnPage(reader, R.id.left_image_view);
        // The left arrow goes back to the bakery post; the swipe then lands on the video at
        // position 1.
        assertEquals(2, pager.getCurrentItem());
        swipeTo(reader, 1);
        tapOnPage(reader, R.id.play_circle);
        Intent video = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoPlayerFullScreenActivity.class.getName(), video.getComponent().getClassName());
        // The full-screen player gets the post title as a string extra.
        assertEquals("Video: Highlights from the governor's debate", video.getStringExtra("EXTRA_VIDEO_TITLE"));

        reader.findViewById(R.id.share_image_view).performClick();
        // Share starts a chooser, so the sent intent, and the post's link in it, is the chooser's
        // EXTRA_INTENT.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.publisher.example/video/highlights-from-the-governor-s-debate",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // near the end of the cached posts the next page comes in
        swipeTo(reader, 19);
        waitForCache(40);
        // The pager's adapter picks up the new posts after the cache does, so both counts are
        // waited for before position 20 exists.
        AppTestSupport.waitUntil("40 pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager.getAdapter().getCount() == 40;
            }
        });
        swipeTo(reader, 20);
        // Position 20 is the first post of the second page.
        assertEquals("Astronomers spot a comet visible without a telescope", AppTestSupport.visibleTexts(page(reader)).get(0));
    }

    /**
     * Opens an article from a channel row rather than from the grid.
     */
    @Test
    public void articleFromAChannelRowShowsTheStory() throws Exception {
        DrariLioActivity main = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        BottomNavigationView bottomBar = (BottomNavigationView) main.findViewById(R.id.bottomBar);
        bottomBar.findViewById(R.id.tab_channels).performClick();
        // Idle so the channels screen is built and its rows request their data.
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView rows = (RecyclerView) main.findViewById(R.id.recyclerview_rootview);
        AppTestSupport.waitUntil("the channel rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five channel rows are expected once loaded.
                return rows.getAdapter().getItemCount() == 5;
            }
        });
        // rows in name order: Politics is the fourth, its newest post an article
        View politics = itemAt(rows, 3);
        itemAt((RecyclerView) politics.findViewById(R.id.recyclerView_row), 0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // An article post opens the single-article screen, not the swiping reader.
        assertEquals(NewsActivity.class.getName(), intent.getComponent().getClassName());

        NewsActivity article = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View content = article.findViewById(android.R.id.content);
        // The content's visible texts, in order: title, author, date in UTC, and an ad unit's
        // label.
        assertEquals(Arrays.asList("Council approves new budget for city transit", "Maria Chen", "Jan 20, 3:00 pm",
                "Mobile App Below Article Thumbnails - Android"), AppTestSupport.visibleTexts(content));
        // The header image URL is built from the current server address, so it follows
        // ServerSettings.serverAddress.
        assertEquals(ServerSettings.serverAddress + "wp-content/uploads/2018/01/council-approves-new-budget-for-city-transit-768x432.jpg",
                ((SimpleDraweeView) article.findViewById(R.id.image_view)).getImageURI());
        String body = shadowOf((WebView) article.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("<p>The city council voted 7-2 to fund two new bus lines and longer weekend service.</p>"));
        // The body carries the tweet-embedding script tag along with the article's paragraphs.
        assertTrue(body.contains("src=\"https://platform.twitter.com/widgets.js\""));
        assertTrue(AppTestSupport.visibleTexts(article.getSupportActionBar().getCustomView()).contains("News"));

        // Share sits in the action bar's custom view; as above, the link is in the chooser's
        // EXTRA_INTENT.
        article.getSupportActionBar().getCustomView().findViewById(R.id.share_image_view).performClick();
        Intent share = shadowOf(article).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.publisher.example/news/2018/01/20/council-approves-new-budget-for-city-transit",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /**
     * A refresh that fails must still stop the spinner, and a later pull must recover.
     */
    @Test
    public void gridRefreshWithoutTheServerStopsTheSpinnerAndTheNextPullFillsIt() throws Exception {
        DrariLioActivity main = mainWithNews();
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipe_refresh);
        // Kept to restore the static address before the second pull.
        String server = ServerSettings.serverAddress;
        // nothing listens on port 1 of this machine
        ServerSettings.serverAddress = "http://127.0.0.1:1/";
        pull(swipe);
        // the emptied grid binds none of the dropped cards while the answer is out
        ((RecyclerView) main.findViewById(R.id.recycler_view)).scrollBy(0, 2000);
        AppTestSupport.waitUntil("the spinner to stop", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !swipe.isRefreshing();
            }
        });
        // After the failure the grid stays empty rather than showing the old cards again.
        assertEquals(0, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // The address is static state, so it must be restored before the second pull can reach the
        // server.
        ServerSettings.serverAddress = server;
        pull(swipe);
        waitForCache(20);
        assertFalse(swipe.isRefreshing());
    }

    /**
     * A minimal cached post with the given ID and type, dated age milliseconds before now; the
     * reader's age label comes from post_date_gmt.
     */
    private static NewsItem post(String id, String type, long age) {
        NewsItem item = new NewsItem();
        item.ID = id;
        item.post_type = type;
        item.post_title = "Post " + id;
        item.post_name = "post-" + id;
        item.post_content = "<p>Body " + id + "</p>";
        item.post_date_gmt = new Date(System.currentTimeMillis() - age);
        return item;
    }

    /**
     * A premium login, three posts added straight to the cache, and a reader opened with no
     * position.
     */
    @Test
    public void readerShowsAgesInTheirUnitsOmnyPodcastsAndNoRecommendationsWhenLoggedIn() throws Exception {
        PremiumSession session = new PremiumSession();
        session.api_token = "token";
        // A bare Activity serves only as the context the login call needs.
        Account.getInstance().logInPremium(Robolectric.buildActivity(Activity.class).get(), session, "secret");
        // 3 h 50 min old, shown as "3h"; whole hours cut down, not rounded.
        NewsItem podcast = post("3", "podcast", 3 * 60 * 60 * 1000 + 50 * 60 * 1000);
        podcast.omny_studio_program_id = "program";
        podcast.omny_studio_clip_id = "clip";
        // Ages of 30 s and 5 min 20 s, asserted below as "1m" and "5m".
        cache().addAll(Arrays.asList(post("1", "post", 30 * 1000), post("2", "post", 5 * 60 * 1000 + 20 * 1000), podcast));

        // started without a position, as a card whose story is not cached starts it
        NewsSlideActivity reader = Robolectric.buildActivity(NewsSlideActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Logged in, the page shows only these three texts, with none of the recommendation and
        // sponsored rows the logged-out reader shows.
        assertEquals(Arrays.asList("Post 1", "0", "1m"), AppTestSupport.visibleTexts(page(reader)));
        assertEquals(View.GONE, page(reader).findViewById(R.id.attribution_view).getVisibility());
        swipeTo(reader, 1);
        assertEquals(Arrays.asList("Post 2", "0", "5m"), AppTestSupport.visibleTexts(page(reader)));
        swipeTo(reader, 2);
        assertEquals(Arrays.asList("Post 3", "0", "3h"), AppTestSupport.visibleTexts(page(reader)));
        // A podcast with Omny Studio program and clip IDs hands its omnystudioURL stream, not a
        // SoundCloud one, to the audio controls.
        assertEquals(podcast.omnystudioURL(), AudioControlsData.getData().dataSourceStream);
    }
}
