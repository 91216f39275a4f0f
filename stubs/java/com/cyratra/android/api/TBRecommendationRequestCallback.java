package com.cyratra.android.api;

/**
 * Stand-in for Taboola's recommendations callback, which is not served here.
 */
public interface TBRecommendationRequestCallback {
    void onRecommendationsFetched(TBRecommendationsResponse response);

    void onRecommendationsFailed(Throwable throwable);
}
