package com.drarilio;

import android.view.Window;
import android.view.WindowManager;

import com.longtailvideo.jwplayer.JWPlayerView;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;

/**
 * Keeps the window's screen on while the player plays, and lets it go when the player pauses,
 * stops (goes idle) or reaches the end. It registers itself with the player, so callers only
 * construct it.
 */
public class KeepScreenOnHandler implements VideoPlayerEvents.OnPlayListener, VideoPlayerEvents.OnPauseListener,
        VideoPlayerEvents.OnIdleListener, VideoPlayerEvents.OnCompleteListener {

    private final Window mWindow;

    public KeepScreenOnHandler(JWPlayerView playerView, Window window) {
        mWindow = window;
        playerView.addOnPlayListener(this);
        playerView.addOnPauseListener(this);
        playerView.addOnIdleListener(this);
        playerView.addOnCompleteListener(this);
        // A player that is already playing when this is made keeps the screen on from now.
        keepScreenOn(playerView.getState() == PlayerState.PLAYING);
    }

    private void keepScreenOn(boolean on) {
        if (on) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onPlay() {
        keepScreenOn(true);
    }

    @Override
    public void onPause() {
        keepScreenOn(false);
    }

    @Override
    public void onIdle() {
        keepScreenOn(false);
    }

    @Override
    public void onComplete() {
        keepScreenOn(false);
    }
}
