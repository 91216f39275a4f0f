package com.longtailvideo.jwplayer.core;

/**
 * Stand-in for JW Player's player states, which are not served here.
 */
public enum PlayerState {
    IDLE, BUFFERING, PLAYING, PAUSED, COMPLETE
}
