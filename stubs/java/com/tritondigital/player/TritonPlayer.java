/*
 * Stand-in for Triton's live radio player, which is not served here: keeps its station settings,
 * its state and its volume; it streams nothing.
 */
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;

public class TritonPlayer {

    public static final int STATE_STOPPED = 0;
    public static final int STATE_PLAYING = 1;

    private final Bundle settings;
    private int state = STATE_STOPPED;
    private float volume = 1f;

    public TritonPlayer(Context context, Bundle settings) {
        this.settings = settings;
    }

    public void play() {
        state = STATE_PLAYING;
    }

    public void stop() {
        state = STATE_STOPPED;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public int getState() {
        return state;
    }
}
