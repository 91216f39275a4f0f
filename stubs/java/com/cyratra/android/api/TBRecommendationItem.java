/*
 * Stand-in for Taboola's recommendation item, which is not served here: makes its thumbnail (an
 * empty image of the requested size), title and branding views; it downloads nothing.
 */
package com.cyratra.android.api;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TBRecommendationItem {

    private final String title;
    private final String branding;
    private final int thumbnailWidth;
    private final int thumbnailHeight;

    TBRecommendationItem(String title, String branding, int thumbnailWidth, int thumbnailHeight) {
        this.title = title;
        this.branding = branding;
        this.thumbnailWidth = thumbnailWidth;
        this.thumbnailHeight = thumbnailHeight;
    }

    public View getThumbnailView(Context context) {
        ImageView thumbnail = new ImageView(context);
        if (thumbnailWidth > 0 && thumbnailHeight > 0) {
            thumbnail.setLayoutParams(new ViewGroup.LayoutParams(thumbnailWidth, thumbnailHeight));
        }
        return thumbnail;
    }

    public TextView getTitleView(Context context) {
        TextView titleView = new TextView(context);
        titleView.setText(title);
        return titleView;
    }

    public TBTextView getBrandingView(Context context) {
        TBTextView brandingView = new TBTextView(context);
        brandingView.setText(branding);
        return brandingView;
    }
}
