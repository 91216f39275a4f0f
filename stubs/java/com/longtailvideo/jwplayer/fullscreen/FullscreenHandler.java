/*
 * Stand-in for JW Player's fullscreen handler, which is not served here: JWPlayerView.setFullscreen
 * calls onFullscreenRequested or onFullscreenExitRequested.
 */
package com.longtailvideo.jwplayer.fullscreen;

import android.view.ViewGroup;

public interface FullscreenHandler {
    void onFullscreenRequested();

    void onFullscreenExitRequested();

    void onResume();

    void onPause();

    void onDestroy();

    void onAllowRotationChanged(boolean allowRotation);

    void updateLayoutParams(ViewGroup.LayoutParams layoutParams);

    void setUseFullscreenLayoutFlags(boolean useFlags);
}
