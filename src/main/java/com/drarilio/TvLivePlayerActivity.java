package com.drarilio;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.drarilio.blazeandroidlib.networking.ServerSettings;
import com.longtailvideo.jwplayer.JWPlayerSupportFragment;
import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.configuration.PlayerConfig;

/**
 * Plays the live TV stream in the JW player. TvLivePlayerFragment's "play from the start" button
 * puts STATE_RESUME_POSITION, the offset into the stream in milliseconds; without it the stream
 * plays from the live edge.
 */
public class TvLivePlayerActivity extends BaseActivity {

    public static final String STATE_RESUME_POSITION = "STATE_RESUME_POSITION";

    private JWPlayerView mPlayerView;

    /**
     * The live stream is served from the server that ServerSettings names.
     */
    private static String liveStreamURL() {
        return ServerSettings.serverAddress + "live/tv.m3u8";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UtilitiesAnalytics.logAnalyticsScreen(this, "TvLivePlayer");

        setContentView(R.layout.activity_tv_live_player);
        setupToolbar("Live TV");

        JWPlayerSupportFragment playerFragment = JWPlayerSupportFragment.newInstance(
                new PlayerConfig.Builder()
                        .file(liveStreamURL())
                        .build());

        // Runs the add now, so getPlayer() returns the fragment's player.
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(R.id.fragment_container, playerFragment).commit();
        fm.executePendingTransactions();

        mPlayerView = playerFragment.getPlayer();
        // Registered before play, so the first play already keeps the screen on.
        new KeepScreenOnHandler(mPlayerView, getWindow());

        mPlayerView.play();
        long resumePosition = getIntent().getLongExtra(STATE_RESUME_POSITION, -1);
        if (resumePosition >= 0) {
            // seek takes seconds
            mPlayerView.seek(resumePosition / 1000.0);
        }
    }
}
