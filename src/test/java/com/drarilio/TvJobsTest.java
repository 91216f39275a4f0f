/*
 * Robolectric tests for the TV tab, opened through DrariLioActivity. They cover show cards, the
 * lineup and the buttons that start other screens for a free user; a user who subscribes through
 * the stub billing server and logs in again; and a show detail list that loads episodes ten at a
 * time. The screens load data asynchronously, so each test polls with AppTestSupport.waitUntil
 * before asserting. Expected values come from the APICachedData singleton or from direct
 * APIFactoryPremium calls, not from fixed text. openTvTab, logIn, fromStart and offset each set up
 * or read one step, and card, row and episode find a view by its visible text.
 */
package com.drarilio;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drarilio.account.Account;
import com.drarilio.account.LoginActivity;
import com.drarilio.account.SubscribeActivity;
import com.drarilio.blazeandroidlib.networking.APICachedData;
import com.drarilio.blazeandroidlib.networking.CurrentTvShowItem;
import com.drarilio.blazeandroidlib.networking.TvShowItem;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.stubs.server.Billing;
import com.drarilio.stubs.server.StubsServer;
import com.longtailvideo.jwplayer.JWPlayerSupportFragment;
import com.longtailvideo.jwplayer.JWPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 10 to 12: the TV tab for a free user and for a premium one, and a show's episodes.
 */
@RunWith(RobolectricTestRunner.class)
public class TvJobsTest {

