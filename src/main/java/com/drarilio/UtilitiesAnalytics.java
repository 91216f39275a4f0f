package com.drarilio;

import android.content.Context;
import android.util.Log;

/**
 * Records each analytics event in the Android log under the tag "Analytics"; no analytics service
 * is called.
 */
public class UtilitiesAnalytics {

    private static final String TAG = "Analytics";

    public static void logAnalytics(Context context, String category, String action) {
        Log.i(TAG, "event " + category + ": " + action);
    }

    public static void logAnalyticsScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void logVideoAnalytics(Context context, String category, String action, String label) {
        Log.i(TAG, "video " + category + ": " + action + ": " + label);
    }
}
