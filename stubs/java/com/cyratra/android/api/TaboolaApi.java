/*
 * Stand-in for Taboola's recommendations API, which is not served here: answers later on the main
 * thread, as a network call would, with each requested placement under its name holding the
 * requested number of items. It fetches nothing.
 */
package com.cyratra.android.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaboolaApi {

    private static final TaboolaApi INSTANCE = new TaboolaApi();

    public static TaboolaApi getInstance() {
        return INSTANCE;
    }

    public void fetchRecommendations(TBRecommendationsRequest request, final TBRecommendationRequestCallback callback) {
        final Map<String, TBPlacement> placements = new HashMap<>();
        for (TBPlacementRequest placementRequest : request.placementRequests) {
            List<TBRecommendationItem> items = new ArrayList<>();
            for (int i = 1; i <= placementRequest.recCount; i++) {
                items.add(new TBRecommendationItem("Recommendation " + i, "Sponsored",
                        placementRequest.thumbnailWidth, placementRequest.thumbnailHeight));
            }
            placements.put(placementRequest.name, new TBPlacement(items));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRecommendationsFetched(new TBRecommendationsResponse(placements));
            }
        });
    }
}
