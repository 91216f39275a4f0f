/*
 * Stand-in for Taboola's recommendations response, which is not served here: the placements by name.
 */
package com.cyratra.android.api;

import java.util.Map;

public class TBRecommendationsResponse {

    private final Map<String, TBPlacement> placementsMap;

    TBRecommendationsResponse(Map<String, TBPlacement> placementsMap) {
        this.placementsMap = placementsMap;
    }

    public Map<String, TBPlacement> getPlacementsMap() {
        return placementsMap;
    }
}
