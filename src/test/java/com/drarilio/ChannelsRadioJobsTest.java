/*
 * Robolectric tests that drive DrariLioActivity against a stubs server restarted for each test.
 * They cover the Channels tab's rows and post clicks, the Radio tab's day rows, on-air cover and
 * On Demand list, and live radio playback through the bound PodcastService. Lists fill
 * asynchronously, so the helpers wait for an exact adapter count, then scroll, measure and lay out
 * a RecyclerView before reading an item view. A click that starts an activity is checked through
 * the shadow's next started intent, and some of those intents are then built into the next
 * activity.
 */
package com.drarilio;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 4 (Channels), 6 (Radio) and 7 (Live radio), from the main screen's bottom bar.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelsRadioJobsTest {

    /**
     * The zone in which the seeded radio schedule is read; the radio test also uses it to work out
     * which show is on the air.
     */
    private static final TimeZone NEW_YORK = TimeZone.getTimeZone("America/New_York");
    /**
     * The default zone held before the test, so that tearDown can put it back for other tests.
     */
    private TimeZone zone;
    /**
     * The service that AppTestSupport.setUp binds; the live radio test checks its playing state
     * and its foreground notification.
     */
    private PodcastService service;

    @Before
    public void setUp() throws Exception {
        // Restarts the stubs server with its seeded data and clears cached app state, so each test
        // starts from the same lists.
        service = AppTestSupport.setUp();
        // the device's clock is set to the radio's own zone
        zone = TimeZone.getDefault();
        TimeZone.setDefault(NEW_YORK);
    }

    @After
    public void tearDown() {
        // Runs even when the test failed, so the default zone is always restored.
        TimeZone.setDefault(zone);
    }

    /**
     * The item view at position of a list, scrolled into view and laid out.
     */
    static View itemAt(RecyclerView list, int position) {
        // Scrolling first lets the adapter bind the item at that position, so that
        // findViewHolderForAdapterPosition can find it after layout.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        // Measures at the list's current size and then lays it out, so the scrolled-to item gets a
        // view holder at its position.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static void waitForCount(final RecyclerView list, final int count) throws Exception {
        AppTestSupport.waitUntil(count + " rows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The adapter may not be set yet while the fragment loads, which is why there is a
                // null check; only an exact count ends the wait, so extra rows end in a timeout.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
    }

    @Test
    public void channelsShowActiveChannelsAndOpenPostsByKind() throws Exception {
        // setup() takes the activity from create through resume, so the first screen and the
        // bottom bar exist.
        DrariLioActivity activity = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        BottomNavigationView bottomBar = (BottomNavigationView) activity.findViewById(R.id.bottomBar);
        bottomBar.findViewById(R.id.tab_channels).performClick();
        // Idles so that the tab switch's fragment transaction and the first loads have run.
        shadowOf(Looper.getMainLooper()).idle();

        // six channels, one of them inactive; rows in name order
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recyclerview_rootview);
        waitForCount(rows, 5);
        List<String> names = Arrays.asList("Business", "Culture", "Podcasts", "Politics", "Science");
        for (int i = 0; i < names.size(); i++) {
            // The first visible text of each row is the channel name; there are five rows because
            // the inactive channel is left out.
            assertEquals(names.get(i), AppTestSupport.visibleTexts(itemAt(rows, i)).get(0));
        }
        // Politics has 12 posts, its row the first 10
        RecyclerView posts = (RecyclerView) itemAt(rows, 3).findViewById(R.id.recyclerView_row);
        assertEquals(10, posts.getAdapter().getItemCount());

        // its newest post is an article, the next a video; the newest in Podcasts a podcast
        assertEquals(Arrays.asList("Council approves new budget for city transit"), AppTestSupport.visibleTexts(itemAt(posts, 0)));
        // started takes the next intent off the queue, so each check after a click sees only the
        // start made by that click.
        itemAt(posts, 0).performClick();
        assertEquals(NewsActivity.class.getName(), started(activity));
        itemAt(posts, 1).performClick();
        assertEquals(VideoPlayerActivity.class.getName(), started(activity));
        // Row 2 is Podcasts in the name order above; its first post shows a play icon and opens
        // the podcast player.
        View podcast = itemAt((RecyclerView) itemAt(rows, 2).findViewById(R.id.recyclerView_row), 0);
        assertTrue(podcast.findViewById(R.id.play_audio_image_view).isShown());
        podcast.performClick();
        assertEquals(PodcastPlayerActivity.class.getName(), started(activity));

        // "View All" opens the channel with all its posts, the video opening the video player
        itemAt(rows, 3).findViewById(R.id.view_all).performClick();
        // The View All intent is only recorded, so the test builds DiscoverDetailActivity from it
        // to follow the same path.
        Intent viewAll = shadowOf(activity).getNextStartedActivity();
        DiscoverDetailActivity detail = Robolectric.buildActivity(DiscoverDetailActivity.class, viewAll).setup().get();
        RecyclerView list = (RecyclerView) detail.findViewById(R.id.item_list);
        // The detail list holds all 12 Politics posts, not the 10 that the row shows.
        waitForCount(list, 12);
        assertTrue(AppTestSupport.visibleTexts(detail.getWindow().getDecorView()).contains("Politics"));
        // Position 11 is the last of the 12 posts.
        assertTrue(AppTestSupport.visibleTexts(itemAt(list, 11)).contains("Archive: Ten years of city elections"));
        itemAt(list, 1).performClick();
        assertEquals(VideoPlayerActivity.class.getName(), started(detail));
    }

    /**
     * Takes the next started intent off the activity's queue and answers its class name; if
     * nothing was started, getComponent is called on null and the test fails there.
     */
    private static String started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Clicks the Radio tab, idles so the fragment transaction commits, and answers the view of the
     * fragment tagged Radio.
     */
    private static View radioTab(DrariLioActivity activity) {
        BottomNavigationView bottomBar = (BottomNavigationView) activity.findViewById(R.id.bottomBar);
        bottomBar.findViewById(R.id.tab_radio).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentByTag("Radio").getView();
    }

    /**
     * Each show of a day row as "name, time".
     */
    private static List<String> dayRow(View radio, int id, int count) throws Exception {
        // Each day fragment has its own item_list, so the list is looked up inside that fragment's
        // view.
        RecyclerView row = (RecyclerView) radio.findViewById(id).findViewById(R.id.item_list);
        waitForCount(row, count);
        List<String> shows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            List<String> texts = AppTestSupport.visibleTexts(itemAt(row, i));
            // The first two visible texts of a show item are its name and its time, as in Morning
            // Drive, 6 AM.
            shows.add(texts.get(0) + ", " + texts.get(1));
        }
        return shows;
    }

    @Test
    public void radioMergesShowListWithScheduleAndOpensOnDemandShow() throws Exception {
        DrariLioActivity activity = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        View radio = radioTab(activity);

        // Each day row waits for its exact show count and must list its shows in start-time order;
        // Overnight Radio heads all three rows.
        assertEquals(Arrays.asList("Overnight Radio, 12 AM", "Morning Drive, 6 AM", "Talk at Nine, 9 AM",
                "Noon Newsroom, 12 PM", "Afternoon Call-In, 3 PM", "Evening Commute, 6 PM", "Late Line, 9 PM"),
                dayRow(radio, R.id.fragment_weekday_shows, 7));
        assertEquals(Arrays.asList("Overnight Radio, 12 AM", "Saturday Garden Hour, 8 AM", "Money Matters Weekend, 10 AM",
                "Weekend Sports Talk, 12 PM", "Saturday Night Music, 4 PM"), dayRow(radio, R.id.fragment_saturday_shows, 5));
        assertEquals(Arrays.asList("Overnight Radio, 12 AM", "Sunday Conversations, 9 AM", "Sunday Roundtable, 11 AM",
                "Sunday Reads, 2 PM", "The Week Ahead, 6 PM"), dayRow(radio, R.id.fragment_sunday_shows, 5));
        // a show of the premium list keeps its image and on-demand mark; a schedule-only one has neither
        RecyclerView weekday = (RecyclerView) radio.findViewById(R.id.fragment_weekday_shows).findViewById(R.id.item_list);
        View talk = itemAt(weekday, 2);
        // A show from the premium list keeps its own image path, while a show found only in the
        // schedule falls back to a bundled asset image.
        assertTrue(((SimpleDraweeView) talk.findViewById(R.id.image_view)).getImageURI().endsWith("radio/talk-at-nine.jpg"));
        assertEquals(View.VISIBLE, talk.findViewById(R.id.cloud_image).getVisibility());
        View noon = itemAt(weekday, 3);
        assertEquals("file:///android_asset/schedule3.png", ((SimpleDraweeView) noon.findViewById(R.id.image_view)).getImageURI());
        assertEquals(View.GONE, noon.findViewById(R.id.cloud_image).getVisibility());

        // the show on the air now in New York by the seeded schedule, with its start
        ZonedDateTime now = ZonedDateTime.now(NEW_YORK.toZoneId());
        // Saturday and Sunday have their own schedules; every other day uses the weekday schedule.
        String day = now.getDayOfWeek() == DayOfWeek.SATURDAY ? "saturday" : now.getDayOfWeek() == DayOfWeek.SUNDAY ? "sunday" : "weekday";
        JsonObject schedule = new Gson().fromJson(new FileReader("stubs/data/radio_schedule.json"), JsonObject.class);
        // Gson's JsonObject keeps members in file order, and the loop takes that order as
        // start-time order.
        List<Map.Entry<String, JsonElement>> shows = new ArrayList<>(schedule.getAsJsonObject(day).entrySet());
        // With the pattern ha, keys such as 3PM are parsed to 24-hour hours, so 3PM gives 15.
        DateTimeFormatter hour = DateTimeFormatter.ofPattern("ha", Locale.US);
        // These stay empty when no show covers the current hour, and then the cover texts are
        // expected to be empty too.
        String title = "";
        String time = "";
        for (int i = 0; i < shows.size(); i++) {
            int start = LocalTime.parse(shows.get(i).getKey(), hour).getHour();
            // A show runs until the next show's start, and the last one is given two hours; for
            // example, a last show starting at 21 covers hours 21 and 22.
            int end = i + 1 < shows.size() ? LocalTime.parse(shows.get(i + 1).getKey(), hour).getHour() : start + 2;
            if (now.getHour() >= start && now.getHour() < end) {
                title = shows.get(i).getValue().getAsString();
                // The start is formatted with the pattern h a, so hour 15 becomes 3 PM, the form
                // the subtitle uses.
                time = LocalTime.of(start, 0).format(DateTimeFormatter.ofPattern("h a", Locale.US));
            }
        }
        // The Radio fragment's cover must show the on-air show's title and its start time.
        assertEquals(title, ((TextView) radio.findViewById(R.id.cover_art_title)).getText().toString());
        assertEquals(time, ((TextView) radio.findViewById(R.id.cover_art_subtitle)).getText().toString());

        // On Demand: the shows of the premium list that are on demand; one opens its playlists
        RecyclerView onDemand = (RecyclerView) radio.findViewById(R.id.fragment_ondemand_shows).findViewById(R.id.recycler_view);
        // The On Demand grid holds four shows, with History Hour at position 3.
        waitForCount(onDemand, 4);
        assertEquals("History Hour", AppTestSupport.visibleTexts(itemAt(onDemand, 3)).get(0));
        // The click goes to the card_view inside the item rather than to the item view.
        itemAt(onDemand, 3).findViewById(R.id.card_view).performClick();
        Intent playlists = shadowOf(activity).getNextStartedActivity();
        assertEquals(PodcastPlaylistsActivity.class.getName(), playlists.getComponent().getClassName());
        // The playlists intent is built into the activity, which shows the show's name and then
        // fills its list with four items from the server.
        PodcastPlaylistsActivity show = Robolectric.buildActivity(PodcastPlaylistsActivity.class, playlists).setup().get();
        assertTrue(AppTestSupport.visibleTexts(show.getWindow().getDecorView()).contains("History Hour"));
        waitForCount((RecyclerView) show.findViewById(R.id.item_list), 4);
    }

    @Test
    public void liveRadioPlaysAndStopsThroughServiceWithNotification() throws Exception {
        DrariLioActivity activity = Robolectric.buildActivity(DrariLioActivity.class).setup().get();
        radioTab(activity);
        final View controls = activity.findViewById(R.id.audio_controls_fragment);
        // The controls' texts fill in asynchronously, so the test waits for Live Radio before it
        // uses them.
        AppTestSupport.waitUntil("the live radio controls", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppTestSupport.visibleTexts(controls).contains("Live Radio");
            }
        });
        // Before playback starts, the live controls show no stop button.
        assertEquals(View.GONE, controls.findViewById(R.id.stop_button).getVisibility());
        ImageButton play = (ImageButton) controls.findViewById(R.id.play_button);

        // The first click starts the radio through the bound service; idling lets the service and
        // the controls update the notification and the icon.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isRadioPlaying());
        // While playing, the foreground notification's text is Radio and its first action is
        // Pause.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Radio", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Pause", notification.actions[0].title.toString());
        // getCreatedFromResId tells which drawable the play button now shows; while playing it is
        // the pause icon.
        assertEquals(R.drawable.ic_pause_circle_outline_black_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());

        // A second click on the same button pauses: the service stops playing, the action turns to
        // Play and the icon turns back to play.
        play.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.isPlaying());
        assertEquals("Play", shadowOf(service).getLastForegroundNotification().actions[0].title.toString());
        assertEquals(R.drawable.ic_play_circle_outline_black_36dp, shadowOf(play.getDrawable()).getCreatedFromResId());
        // the Radio tab keeps its controls, to play again
        assertTrue(play.isShown());
        // compact, they still leave with the Radio tab
        controls.findViewById(R.id.expand_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((BottomNavigationView) activity.findViewById(R.id.bottomBar)).findViewById(R.id.tab_news).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controls.findViewById(R.id.play_button).isShown());
    }
}
