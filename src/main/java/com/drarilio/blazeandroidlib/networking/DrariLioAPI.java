/*
 * Declares the REST endpoints as a Retrofit interface, so Retrofit generates the implementation
 * from the annotations. List endpoints page with limit and offset query parameters. Detail
 * endpoints put an ID or a day into the path. Account changes are sent as form fields or a JSON
 * body. Each method only builds a Call, and nothing goes over the network until the caller
 * executes or enqueues it.
 */
package com.drarilio.blazeandroidlib.networking;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface DrariLioAPI {

    @GET("posts")
    Call<List<NewsItem>> listNewsItems(@Query("limit") int limit, @Query("offset") int offset);

    @GET("carousel-items")
    Call<List<String>> listCarouselItems(@Query("carousel") boolean carousel, @Query("limit") int limit, @Query("offset") int offset);

    @GET("tv-shows")
    Call<List<TvShowItem>> listTvShows(@Query("limit") int limit, @Query("offset") int offset);

    @GET("channels")
    Call<List<ChannelItem>> listChannelItems(@Query("limit") int limit, @Query("offset") int offset);

    @GET("posts/{ID}")
    Call<NewsItem> newsItem(@Path("ID") String ID);

    @GET("tv-shows/schedule/{DAY}")
    Call<List<TvShowItem>> tvShowSchedule(@Path("DAY") String day);

    /**
     * A TV show's detail is parsed into the same ChannelDetail type that channelDetail returns,
     * paged the same way.
     */
    @GET("tv-shows/{ID}")
    Call<ChannelDetail> tvShowDetail(@Path("ID") String ID, @Query("limit") int limit, @Query("offset") int offset);

    @GET("channels/{ID}")
    Call<ChannelDetail> channelDetail(@Path("ID") String ID, @Query("limit") int limit, @Query("offset") int offset);

    /**
     * The reply is a bare string-to-string map, the same shape as SimpleRadioShowSchedule.shows.
     */
    @GET("radio-shows/schedule/{DAY}")
    Call<Map<String, String>> radioSchedule(@Path("DAY") String day);

    @GET("users/{ID}")
    Call<User> getUser(@Path("ID") String ID);

    @PUT("users/{ID}")
    @SuppressWarnings("UnusedDeclaration")
    Call<Boolean> updateContactInfo(@Path("ID") int ID, @Body UserMeta userMeta);

    @FormUrlEncoded
    @POST("users/{ID}/change-password")
    Call<Map<String, String>> resetPassword(@Path("ID") int ID, @Field("old_password") String old_password, @Field("new_password") String new_password);

    @FormUrlEncoded
    @POST("users/password/reset/by-email")
    Call<String> forgotPassword(@Field("email") String email);

    @FormUrlEncoded
    @POST("users/{ID}/upgrade")
    Call<Void> upgrade(@Path("ID") String ID, @Field("user_id") String user_id,
                                     @Field("sub_type") String sub_type, @Field("sub_length") String sub_length,
                                     @Field("reciept") String receipt);

}
