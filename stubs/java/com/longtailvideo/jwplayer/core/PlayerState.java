/*
 * Stand-in for JW Player's player states, which are not served here.
 */
package com.longtailvideo.jwplayer.core;

public enum PlayerState {
    IDLE, BUFFERING, PLAYING, PAUSED, COMPLETE
}
