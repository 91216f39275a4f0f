/*
 * Stand-in for JW Player's player view, which is not served here: holds the file, the position, the
 * state and the fullscreen flag and tells its listeners; it decodes nothing. A tap shows or hides
 * the control bar.
 */
package com.longtailvideo.jwplayer;

import android.content.Context;
import android.widget.FrameLayout;

import com.longtailvideo.jwplayer.configuration.PlayerConfig;
import com.longtailvideo.jwplayer.core.PlayerState;
import com.longtailvideo.jwplayer.events.ControlBarVisibilityEvent;
import com.longtailvideo.jwplayer.events.listeners.VideoPlayerEvents;
import com.longtailvideo.jwplayer.fullscreen.FullscreenHandler;

import java.util.ArrayList;
import java.util.List;

public class JWPlayerView extends FrameLayout {

    private final PlayerConfig config;
    private PlayerState state = PlayerState.IDLE;
    private double position;
    private boolean fullscreen;
    private boolean controlBarVisible = true;
    private FullscreenHandler fullscreenHandler;

    private final List<VideoPlayerEvents.OnPlayListener> playListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnPauseListener> pauseListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnIdleListener> idleListeners = new ArrayList<>();
    /**
     * Complete listeners are kept but never called in this stub, since nothing plays to an end; JW
     * Player calls them when the media finishes.
     */
    private final List<VideoPlayerEvents.OnCompleteListener> completeListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnFullscreenListener> fullscreenListeners = new ArrayList<>();
    private final List<VideoPlayerEvents.OnControlBarVisibilityListener> controlBarListeners = new ArrayList<>();

    public JWPlayerView(Context context, PlayerConfig config) {
        super(context);
        this.config = config;
        setClickable(true);
    }

    public PlayerConfig getConfig() {
        return config;
    }

    public PlayerState getState() {
        return state;
    }

    /** The position in seconds. */
    public double getPosition() {
        return position;
    }

    public void seek(double seconds) {
        position = seconds;
    }

    public void play() {
        // Goes straight to PLAYING with no BUFFERING step and loads no media, unlike JW Player's
        // own view, which buffers the file first.
        if (state != PlayerState.PLAYING) {
            state = PlayerState.PLAYING;
            for (VideoPlayerEvents.OnPlayListener l : new ArrayList<>(playListeners)) {
                l.onPlay();
            }
        }
    }

    public void pause() {
        if (state == PlayerState.PLAYING || state == PlayerState.BUFFERING) {
            state = PlayerState.PAUSED;
            for (VideoPlayerEvents.OnPauseListener l : new ArrayList<>(pauseListeners)) {
                l.onPause();
            }
        }
    }

    public void stop() {
        position = 0;
        if (state != PlayerState.IDLE) {
            state = PlayerState.IDLE;
            for (VideoPlayerEvents.OnIdleListener l : new ArrayList<>(idleListeners)) {
                l.onIdle();
            }
        }
    }

    /** Enters or leaves fullscreen through the handler, then tells the fullscreen listeners. */
    public void setFullscreen(boolean fullscreen, boolean allowRotation) {
        // allowRotation is ignored in this stub, while JW Player may turn the screen to landscape
        // when it is true.
        if (this.fullscreen == fullscreen) {
            return;
        }
        this.fullscreen = fullscreen;
        if (fullscreenHandler != null) {
            if (fullscreen) {
                fullscreenHandler.onFullscreenRequested();
            } else {
                fullscreenHandler.onFullscreenExitRequested();
            }
        }
        for (VideoPlayerEvents.OnFullscreenListener l : new ArrayList<>(fullscreenListeners)) {
            l.onFullscreen(fullscreen);
        }
    }

    public void setFullscreenHandler(FullscreenHandler fullscreenHandler) {
        this.fullscreenHandler = fullscreenHandler;
    }

    @Override
    public boolean performClick() {
        controlBarVisible = !controlBarVisible;
        for (VideoPlayerEvents.OnControlBarVisibilityListener l : new ArrayList<>(controlBarListeners)) {
            l.onControlBarVisibilityChanged(new ControlBarVisibilityEvent(controlBarVisible));
        }
        return super.performClick();
    }

    public void addOnPlayListener(VideoPlayerEvents.OnPlayListener listener) {
        playListeners.add(listener);
    }

    public void addOnPauseListener(VideoPlayerEvents.OnPauseListener listener) {
        pauseListeners.add(listener);
    }

    public void addOnIdleListener(VideoPlayerEvents.OnIdleListener listener) {
        idleListeners.add(listener);
    }

    public void addOnCompleteListener(VideoPlayerEvents.OnCompleteListener listener) {
        completeListeners.add(listener);
    }

    public void addOnFullscreenListener(VideoPlayerEvents.OnFullscreenListener listener) {
        fullscreenListeners.add(listener);
    }

    public void addOnControlBarVisibilityListener(VideoPlayerEvents.OnControlBarVisibilityListener listener) {
        controlBarListeners.add(listener);
    }
}
