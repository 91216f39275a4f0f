/*
 * Stand-in for Taboola's placement request, which is not served here: a placement's name, how many
 * items it wants and their thumbnail size.
 */
package com.cyratra.android.api;

public class TBPlacementRequest {

    final String name;
    final int recCount;
    int thumbnailWidth;
    int thumbnailHeight;
    String targetType;

    public TBPlacementRequest(String name, int recCount) {
        this.name = name;
        this.recCount = recCount;
    }

    public TBPlacementRequest setThumbnailSize(int width, int height) {
        thumbnailWidth = width;
        thumbnailHeight = height;
        return this;
    }

    public TBPlacementRequest setTargetType(String targetType) {
        this.targetType = targetType;
        return this;
    }
}
