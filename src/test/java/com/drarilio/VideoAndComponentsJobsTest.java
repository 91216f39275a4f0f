package com.drarilio;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.NewsItem;
import com.drarilio.blazeandroidlib.networking.TvShowPlaylistItem;
import com.facebook.drawee.view.SimpleDraweeView;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 13 and 14: a video post opens the video player, whose play button opens the full-screen
 * player. Job 25: the news carousel, the drawer menu and the TV schedule pager, each built by a
 * caller of the test's own in an activity, as their code expects.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoAndComponentsJobsTest {

    private static final String VIDEO_TITLE = "Video: Highlights from the governor's debate";
    private static final String VIDEO_STREAM = "http://content.jwplatform.com/videos/vD01k8Qa.mp4";

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    /**
     * Job 13: the video post in the Politics row of the Channels tab opens the player on its
     * stream, with its title, author, date, body and share link; fullscreen resizes the player;
     * play opens the full-screen player.
     */
    @Test
    public void videoPostInChannelRowOpensPlayerWithItsStory() throws Exception {
        VideoPlayerActivity activity = openVideoPlayerFromChannels();

        JWPlayerView player = playerIn(activity);
        assertEquals(VIDEO_STREAM, player.getConfig().getFile());
        View toolbar = activity.getSupportActionBar().getCustomView();
        assertEquals("Video", ((TextView) toolbar.findViewById(R.id.title_text_view)).getText().toString());
        assertEquals(VIDEO_TITLE, text(activity, R.id.title_text_view));
        assertEquals("Tom Okafor", text(activity, R.id.author_text_view));
        assertTrue(text(activity, R.id.date_text_view).startsWith("Jan 20, "));
        WebView web_view = (WebView) activity.findViewById(R.id.web_view);
        assertTrue(shadowOf(web_view).getLastLoadDataWithBaseURL().data.contains("The three candidates clashed"));
        SimpleDraweeView cover = (SimpleDraweeView) activity.findViewById(R.id.cover_art_view);
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertEquals("http://content.jwplatform.com/thumbs/vD01k8Qa-240.jpg", cover.getImageURI());

        toolbar.findViewById(R.id.share_image_view).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("http://www.publisher.example/video/highlights-from-the-governor-s-debate",
                send.getStringExtra(Intent.EXTRA_TEXT));

        // the inline box is 16:9 on the short side; fullscreen makes it the whole screen, landscape
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        View box = activity.findViewById(R.id.fragment_container);
        assertEquals(shortSide, box.getLayoutParams().width);
        assertEquals((int) (shortSide * 9 / 16f), box.getLayoutParams().height);
        player.setFullscreen(true, true);
        assertEquals(longSide, box.getLayoutParams().width);
        assertEquals(shortSide, box.getLayoutParams().height);
        assertEquals(View.GONE, activity.findViewById(R.id.title_text_view).getVisibility());
        assertEquals(View.GONE, cover.getVisibility());
        player.setFullscreen(false, true);
        assertEquals(shortSide, box.getLayoutParams().width);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_text_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play_circle).getVisibility());

        activity.findViewById(R.id.play_circle).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerFullScreenActivity.class.getName(), full.getComponent().getClassName());
    }

    /**
     * Job 14: the full-screen player that the video player's play button opens plays the stream at
     * once, full screen, with the screen kept on; its back button follows the control bar, and
     * leaving fullscreen closes it.
     */
    @Test
    public void fullScreenPlayerPlaysAtOnceAndClosesWhenFullscreenEnds() throws Exception {
        VideoPlayerActivity videoPlayer = openVideoPlayerFromChannels();
        videoPlayer.findViewById(R.id.play_circle).performClick();
        Intent intent = shadowOf(videoPlayer).getNextStartedActivity();
        VideoPlayerFullScreenActivity activity =
                Robolectric.buildActivity(VideoPlayerFullScreenActivity.class, intent).setup().get();

        JWPlayerView player = playerIn(activity);
        assertEquals(VIDEO_STREAM, player.getConfig().getFile());
        assertEquals(PlayerState.PLAYING, player.getState());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        View back = activity.findViewById(R.id.back_image_view);
        assertEquals(View.VISIBLE, back.getVisibility());
        player.performClick();
        assertEquals(View.GONE, back.getVisibility());
        player.performClick();
        assertEquals(View.VISIBLE, back.getVisibility());

        player.pause();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertFalse(activity.isFinishing());
        player.setFullscreen(false, false);
        assertTrue(activity.isFinishing());
    }

    /**
     * The players' rules: a TV episode gives no share action, and a premium one hands its signed
     * stream and premium flag on; leaving fullscreen brings the cover art back only while the
     * player does not play; the full-screen back button closes that player.
     */
    @Test
    public void videoPlayersRules() throws Exception {
        // a playlist that the server does not have is told as no playlist
        final List<TvShowPlaylistItem> answers = new ArrayList<>();
        new TvPlaylistFetcher("nOsUcH00", 1, new TvPlaylistFetcher.Callback() {
            @Override
            public void callback(TvShowPlaylistItem tvShowPlaylist) {
                answers.add(tvShowPlaylist);
            }
        }).execute();
        AppTestSupport.waitUntil("the answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answers.size() == 1;
            }
        });
        assertNull(answers.get(0));

        fetchPlaylists("pR4mQ9zL");
        TvShowPlaylistItem.Playlist episode = APICachedData.getData().tvShowPlayList.get(0).playlist.get(0);
        Intent intent = VideoPlayerActivity.newIntent(RuntimeEnvironment.getApplication(), episode, "");
        ActivityController<VideoPlayerActivity> screen = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoPlayerActivity activity = screen.get();

        assertEquals(View.GONE, activity.getSupportActionBar().getCustomView().findViewById(R.id.share_image_view).getVisibility());
        assertEquals(episode.title, text(activity, R.id.title_text_view));
        JWPlayerView player = playerIn(activity);
        String stream = player.getConfig().getFile();
        assertTrue(stream.startsWith(NewsItem.videoStreamURL(episode.mediaid) + "?exp="));
        activity.findViewById(R.id.play_circle).performClick();
        Intent full = shadowOf(activity).getNextStartedActivity();
        assertTrue(full.getBooleanExtra("EXTRA_IS_PREMIUM", false));

        player.play();
        player.setFullscreen(true, true);
        player.setFullscreen(false, true);
        assertEquals(View.GONE, activity.findViewById(R.id.cover_art_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play_circle).getVisibility());

        VideoPlayerFullScreenActivity fullScreen = Robolectric.buildActivity(VideoPlayerFullScreenActivity.class, full).setup().get();
        assertEquals(stream, playerIn(fullScreen).getConfig().getFile());
        fullScreen.findViewById(R.id.back_image_view).performClick();
        assertTrue(fullScreen.isFinishing());

        // recreated, the screen holds one player
        screen.recreate();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.fragment_container)).getChildCount());
    }

    /**
     * Job 25: a news carousel, as a news screen would build it: the server's first posts as pages
     * of CarouselPagerAdapter in a CarouselViewPager, with a CarouselTabLayout on it. A page shows
     * its post's title and image; a tap hands the post to the listener; a touch on the tabs marks
     * the pager as swiped by the user; clearing empties the tabs.
     */
    @Test
    public void newsCarouselShowsPostsAndHandsTheTappedOneOn() throws Exception {
        List<NewsItem> posts = APIFactory.getAPI(RuntimeEnvironment.getApplication()).listNewsItems(5, 0).execute().body();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<NewsItem> clicked = new ArrayList<>();
        CarouselPagerAdapter adapter = new CarouselPagerAdapter(activity, new NewsItemAdapter.NewsItemListener() {
            @Override
            public void newsItemClicked(NewsItem newsItem) {
                clicked.add(newsItem);
            }
        });
        CarouselViewPager pager = new CarouselViewPager(activity);
        pager.setId(View.generateViewId());
        CarouselTabLayout tabs = new CarouselTabLayout(activity);
        tabs.carouselViewPager = pager;
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 400));
        layout.addView(tabs);
        activity.setContentView(layout);
        pager.setAdapter(adapter);
        tabs.setupWithViewPager(pager);
        for (NewsItem post : posts) {
            adapter.addNewsItem(post);
        }
        idle();

        assertEquals(5, tabs.getTabCount());
        pager.setCurrentItem(1, false);
        idle();
        View page = pageShowing(pager, posts.get(1).post_title);
        assertEquals(Utilities.sizeURL(posts.get(1).thumbnail, Utilities.ImageSizeClass.MediumStory),
                ((SimpleDraweeView) page.findViewById(R.id.image_view)).getImageURI());
        page.performClick();
        assertEquals(1, clicked.size());
        assertSame(posts.get(1), clicked.get(0));

        assertFalse(pager.userSwiped);
        tabs.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(pager.userSwiped);

        // a thumbnail on the JW host is shown as it is
        NewsItem jwPost = new NewsItem();
        jwPost.post_title = "A JW video";
        jwPost.thumbnail = "http://content.jwplatform.com/thumbs/vD01k8Qa-720.jpg";
        adapter.addNewsItem(jwPost);
        pager.setCurrentItem(5, false);
        idle();
        assertEquals(jwPost.thumbnail,
                ((SimpleDraweeView) pageShowing(pager, "A JW video").findViewById(R.id.image_view)).getImageURI());

        adapter.clearNewsItems();
        idle();
        assertEquals(0, tabs.getTabCount());
        // filled anew, the pager shows only the new post
        adapter.addNewsItem(posts.get(4));
        idle();
        assertEquals(1, pager.getChildCount());
        pageShowing(pager, posts.get(4).post_title);
    }

    /**
     * Job 25: the drawer menu, as a drawer would hold it: a list of the tabs in their order with
     * the mark on News; a tap moves the mark and hands the item to the listener, whose tag names
     * the tab that TabFragmentManager builds.
     */
    @Test
    public void drawerMenuListsTheTabsAndMarksTheTappedOne() throws Exception {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final List<Object> tabs = new ArrayList<>();
        final DrawerMenuAdapter adapter = new DrawerMenuAdapter(activity, new DrawerMenuAdapter.MenuItemListener() {
            @Override
            public void menuItemClicked(DrawerMenuAdapter.MenuItem menuItem) {
                TabFragmentManager manager = new TabFragmentManager(activity);
                tabs.add(manager.createFragment(manager.getPosition(menuItem.getFragmentTag())).fragment);
            }
        });
        RecyclerView menu = new RecyclerView(activity);
        menu.setLayoutManager(new LinearLayoutManager(activity));
        menu.setAdapter(adapter);
        activity.setContentView(menu);
        idle();

        assertEquals(Arrays.asList("News", "Channels", "Radio", "TV", "More", "My Account"), AppTestSupport.visibleTexts(menu));
        assertEquals(View.VISIBLE, menu.getChildAt(0).findViewById(R.id.selected_icon).getVisibility());
        assertEquals(View.GONE, menu.getChildAt(3).findViewById(R.id.selected_icon).getVisibility());
        menu.getChildAt(3).performClick();
        idle();
        assertSame(DrawerMenuAdapter.MenuItem.TV, adapter.getSelectedMenuItem());
        assertTrue(tabs.get(0) instanceof TvLoggedOutFragment);
        assertEquals(View.GONE, menu.getChildAt(0).findViewById(R.id.selected_icon).getVisibility());
        assertEquals(View.VISIBLE, menu.getChildAt(3).findViewById(R.id.selected_icon).getVisibility());
        menu.getChildAt(5).performClick();
        assertTrue(tabs.get(1) instanceof MyAccountFragment);

        assertSame(DrawerMenuAdapter.MenuItem.RADIO, adapter.itemWithTitle("Radio"));
        assertSame(DrawerMenuAdapter.MenuItem.NEWS, adapter.itemWithTitle("radio"));
    }

    /**
     * Job 25: the TV schedule pager, as a TV screen would hold it: two pages in a ViewPager, the
     * episodes of the last 14 days newest first and the full lineup, filled from the cached JW
     * playlists when the pager is told the data changed; an episode opens the video player.
     */
    @Test
    public void tvSchedulePagerShowsRecentEpisodesAndTheLineup() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        activity.setContentView(pager);
        TvSchedulePagerAdapter adapter = new TvSchedulePagerAdapter(activity.getSupportFragmentManager(), 2);
        pager.setAdapter(adapter);
        idle();
        assertEquals(0, ((RecyclerView) adapter.findFragment(0).getView()).getAdapter().getItemCount());

        fetchPlaylists("hT4mQ9zL", "pR4mQ9zL");
        adapter.notifyDataSetChanged();
        idle();
        // titles and dates; the clip of 400 hours ago is past the 14 days
        List<String> recent = AppTestSupport.visibleTexts(adapter.findFragment(0).getView());
        assertEquals(10, recent.size());
        assertEquals(Arrays.asList("Overnight Replay full episode: The budget vote", "Overnight Replay: Winter storm coverage",
                "Overnight Replay full episode: Interview with the mayor", "Overnight Replay: The budget vote",
                "Overnight Replay full episode: School funding debate"),
                Arrays.asList(recent.get(0), recent.get(2), recent.get(4), recent.get(6), recent.get(8)));
        List<String> lineup = AppTestSupport.visibleTexts(adapter.findFragment(1).getView());
        assertTrue(lineup.containsAll(Arrays.asList("Overnight Replay clips", "Overnight Replay full episodes")));

        rowOf(findText(adapter.findFragment(0).getView(), "Overnight Replay: The budget vote")).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Overnight Replay: The budget vote", intent.getStringExtra("EXTRA_VIDEO_TITLE"));
    }

    private VideoPlayerActivity openVideoPlayerFromChannels() throws Exception {
        final DrariLioActivity main = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        main.findViewById(R.id.tab_channels).performClick();
        final RecyclerView[] rows = new RecyclerView[1];
        AppTestSupport.waitUntil("the five active channels", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                rows[0] = (RecyclerView) main.findViewById(R.id.recyclerview_rootview);
                return rows[0] != null && rows[0].getAdapter().getItemCount() == 5;
            }
        });
        // rows sort by name: Business, Culture, Podcasts, Politics, Science
        rows[0].scrollToPosition(3);
        final View[] post = new View[1];
        AppTestSupport.waitUntil("the video post in the Politics row", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                post[0] = findText(main.findViewById(R.id.fragment_container), VIDEO_TITLE);
                return post[0] != null;
            }
        });
        rowOf(post[0]).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    /**
     * Fetches the first page of each JW playlist into the shared cache, as the TV screens do.
     */
    private static void fetchPlaylists(String... ids) throws Exception {
        for (String id : ids) {
            new TvPlaylistFetcher(id, 1, new TvPlaylistFetcher.Callback() {
                @Override
                public void callback(TvShowPlaylistItem tvShowPlaylist) {
                    APICachedData.getData().receivedTvShowPlaylist(tvShowPlaylist);
                }
            }).execute();
        }
        final int count = ids.length;
        AppTestSupport.waitUntil("the playlists", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return APICachedData.getData().tvShowPlayList.size() == count;
            }
        });
    }

    /**
     * The list row that holds the view.
     */
    private static View rowOf(View view) {
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JWPlayerView playerIn(AppCompatActivity activity) {
        return (JWPlayerView) ((ViewGroup) activity.findViewById(R.id.fragment_container)).getChildAt(0);
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View pageShowing(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (findText(pager.getChildAt(i), title) != null) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows " + title);
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
