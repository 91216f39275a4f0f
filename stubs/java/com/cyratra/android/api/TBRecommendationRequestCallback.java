/*
 * Stand-in for Taboola's recommendations callback, which is not served here.
 */
package com.cyratra.android.api;

public interface TBRecommendationRequestCallback {
    void onRecommendationsFetched(TBRecommendationsResponse response);

    void onRecommendationsFailed(Throwable throwable);
}
