/*
 * Robolectric tests for podcast playback through PodcastService and the audio controls,
 * notification actions and phone calls, and for the playlist, series and track screens. setUp
 * installs a media-player create listener before AppTestSupport.setUp(), so every player made from
 * then on keeps MediaPlayer's state rules and is recorded in players; the service that setUp
 * returns is the one whose isPlaying and notifications are checked. A stream must be registered
 * with the player shadow (knowStream or addMediaInfo) before the controls load it. Time passes
 * only through play(), which advances the main looper by simulated milliseconds, so displayed
 * playback times follow from the idle lengths.
 */
package com.drarilio;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.NewsItem;
import com.drarilio.blazeandroidlib.networking.RadioShowItem;
import com.drarilio.blazeandroidlib.networking.premium.APIFactoryPremium;
import com.drarilio.blazeandroidlib.networking.podcasts.PodcastPlaylist;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8 (podcast playback) and 9 (podcast playlists), and the rules of PodcastService they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastJobsTest {

    /**
     * The service instance from AppTestSupport.setUp; tests call it directly and read its
     * foreground notification.
     */
    private PodcastService service;
    private Application context;
    /**
     * Shadows of all media players created since setUp, in creation order; the last is the one a
     * new stream loaded most recently.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Each media player keeps Android's state rules: a call in the wrong state is refused.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                players.add(shadow);
            }
        });
        service = AppTestSupport.setUp();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Plays the device's part: the stream is 2:05 long and prepares at once.
     */
    private void knowStream(String stream) {
        // 125000 ms gives the "2:05" total shown; the 0 makes preparation finish at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(stream)),
                new ShadowMediaPlayer.MediaInfo(125000, 0));
    }

    /**
     * Advances simulated time on the main looper, running what is due, such as the controls'
     * progress updates and the player's position.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The podcast player of a podcast post, its stream loaded into the audio controls.
     */
    private PodcastPlayerActivity podcastPlayer() throws Exception {
        // Fetches post 5042 synchronously through the app's API, then registers its SoundCloud
        // stream before the screen loads it.
        NewsItem post = APIFactory.getAPI(context).newsItem("5042").execute().body();
        knowStream(post.soundcloudURL());
        PodcastPlayerActivity activity = Robolectric.buildActivity(PodcastPlayerActivity.class,
                PodcastPlayerActivity.newIntent(context, post)).setup().get();
        // 300 ms lets the controls bind, load the stream and show its length.
        play(300);
        return activity;
    }

    /**
     * The progress row's visible texts: elapsed time first, total second.
     */
    private static List<String> times(View controls) {
        return AppTestSupport.visibleTexts(controls.findViewById(R.id.progress_bar_layout));
    }

    /**
     * Checks the foreground notification's text, then returns its first action's title, which
     * reads Play or Pause to match the state.
     */
    private String notificationButton() {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Podcast", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return notification.actions[0].title.toString();
    }

    /**
     * Plays the system's part: a notification button's intent reaches the service.
     */
    private void tapNotification(int button) {
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification action's PendingIntent is unwrapped to its saved intent and handed to
        // onStartCommand with flags 0 and start ID 1, as the system would deliver it.
        service.onStartCommand(shadowOf(notification.actions[button].actionIntent).getSavedIntent(), 0, 1);
    }

    /**
     * One session on one post through every control, then a second post that replaces the stream.
     */
    @Test
    public void podcastPlayerPlaysSeeksJumpsPausesStopsAndSwitchesControls() throws Exception {
        PodcastPlayerActivity activity = podcastPlayer();
        View controls = activity.findViewById(R.id.audio_controls_fragment);
        assertTrue(AppTestSupport.visibleTexts(controls).containsAll(Arrays.asList("Podcast",
                "Podcast: What rising rates mean for your mortgage")));
        assertEquals(Arrays.asList("0:00", "2:05"), times(controls));

        ImageButton playButton = (ImageButton) controls.findViewById(R.id.play_button);
        playButton.performClick();
        // 10100 ms: the extra 100 ms carries the display past the tenth second, so it reads 0:10.
        play(10100);
        assertTrue(service.isPlaying());
        assertEquals("Pause", notificationButton());
        assertEquals(Arrays.asList("0:10", "2:05"), times(controls));

        // 30 s jumps; back within the first 30 s does nothing
        controls.findViewById(R.id.jump_forward_button).performClick();
        play(100);
        assertEquals("0:40", times(controls).get(0));
        controls.findViewById(R.id.jump_backward_button).performClick();
        controls.findViewById(R.id.jump_backward_button).performClick();
        play(100);
        assertEquals("0:10", times(controls).get(0));

        // dragging the seek bar: the held thumb stays where it is put
        SeekBar seekBar = (SeekBar) controls.findViewById(R.id.seekBar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        // While the bar is pressed and tracked, 3 s of playback must not move the thumb off 90000
        // ms.
        seekBar.setPressed(true);
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(90000);
        play(3000);
        assertEquals(90000, seekBar.getProgress());
        seekBar.setPressed(false);
        // Releasing seeks to the thumb: 90000 ms shows as 1:30.
        drag.onStopTrackingTouch(seekBar);
        play(100);
        assertEquals("1:30", times(controls).get(0));
        // forward past the end does nothing
        controls.findViewById(R.id.jump_forward_button).performClick();
        play(100);
        controls.findViewById(R.id.jump_forward_button).performClick();
        play(100);
        assertEquals("2:00", times(controls).get(0));

        // pause holds the position, through the compact controls and back
        playButton.performClick();
        // Five seconds paused leaves the time at 2:00 and flips the notification button to Play.
        play(5000);
        assertFalse(service.isPlaying());
        assertEquals("Play", notificationButton());
        assertEquals("2:00", times(controls).get(0));
        // The compact controls have no seek bar at all, so the lookup returns null.
        controls.findViewById(R.id.expand_button_right).performClick();
        play(100);
        assertNull(controls.findViewById(R.id.seekBar));
        controls.findViewById(R.id.expand_button_left).performClick();
        play(300);
        assertTrue(controls.findViewById(R.id.seekBar).isShown());
        assertEquals(Arrays.asList("2:00", "2:05"), times(controls));
        // Expanding rebuilds the controls' views, so the play button is looked up again.
        playButton = (ImageButton) controls.findViewById(R.id.play_button);
        playButton.performClick();
        // Resumed at 2:00, 1100 ms of playback shows 2:01.
        play(1100);
        assertTrue(service.isPlaying());
        assertEquals("2:01", times(controls).get(0));

        // stop, then play starts over
        controls.findViewById(R.id.stop_button).performClick();
        play(100);
        assertFalse(service.isPlaying());
        // After stop the button's drawable is back to the play icon.
        assertEquals(R.drawable.ic_play_circle_outline_black_36dp, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        playButton.performClick();
        // Play after stop starts from 0:00, so 3100 ms shows 0:03.
        play(3100);
        assertTrue(service.isPlaying());
        assertEquals("0:03", times(controls).get(0));

        // paused, back, and a second podcast post plays its own stream
        playButton.performClick();
        activity.finish();
        NewsItem second = APIFactory.getAPI(context).newsItem("5036").execute().body();
        // The second stream is 200000 ms long, shown as 3:20.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Uri.parse(second.soundcloudURL())),
                new ShadowMediaPlayer.MediaInfo(200000, 0));
        activity = Robolectric.buildActivity(PodcastPlayerActivity.class,
                PodcastPlayerActivity.newIntent(context, second)).setup().get();
        play(300);
        controls = activity.findViewById(R.id.audio_controls_fragment);
        assertTrue(AppTestSupport.visibleTexts(controls).contains(second.post_title));
        assertEquals(Arrays.asList("0:00", "3:20"), times(controls));
        controls.findViewById(R.id.play_button).performClick();
        play(2100);
        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("0:02", "3:20"), times(controls));
        // each player that a new stream replaced was released
        for (ShadowMediaPlayer replaced : players.subList(0, players.size() - 1)) {
            assertEquals(ShadowMediaPlayer.State.END, replaced.getState());
        }
    }

    /**
     * Two cases: no updates queued after the screen dies, and play does nothing while the service
     * cannot be bound.
     */
    @Test
    public void controlsStopWithTheirScreenAndWaitForTheService() throws Exception {
        // the controls stop updating once their screen is gone
        NewsItem post = APIFactory.getAPI(context).newsItem("5042").execute().body();
        ActivityController<PodcastPlayerActivity> screen = Robolectric.buildActivity(PodcastPlayerActivity.class,
                PodcastPlayerActivity.newIntent(context, post)).setup();
        play(300);
        // After the screen is torn down and a further second passes, getNextScheduledTaskTime
        // returning zero means nothing is left queued on the main looper.
        screen.pause().stop().destroy();
        play(1000);
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // play tapped before the service binds does nothing
        shadowOf(context).declareComponentUnbindable(new ComponentName(context, PodcastService.class));
        PodcastPlayerActivity unbound = podcastPlayer();
        unbound.findViewById(R.id.play_button).performClick();
        assertFalse(service.isPlaying());
    }

    /**
     * Pause and resume from the notification's buttons and from the phone's call state.
     */
    @Test
    public void notificationButtonsAndPhoneCallsPauseAndResume() throws Exception {
        podcastPlayer();
        // Playback started on the service directly, without going through the controls.
        service.start();
        assertEquals("Pause", notificationButton());

        // Action 0 toggles: it pauses while playing and resumes while paused, its title following.
        tapNotification(0);
        assertFalse(service.isPlaying());
        assertEquals("Play", notificationButton());
        tapNotification(0);
        assertTrue(service.isPlaying());
        assertEquals("Pause", notificationButton());

        // a call pauses and its end resumes
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Setting the call state on the shadow tells registered listeners at once, so no idling is
        // needed before the asserts.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        // dismiss pauses and takes the notification away
        tapNotification(1);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Walks from a radio show's playlists to the specials' series and one series' tracks, playing
     * from each list.
     */
    @Test
    public void playlistsSpecialsSeriesAndTracksPlay() throws Exception {
        RadioShowItem talk = null;
        // Picks the show by name from the premium show list; talk stays null if no show has that
        // name.
        for (RadioShowItem show : APIFactoryPremium.getAPI(context).listAllRadioShows().execute().body().radio_shows) {
            if ("Talk at Nine".equals(show.show_name)) {
                talk = show;
            }
        }
        PodcastPlaylistsActivity playlists = Robolectric.buildActivity(PodcastPlaylistsActivity.class,
                PodcastPlaylistsActivity.newIntent(context, talk)).setup().get();
        RecyclerView list = (RecyclerView) playlists.findViewById(R.id.item_list);
        // The list, row helpers and waits come from ChannelsRadioJobsTest.
        ChannelsRadioJobsTest.waitForCount(list, 3);
        assertEquals(Arrays.asList("Callers on the transit budget", "2018/01/19", "00:45:00"),
                AppTestSupport.visibleTexts(ChannelsRadioJobsTest.itemAt(list, 0)));
        final View specials = playlists.findViewById(R.id.specials_view);
        // The specials entry shows only after its own load, so it is waited for separately.
        AppTestSupport.waitUntil("the specials", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return specials.getVisibility() == View.VISIBLE;
            }
        });
        assertTrue(AppTestSupport.visibleTexts(playlists.findViewById(R.id.activity_podcast_playlists_detail))
                .containsAll(Arrays.asList("Specials", "  2  ")));

        // a playlist goes to the audio controls
        knowStream(PodcastPlaylist.podcastStreamUrl("510002"));
        ChannelsRadioJobsTest.itemAt(list, 1).performClick();
        play(300);
        View controls = playlists.findViewById(R.id.audio_controls_fragment);
        assertTrue(controls.isShown());
        assertTrue(AppTestSupport.visibleTexts(controls).contains("The school funding formula"));

        // specials: the series grid, then a series' tracks
        specials.performClick();
        // The specials view starts the series screen, built here from the recorded intent.
        Intent seriesIntent = shadowOf(playlists).getNextStartedActivity();
        PodcastSeriesActivity series = Robolectric.buildActivity(PodcastSeriesActivity.class, seriesIntent).setup().get();
        RecyclerView grid = (RecyclerView) series.findViewById(R.id.recycler_view);
        assertEquals(2, grid.getAdapter().getItemCount());
        View election = ChannelsRadioJobsTest.itemAt(grid, 0);
        // The first series card shows its track count, padded by spaces, and its name.
        assertEquals(Arrays.asList("  3  ", "Election Specials"), AppTestSupport.visibleTexts(election));
        election.performClick();
        Intent tracksIntent = shadowOf(series).getNextStartedActivity();
        PodcastSeriesPlaylistsActivity tracks = Robolectric.buildActivity(PodcastSeriesPlaylistsActivity.class, tracksIntent).setup().get();
        RecyclerView trackList = (RecyclerView) tracks.findViewById(R.id.item_list);
        assertEquals(3, trackList.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Primary night", "2017/12/20", "00:30:00"),
                AppTestSupport.visibleTexts(ChannelsRadioJobsTest.itemAt(trackList, 0)));
        // The tracks screen shows the chosen series' name.
        assertTrue(AppTestSupport.visibleTexts(tracks.getWindow().getDecorView()).contains("Election Specials"));

        // a track plays
        knowStream(PodcastPlaylist.podcastStreamUrl("510005"));
        ChannelsRadioJobsTest.itemAt(trackList, 1).performClick();
        play(300);
        controls = tracks.findViewById(R.id.audio_controls_fragment);
        assertTrue(AppTestSupport.visibleTexts(controls).contains("The debate, annotated"));
        controls.findViewById(R.id.play_button).performClick();
        // Asserted with no idling after the tap, so playback must start within the click itself.
        assertTrue(service.isPlaying());
    }
}
