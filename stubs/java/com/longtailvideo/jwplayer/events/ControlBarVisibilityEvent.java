/*
 * Stand-in for JW Player's control bar event, which is not served here: whether the bar now shows.
 */
package com.longtailvideo.jwplayer.events;

public class ControlBarVisibilityEvent {

    private final boolean visible;

    public ControlBarVisibilityEvent(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
