/*
 * Stand-in for JW Player's player listeners, which are not served here. JWPlayerView calls them.
 */
package com.longtailvideo.jwplayer.events.listeners;

import com.longtailvideo.jwplayer.events.ControlBarVisibilityEvent;

public interface VideoPlayerEvents {

    interface OnPlayListener {
        void onPlay();
    }

    interface OnPauseListener {
        void onPause();
    }

    /** Called when the player stops. */
    interface OnIdleListener {
        void onIdle();
    }

    /** Called when the file ends; the stand-in decodes nothing, so its files never end. */
    interface OnCompleteListener {
        void onComplete();
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean fullscreen);
    }

    interface OnControlBarVisibilityListener {
        void onControlBarVisibilityChanged(ControlBarVisibilityEvent event);
    }
}