    /**
     * One hour in milliseconds: 3600 s × 1000.
     */
    private static final long HOUR = 3600000L;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.setUp();
    }

    @Test
    public void freeUserSeesShowCardsAndLineupAndIsOfferedTrialAndLogin() throws Exception {
        DrariLioActivity activity = openTvTab();
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.overlap_pager);
        final RecyclerView lineup = (RecyclerView) activity.findViewById(R.id.fragment_full_lineup);
        AppTestSupport.waitUntil("the cards and the lineup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Five cards and five lineup rows mean both lists have loaded; checking the
                // adapter first avoids counting a pager that has no content yet.
                return pager.getAdapter() != null && pager.getChildCount() == 5 && lineup.getChildCount() == 5;
            }
        });
        // each card: name, description, and the schedule or, for the show on the air, the badge
        CurrentTvShowItem onAir = APIFactoryPremium.getAPI(activity).currentTvShow().execute().body();
        for (TvShowItem show : APICachedData.getData().tvShowList) {
            List<String> texts = AppTestSupport.visibleTexts(card(pager, show.show_name));
            // A card counts as live only when the request succeeded and the names match.
            boolean live = onAir.success && onAir.tv_show.show_name.equals(show.show_name);
            assertTrue(texts.toString(), texts.contains(show.description) && texts.contains(live ? "LIVE NOW" : show.schedule_text));
            // A card shows the badge or the schedule text, never both.
            assertFalse(texts.toString(), texts.contains(live ? show.schedule_text : "LIVE NOW"));
        }
        // lineup rows are named after the shows, not the playlists
        List<String> rows = AppTestSupport.visibleTexts(lineup);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("First Light", "Daily 6 AM - 10 AM ET", "First Light: School funding debate")));

        // Starting from item 0, the steps go 0 → 1 → 2 → 1, which the next assertion checks.
        activity.findViewById(R.id.right_image_view).performClick();
        activity.findViewById(R.id.right_image_view).performClick();
        activity.findViewById(R.id.left_image_view).performClick();
        assertEquals(1, pager.getCurrentItem());

        // a tap on a card beside the centred one does nothing; the centred one opens its show
        card(pager, "Overnight Replay").performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        card(pager, "First Light").performClick();
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvShowDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("First Light", detail.getStringExtra("EXTRA_SHOW_NAME"));
        assertEquals("hT1aK7wB", detail.getStringExtra("EXTRA_PLAYLIST_ID"));

        activity.findViewById(R.id.free_trial_button).performClick();
        // getNextStartedActivity removes the intent it returns, so each check reads the intent
        // started by the click just before it.
        assertEquals(SubscribeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.login_button).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The episode sits in a nested row list inside the lineup, so the helper searches both
        // levels.
        episode(lineup, "First Light: School funding debate").performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("First Light: School funding debate", video.getStringExtra("EXTRA_VIDEO_TITLE"));
    }

    @Test
    public void premiumUserSeesCurrentShowRecentEpisodesAndPlaysLive() throws Exception {
        // logged in without a subscription, the TV tab is the free one
        LoginActivity login = logIn("viewer@example.com", "viewer123", false);
        // The live play button is absent from the free layout.
        assertNull(openTvTab().findViewById(R.id.play_circle));
        AppTestSupport.waitUntil("the free lineup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return APICachedData.getData().tvShowPlayList.size() == 5;
            }
        });
        // only here does billing answer paid; the app's session subscribes, then the user logs in again
        StubsServer.billing = new Billing() {
            @Override
            public Answer charge(String email, String source, String amount) {
                return new Answer(true, null);
            }
        };
        String authorization = Account.getInstance().getPremiumApiToken(login);
        // Subscribes directly with the session's token, and this call must report subscribed.
        assertTrue(APIFactoryPremium.getAPI(login).upgrade(authorization, "1", "1", "tok_visa", "Visa", "4242", "12", "2030").execute().body().subscribed);
        // Logging in again refreshes the stored profile, and logIn waits until it reports premium.
        logIn("viewer@example.com", "viewer123", true);

        DrariLioActivity activity = openTvTab();
        // from 11:59 PM in New York until midnight no show is on the air
        final boolean onAir = APIFactoryPremium.getAPI(activity).currentTvShow().execute().body().success;
        final RecyclerView recent = (RecyclerView) activity.findViewById(R.id.fragment_recent_shows);
        final RecyclerView lineup = (RecyclerView) activity.findViewById(R.id.fragment_full_lineup);
        AppTestSupport.waitUntil("the current show, recent episodes and lineup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // When nothing is on the air, there is no current show to wait for, so only the
                // lists are awaited.
                return (!onAir || APICachedData.getData().currentTvShow != null) && lineup.getChildCount() == 5 && recent.getChildCount() > 0;
            }
        });
        CurrentTvShowItem current = APICachedData.getData().currentTvShow;
        if (onAir) {
            assertEquals(current.tv_show.show_name, ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
            assertEquals(current.tv_show.schedule_text, ((TextView) activity.findViewById(R.id.textView3)).getText().toString());
        }
        // premium feeds: full episodes, newest first
        assertEquals("Overnight Replay full episode: The budget vote", AppTestSupport.visibleTexts(recent).get(0));
        assertTrue(AppTestSupport.visibleTexts(lineup).containsAll(Arrays.asList("Night Watch", "Night Watch full episode: Bird migration study")));
        row(lineup, "Night Watch").findViewById(R.id.view_all).performClick();
        String feed = shadowOf(activity).getNextStartedActivity().getStringExtra("EXTRA_PLAYLIST_ID");
        // The feed extra must be a playlist URL carrying a numeric exp and a 32-character hex sig.
        assertTrue(feed, feed.matches(".*/jw/v2/playlists/pR5gR1vH\\.json\\?exp=\\d+&sig=[0-9a-f]{32}"));

        activity.findViewById(R.id.play_circle).performClick();
        Intent live = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvLivePlayerActivity.class.getName(), live.getComponent().getClassName());
        // The live button passes no start position.
        assertFalse(live.hasExtra(TvLivePlayerActivity.STATE_RESUME_POSITION));

        // from the start: three hours less the time since the show began, if it began within them
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // aired is the milliseconds since air_at, read as UTC. Off the air it is Long.MAX_VALUE,
        // so the expected offset becomes -1.
        long aired = onAir ? System.currentTimeMillis() - utc.parse(current.air_at).getTime() : Long.MAX_VALUE;
        // A show that began 1 h ago gives 3 h − 1 h = 7,200,000 ms, and one that began more than 3
        // h ago gives -1. The 5 s tolerance covers the time between computing and clicking.
        assertEquals(aired <= HOUR * 3 ? HOUR * 3 - aired : -1, offset(fromStart(activity)), 5000);
        if (onAir) {
            // fromStart reads this cached object, so moving air_at four hours back must yield no
            // offset.
            current.air_at = utc.format(new Date(System.currentTimeMillis() - HOUR * 4));
            assertEquals(-1, offset(fromStart(activity)));
            current.air_at = utc.format(new Date(System.currentTimeMillis() - HOUR));
            Intent intent = fromStart(activity);
            // One hour ago gives 2 h, which is 7,200,000 ms.
            assertEquals(HOUR * 2, offset(intent), 5000);
            TvLivePlayerActivity player = Robolectric.buildActivity(TvLivePlayerActivity.class, intent).setup().get();
            JWPlayerView view = ((JWPlayerSupportFragment) player.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getPlayer();
            // The player is positioned in seconds, so 7,200,000 ms must become 7200.0.
            assertEquals(offset(intent) / 1000.0, view.getPosition(), 0.001);
        }

        recent.getChildAt(0).performClick();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("Overnight Replay full episode: The budget vote", video.getStringExtra("EXTRA_VIDEO_TITLE"));
        // Videos opened from the premium recent list are flagged premium.
        assertTrue(video.getBooleanExtra("EXTRA_IS_PREMIUM", false));
    }

    @Test
    public void showDetailPagesEpisodesByTen() throws Exception {
        DrariLioActivity activity = openTvTab();
        final RecyclerView lineup = (RecyclerView) activity.findViewById(R.id.fragment_full_lineup);
        AppTestSupport.waitUntil("the lineup", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lineup.getChildCount() == 5;
            }
        });
        row(lineup, "First Light").findViewById(R.id.view_all).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        final TvShowDetailActivity detail = Robolectric.buildActivity(TvShowDetailActivity.class, intent).setup().get();
        final RecyclerView episodes = (RecyclerView) detail.findViewById(R.id.item_list);
        AppTestSupport.waitUntil("the first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first page has arrived once the adapter has any items.
                return episodes.getAdapter().getItemCount() > 0;
            }
        });
        assertEquals(10, episodes.getAdapter().getItemCount());
        // Scrolling to index 9, the tenth item, triggers the next page; the total of 12 means the
        // second page brought 2 more.
        episodes.scrollToPosition(9);
        AppTestSupport.waitUntil("the second page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return episodes.getAdapter().getItemCount() > 10;
            }
        });
        assertEquals(12, episodes.getAdapter().getItemCount());

        // The last attached child is the last visible episode, whose title the video intent must
        // carry.
        View last = episodes.getChildAt(episodes.getChildCount() - 1);
        last.performClick();
        Intent video = shadowOf(detail).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(((TextView) last.findViewById(R.id.title)).getText().toString(), video.getStringExtra("EXTRA_VIDEO_TITLE"));
    }

    /**
     * Logs in on the login screen, which stores the profile the server gives.
     */
    private static LoginActivity logIn(String email, String password, final boolean premium) throws Exception {
        // A new LoginActivity is built on each call, so state from an earlier login screen is not
        // reused.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_edit_text)).setText(email);
        ((EditText) login.findViewById(R.id.password_edit_text)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        AppTestSupport.waitUntil("the stored profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Requiring the flag to match keeps a profile stored by an earlier login with the
                // other status from passing.
                return Account.getInstance().getPremiumProfile(login) != null && Account.getInstance().isPremium(login) == premium;
            }
        });
        return login;
    }

    private static Intent fromStart(DrariLioActivity activity) {
        // Clicks the "from the beginning" button and returns the intent, which must target the
        // live player.
        activity.findViewById(R.id.play_from_beginning_circle).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TvLivePlayerActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static long offset(Intent intent) {
        // -1 stands for a missing extra. Both "no offset" and "started more than three hours ago"
        // read as -1.
        return intent.getLongExtra(TvLivePlayerActivity.STATE_RESUME_POSITION, -1);
    }

    private static DrariLioActivity openTvTab() {
        DrariLioActivity activity = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        BottomNavigationView bottomBar = (BottomNavigationView) activity.findViewById(R.id.bottomBar);
        bottomBar.findViewById(R.id.tab_tv).performClick();
        // Running the main looper lets the tab switch and the requests it posts begin before the
        // caller waits.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Searches only the cards the pager currently has attached. A missing card fails with its
     * name.
     */
    private static View card(ViewPager pager, String showName) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView name = (TextView) pager.getChildAt(i).findViewById(R.id.show_name_text_view);
            if (name.getText().toString().equals(showName)) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + showName);
    }

    /**
     * Matches rows by the show name in the row header, not by episode titles.
     */
    private static View row(RecyclerView lineup, String showName) {
        for (int i = 0; i < lineup.getChildCount(); i++) {
            if (((TextView) lineup.getChildAt(i).findViewById(R.id.name_text_view)).getText().toString().equals(showName)) {
                return lineup.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + showName);
    }

    /**
     * Returns the first episode view in any row whose visible texts contain the title.
     */
    private static View episode(RecyclerView lineup, String title) {
        for (int i = 0; i < lineup.getChildCount(); i++) {
            RecyclerView row = (RecyclerView) lineup.getChildAt(i).findViewById(R.id.recyclerView_row);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (AppTestSupport.visibleTexts(row.getChildAt(j)).contains(title)) {
                    return row.getChildAt(j);
                }
            }
        }
        throw new AssertionError("no episode " + title);
    }
}
