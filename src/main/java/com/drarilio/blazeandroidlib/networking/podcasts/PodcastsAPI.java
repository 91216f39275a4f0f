package com.drarilio.blazeandroidlib.networking.podcasts;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints of the podcasts API; the paths are relative to APIFactoryPodcasts' base URL.
 */
public interface PodcastsAPI {

    @GET("users/{USER_ID}/playlists")
    Call<List<PodcastPlaylist>> getPlaylists(@Path("USER_ID") String userId, @Query("client_id") String clientId);

    @GET("users/{USER_ID}/specials")
    Call<List<PodcastPlaylist>> getSpecials(@Path("USER_ID") String userId, @Query("client_id") String clientId);
}
