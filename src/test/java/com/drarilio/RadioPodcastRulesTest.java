/*
 * Robolectric tests for three things: how radio schedules turn start times into display strings
 * and merge shows, how PodcastService answers repeated or stale commands and phone calls, and how
 * the podcast playlist screen holds a newly tapped stream until Stop. setUp takes the service from
 * AppTestSupport and fixes the default time zone to New York, and tearDown puts the previous zone
 * back. The parsed and displayed times depend on that zone. The last test drives the service only
 * through on-screen buttons, then checks it and the shared AudioControlsData singleton.
 */
package com.drarilio;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;

import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.RadioShowItem;
import com.drarilio.blazeandroidlib.networking.RadioShowSchedule;
import com.drarilio.blazeandroidlib.networking.SimpleRadioShowSchedule;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules that the radio schedule, PodcastService and the audio controls follow, which jobs 6 to
 * 9 rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioPodcastRulesTest {

    /**
     * Holds the JVM default zone from before setUp, so tearDown can restore it and later tests in
     * the same JVM do not inherit New York.
     */
    private TimeZone zone;
    private PodcastService service;

    @Before
    public void setUp() throws Exception {
        // The activity test below asserts on this same service instance after clicking the
        // screen's buttons, so this instance is the one the screen drives.
        service = AppTestSupport.setUp();
        zone = TimeZone.getDefault();
        // The time assertions depend on an Eastern device zone; for example, "08:00 CT" shown one
        // hour later as "9 AM" only holds here.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /**
     * Only the Monday start is set, so the show counts as a weekday show; the Saturday list stays
     * empty later in this file.
     */
    private static RadioShowItem show(String name, String type, String mondayStart) {
        RadioShowItem item = new RadioShowItem();
        item.show_name = name;
        item.show_type = type;
        item.monday_start_time = mondayStart;
        return item;
    }

    @Test
    public void dayScheduleTimesAndTheMergeOfShows() {
        // LinkedHashMap keeps the insertion order, so the 12-hour labels reach the parser in day
        // order.
        Map<String, String> shows = new LinkedHashMap<>();
        shows.put("12AM", "Overnight");
        shows.put("9AM", "Morning");
        shows.put("12PM", "Noon");
        shows.put("11PM", "Late");
        SimpleRadioShowSchedule simple = new SimpleRadioShowSchedule();
        simple.shows = shows;
        // parseResponse has to run before convertToFull, which builds the full items from what it
        // parsed.
        simple.parseResponse();
        List<RadioShowItem> saturday = simple.convertToFull(APIFactory.ApiDayOfWeek.SATURDAY);
        // each show ends where the next starts; the last runs two hours, up to midnight
        assertEquals(Arrays.asList("00:00 ET", "09:00 ET", "12:00 ET", "23:00 ET"), Arrays.asList(saturday.get(0).saturday_start_time,
                saturday.get(1).saturday_start_time, saturday.get(2).saturday_start_time, saturday.get(3).saturday_start_time));
        // The first show ends at 09:00, where Morning begins; Late begins at 23:00 and ends at
        // "24:00" rather than wrapping to "00:00".
        assertEquals(Arrays.asList("09:00 ET", "24:00 ET"), Arrays.asList(saturday.get(0).saturday_end_time, saturday.get(3).saturday_end_time));
        // The first Saturday item gets a bundled asset path instead of a network URL.
        assertEquals("file:///android_asset/schedule3.png", saturday.get(0).imageURL());

        // a Central time start shows in the device's zone
        assertEquals("9 AM", show("Drive", RadioShowItem.SHOW_TYPE_LIVE, "08:00 CT").getDisplayTime());
        RadioShowItem relative = new RadioShowItem();
        relative.hero_image_url = "/img/a.jpg";
        // A hero image path that starts with a slash is prefixed with the publisher host.
        assertEquals("http://www.publisher.example/img/a.jpg", relative.imageURL());

        // merging: the same start on the same day is one show; prepend replaces it, otherwise the first stays
        RadioShowSchedule schedule = new RadioShowSchedule();
        RadioShowItem first = show("First", RadioShowItem.SHOW_TYPE_LIVE, "09:00 ET");
        RadioShowItem onDemand = show("Both", RadioShowItem.SHOW_TYPE_LIVE_AND_ON_DEMAND, "06:00 ET");
        // The show with a null start is dropped. The expected list also puts the 06:00 show ahead
        // of the 09:00 one, although they were passed the other way round.
        schedule.addShows(Arrays.asList(first, onDemand, show("Nowhere", RadioShowItem.SHOW_TYPE_LIVE, null)), true);
        // Passing false means "Second", which clashes with First at 09:00 on Mondays, is
        // discarded.
        schedule.addShows(Arrays.asList(show("Second", RadioShowItem.SHOW_TYPE_LIVE, "09:00 ET")), false);
        assertEquals(Arrays.asList(onDemand, first), schedule.getShowList(RadioShowSchedule.SCHEDULE_WEEKDAY));
        RadioShowItem third = show("Third", RadioShowItem.SHOW_TYPE_LIVE, "09:00 ET");
        // Passing true lets "Third" take First's 09:00 slot, at index 1.
        schedule.addShows(Arrays.asList(third), true);
        // An unknown day name returns the weekday list, which is why index 1 is Third.
        assertSame(third, schedule.getShowList("no such day").get(1));
        // Only the show typed live-and-on-demand lands in the on-demand list.
        assertEquals(Arrays.asList(onDemand), schedule.getShowList(RadioShowSchedule.SCHEDULE_ON_DEMAND));
        assertTrue(schedule.getShowList(RadioShowSchedule.SCHEDULE_SATURDAY).isEmpty());
    }

    @Test
    public void serviceIgnoresStaleButtonsAndResumesOnlyWhatACallPaused() {
        Application context = RuntimeEnvironment.getApplication();
        String stream = PodcastPlaylist.podcastStreamUrl("510001");
        // Tells the shadow player that a 60-second stream exists at this address, so the service
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(stream)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // playSong reads its stream from the shared AudioControlsData singleton, so the stream
        // must be set first.
        AudioControlsData.getData().dataSourceStream = stream;
        service.playSong();
        // Runs the callbacks queued on the main looper during preparation, before any commands
        // arrive.
        shadowOf(Looper.getMainLooper()).idle();

        // pause while paused, a null intent and play while playing change nothing
        service.onStartCommand(new Intent(PodcastService.ACTION_PAUSE), 0, 1);
        // A null intent, which the system can send when it restarts a service, must not change the
        // play state.
        service.onStartCommand(null, 0, 2);
        assertFalse(service.isPlaying());
        service.onStartCommand(new Intent(PodcastService.ACTION_PLAY), 0, 3);
        assertTrue(service.isPlaying());
        service.onStartCommand(new Intent(PodcastService.ACTION_PLAY), 0, 4);
        assertTrue(service.isPlaying());

        // a call that comes while paused does not start playing when it ends
        service.pause();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off-hook and then idle stands for a call starting and ending while playback is
        // paused.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPlaying());

        // switching to radio stops the podcast, and switching back stops the radio
        service.start();
        assertTrue(service.isPlaying());
        // Turning radio mode on stops the podcast player.
        service.setRadioMode(true);
        assertFalse(service.isPlaying());
        service.start();
        service.setRadioMode(false);
        assertFalse(service.isRadioPlaying());

        // a destroyed service hears calls no more
        service.setRadioMode(true);
        service.start();
        // After onDestroy, the ringing state below leaves the radio playing, so the service's call
        // listener is gone.
        service.onDestroy();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(service.isRadioPlaying());
    }

    @Test
    public void streamTappedWhilePlayingWaitsForStop() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        // Registers both streams the test plays, each 60 seconds long.
        for (String track : Arrays.asList("510009", "510010")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(PodcastPlaylist.podcastStreamUrl(track))),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        RadioShowItem callIn = new RadioShowItem();
        callIn.show_name = "Afternoon Call-In";
        callIn.soundcloud_link = "http://127.0.0.1/users/1002";
        PodcastPlaylistsActivity activity = Robolectric.buildActivity(PodcastPlaylistsActivity.class,
                PodcastPlaylistsActivity.newIntent(context, callIn)).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.item_list);
        // Waits for three rows to load before tapping any of them.
        ChannelsRadioJobsTest.waitForCount(list, 3);
        View controls = activity.findViewById(R.id.audio_controls_fragment);

        ChannelsRadioJobsTest.itemAt(list, 0).performClick();
        // 300 ms lets the tapped stream prepare before Play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        controls.findViewById(R.id.play_button).performClick();
        // Five seconds of playback move the shadow player to the position shown later as "0:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // The first stream is playing, so tapping the second row leaves the first title in the
        // controls; the change waits for Stop.
        ChannelsRadioJobsTest.itemAt(list, 1).performClick();
        assertTrue(AppTestSupport.visibleTexts(controls).contains("Your questions on gas prices"));
        // a pause and the compact controls and back keep the first stream at its place
        controls.findViewById(R.id.play_button).performClick();
        // Collapsing to the compact controls and expanding again must not reset the paused stream.
        controls.findViewById(R.id.expand_button_right).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        controls.findViewById(R.id.expand_button_left).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppTestSupport.visibleTexts(controls).containsAll(Arrays.asList("Your questions on gas prices", "0:05")));

        // Stop releases the first stream and loads the waiting one from "0:00".
        controls.findViewById(R.id.stop_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(AppTestSupport.visibleTexts(controls).containsAll(Arrays.asList("Snow days and school closings", "0:00")));
        controls.findViewById(R.id.play_button).performClick();
        assertTrue(service.isPlaying());
        // The shared data source is now the stream of the row tapped second, 510010.
        assertEquals(PodcastPlaylist.podcastStreamUrl("510010"), AudioControlsData.getData().dataSourceStream);
    }
}
