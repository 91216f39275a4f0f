/*
 * Creates the PodcastsAPI client on ServerSettings' podcasts base URL through APIFactory.retrofit,
 * so its dates are read by the same UTC Gson.
 */
package com.drarilio.blazeandroidlib.networking.podcasts;

import android.content.Context;

import com.drarilio.blazeandroidlib.networking.APIFactory;
import com.drarilio.blazeandroidlib.networking.ServerSettings;

public class APIFactoryPodcasts {

    public static PodcastsAPI getAPI(Context context) {
        return APIFactory.retrofit(ServerSettings.podcastsUrl()).create(PodcastsAPI.class);
    }
}
