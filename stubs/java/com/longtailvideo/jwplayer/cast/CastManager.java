/*
 * Stand-in for JW Player's cast manager, which is not served here: there are no cast devices to find.
 */
package com.longtailvideo.jwplayer.cast;

import android.content.Context;

public class CastManager {

    public static void initialize(Context context) {
    }
}
