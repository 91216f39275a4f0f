/*
 * Stand-in for Taboola's placement, which is not served here: a placement's items.
 */
package com.cyratra.android.api;

import java.util.List;

public class TBPlacement {

    private final List<TBRecommendationItem> items;

    TBPlacement(List<TBRecommendationItem> items) {
        this.items = items;
    }

    public List<TBRecommendationItem> getItems() {
        return items;
    }
}
