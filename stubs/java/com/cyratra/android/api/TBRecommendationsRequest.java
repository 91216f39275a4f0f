/*
 * Stand-in for Taboola's recommendations request, which is not served here: the page's address and
 * type, and the placements asked for.
 */
package com.cyratra.android.api;

import java.util.ArrayList;
import java.util.List;

public class TBRecommendationsRequest {

    final String pageUrl;
    final String sourceType;
    final List<TBPlacementRequest> placementRequests = new ArrayList<>();

    public TBRecommendationsRequest(String pageUrl, String sourceType) {
        this.pageUrl = pageUrl;
        this.sourceType = sourceType;
    }

    public TBRecommendationsRequest addPlacementRequest(TBPlacementRequest placementRequest) {
        placementRequests.add(placementRequest);
        return this;
    }
}
