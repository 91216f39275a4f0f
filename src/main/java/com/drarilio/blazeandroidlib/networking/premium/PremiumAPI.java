/*
 * Declares the premium calls that Retrofit turns into HTTP requests: login and registration, the
 * profile, plans, subscription and payment method with their changes, and the show lists. Each
 * method returns a Call that has not run, so the caller decides whether to execute or enqueue it.
 * Form posts send their arguments as url-encoded fields, and the authorization string is passed
 * through as the header value exactly as given.
 */
package com.drarilio.blazeandroidlib.networking.premium;

import com.drarilio.blazeandroidlib.networking.CurrentTvShowItem;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * Retrofit endpoints of the premium API; the paths are relative to APIFactoryPremium's base URL.
 * Calls for the signed-in user take the "Basic" authorization that Account.getPremiumApiToken builds.
 */
public interface PremiumAPI {

    /**
     * Email and password go out as form fields, and the answer is parsed into a PremiumSession.
     */
    @FormUrlEncoded
    @POST("login")
    Call<PremiumSession> login(@Field("email") String email, @Field("password") String password);

    /**
     * Answers success and, when it fails, an errors map from field name to a list of messages.
     */
    @FormUrlEncoded
    @POST("register")
    Call<Map<String, Object>> register(@Field("email") String email, @Field("password") String password,
                                       @Field("display_name") String displayName, @Field("terms") boolean terms);

    @GET("profile")
    Call<PremiumProfile> getProfile(@Header("Authorization") String authorization);

    /**
     * Sends no Authorization header, so the plans can be read without a user.
     */
    @GET("plans")
    Call<PremiumPlans> getPlans();

    @GET("subscription")
    Call<PremiumSubscription> getSubscription(@Header("Authorization") String authorization);

    @GET("payment-method")
    Call<PremiumPaymentMethod> getPaymentMethod(@Header("Authorization") String authorization);

    /**
     * A POST with no form fields, so only the header says whose subscription ends.
     */
    @POST("subscription/cancel")
    Call<PremiumSubscriptionCancel> cancelSubscription(@Header("Authorization") String authorization);

    /**
     * Sends the Stripe token with the brand, last four digits and expiry as strings, with nothing
     * converted to numbers.
     */
    @FormUrlEncoded
    @POST("payment-method")
    Call<PremiumPaymentMethod> updatePaymentMethod(@Header("Authorization") String authorization,
                                                   @Field("stripe_token") String stripeToken, @Field("brand") String brand,
                                                   @Field("last4") String last4, @Field("exp_month") String expMonth,
                                                   @Field("exp_year") String expYear);

    /**
     * Reuses a stored payment method by its id, so no card token is sent.
     */
    @FormUrlEncoded
    @POST("subscription/switch")
    Call<PremiumSubscription> switchToAnnual(@Header("Authorization") String authorization,
                                             @Field("plan_id") String planId,
                                             @Field("frequency_in_months") String frequencyInMonths,
                                             @Field("payment_method_id") String paymentMethodId);

    /**
     * Unlike switchToAnnual, this sends a new card's Stripe token along with the plan and
     * frequency.
     */
    @FormUrlEncoded
    @POST("subscription")
    Call<PremiumSubscription> upgrade(@Header("Authorization") String authorization,
                                      @Field("plan_id") String planId,
                                      @Field("frequency_in_months") String frequencyInMonths,
                                      @Field("stripe_token") String stripeToken, @Field("brand") String brand,
                                      @Field("last4") String last4, @Field("exp_month") String expMonth,
                                      @Field("exp_year") String expYear);

    /**
     * This call and the two below send no authorization header.
     */
    @GET("radio-shows")
    Call<PremiumRadioShowList> listAllRadioShows();

    @GET("tv-shows")
    Call<PremiumTvShowList> listTvShows();

    /**
     * Answers with the shared CurrentTvShowItem, the type APICachedData.currentTvShow holds.
     */
    @GET("tv-shows/current")
    Call<CurrentTvShowItem> currentTvShow();
}
