/*
 * Plays one video stream in fullscreen. The launch Intent carries the stream URL, title and
 * premium flag, and onCreate adds a JW Player fragment, starts playback at once and forces the
 * player into fullscreen. Leaving the player's fullscreen mode finishes the activity, and so does
 * a back button that is shown only together with the player's control bar. Each creation logs a
 * play event whose category depends on the premium flag, and onResume hides the status bar and the
 * action bar.
 */
package com.drarilio;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.longtailvideo.jwplayer.JWPlayerSupportFragment;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.events.ControlBarVisibilityEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.drarilio.blazeandroidlib.networking.NewsItem;

public class VideoPlayerFullScreenActivity extends AppCompatActivity {

    private static final String EXTRA_VIDEO_STREAM = "EXTRA_VIDEO_STREAM";
    private static final String EXTRA_VIDEO_TITLE = "EXTRA_VIDEO_TITLE";
    private JWPlayerView mPlayerView;
    private JWPlayerSupportFragment mPlayerFragment;
    private ImageView backButton;
    private String title;
    private boolean isPremium;

    /**
     * News items always launch as free videos, with premium set to false.
     */
    public static Intent newIntent(Context packageContext, NewsItem newsItem) {
        Intent intent = new Intent(packageContext, VideoPlayerFullScreenActivity.class);
        intent.putExtra(EXTRA_VIDEO_STREAM, NewsItem.videoStreamURL(newsItem.jw_key));
        intent.putExtra(EXTRA_VIDEO_TITLE, newsItem.post_title);
        intent.putExtra(EXTRA_IS_PREMIUM, false);
        return intent;
    }

    public static Intent newIntent(Context packageContext, String videoUrl, String videoTitle, boolean isPremium) {
        Intent intent = new Intent(packageContext, VideoPlayerFullScreenActivity.class);
        intent.putExtra(EXTRA_VIDEO_STREAM, videoUrl);
        intent.putExtra(EXTRA_VIDEO_TITLE, videoTitle);
        intent.putExtra(EXTRA_IS_PREMIUM, isPremium);
        return intent;
    }
    private static final String EXTRA_IS_PREMIUM = "EXTRA_IS_PREMIUM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "VideoPlayerFullScreen");

        setContentView(R.layout.activity_video_player_full_screen);

        Intent intent = getIntent();
        String streamURL = intent.getStringExtra(EXTRA_VIDEO_STREAM);
        title = intent.getStringExtra(EXTRA_VIDEO_TITLE);
        isPremium = intent.getBooleanExtra(EXTRA_IS_PREMIUM, false);

        mPlayerFragment = JWPlayerSupportFragment.newInstance(
                new PlayerConfig.Builder()
                        .file(streamURL)
                        .build());
        // Rotation must not toggle fullscreen, because any exit from fullscreen ends this activity
        // through the listener below.
        mPlayerFragment.setFullscreenOnDeviceRotate(false);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_container, mPlayerFragment);
        ft.commit();

        backButton = (ImageView)findViewById(R.id.back_image_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Pending transactions are run here so the fragment is attached before getPlayer() is
        // read; play() then starts the stream with no user input.
        fm.executePendingTransactions();

        mPlayerView = mPlayerFragment.getPlayer();
        mPlayerView.play();

        mPlayerView.setFullscreen(true, false);
        mPlayerView.addOnFullscreenListener(new VideoPlayerEvents.OnFullscreenListener() {
            @Override
            public void onFullscreen(boolean fullscreen) {
                // Fullscreen is the only state this screen supports, so a request to leave it
                // closes the activity and returns to the caller.
                if (!fullscreen) {
                    finish();
                }
            }
        });

        // The overlay back button follows the player's control bar, appearing and hiding with it.
        mPlayerView.addOnControlBarVisibilityListener(new VideoPlayerEvents.OnControlBarVisibilityListener() {
            @Override
            public void onControlBarVisibilityChanged(ControlBarVisibilityEvent controlBarVisibilityEvent) {
                backButton.setVisibility(controlBarVisibilityEvent.isVisible() ? View.VISIBLE : View.GONE);
            }
        });


        // A premium video logs category "OnDemand" with action "Video OnDemand Play"; any other
        // logs "Free" with "Video Free Play". Both carry the title and are sent again whenever the
        // activity is recreated.
        String category = isPremium ? "OnDemand" : "Free";
        UtilitiesAnalytics.logVideoAnalytics(this, category, isPremium ? "Video OnDemand Play" : "Video Free Play", title);

        new KeepScreenOnHandler(mPlayerView, getWindow());
    }

    // Get rid of the notification bar
    @Override
    protected void onResume() {
        super.onResume();
        // Applied again on each resume, since the fullscreen flag can be cleared while the
        // activity is away; the action bar is hidden only if the theme provides one.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        if ( getSupportActionBar() != null )
            getSupportActionBar().hide();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
