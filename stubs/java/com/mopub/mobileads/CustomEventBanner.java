/*
 * Stand-in for MoPub's custom banner base, which is not served here: MoPub makes a subclass by its
 * class name and calls loadBanner with its listener and the extras (see MoPubBannerExample).
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.Map;

public abstract class CustomEventBanner {

    protected abstract void loadBanner(Context context, CustomEventBannerListener customEventBannerListener,
                                       Map<String, Object> localExtras, Map<String, String> serverExtras);

    protected abstract void onInvalidate();

    /** What the banner tells MoPub. */
    public interface CustomEventBannerListener {
        void onBannerLoaded(View bannerView);

        void onBannerFailed(MoPubErrorCode errorCode);

        void onBannerClicked();

        void onBannerExpanded();

        void onBannerCollapsed();

        void onLeaveApplication();
    }
}
