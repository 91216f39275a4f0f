/*
 * Stand-in for Taboola's mediation helper, which is not served here: sets the widget's properties
 * from the ad network's extras, by the setters' names (publisher, mode, placement, pageUrl,
 * pageType, targetType).
 */
package com.cyratra.android.utils;

import com.cyratra.android.TaboolaWidget;

import java.util.Map;

public class MediationUtils {

    public static void fillProperties(TaboolaWidget widget, Map<String, String> properties) {
        if (properties.containsKey("publisher")) widget.setPublisher(properties.get("publisher"));
        if (properties.containsKey("mode")) widget.setMode(properties.get("mode"));
        if (properties.containsKey("placement")) widget.setPlacement(properties.get("placement"));
        if (properties.containsKey("pageUrl")) widget.setPageUrl(properties.get("pageUrl"));
        if (properties.containsKey("pageType")) widget.setPageType(properties.get("pageType"));
        if (properties.containsKey("targetType")) widget.setTargetType(properties.get("targetType"));
    }
}
