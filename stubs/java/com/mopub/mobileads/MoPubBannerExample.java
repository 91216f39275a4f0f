/*
 * Example of MoPub's part (MoPub is not served here): makes the project's banner by its class name
 * and calls loadBanner with local and server extras and a listener that prints what it is told.
 * It needs an Android Context, so it runs under Robolectric:
 * mvn -o -q test -Dtest=MoPubCustomEventBannerTest#exampleLoadsTheBannerByName
 * The banner answers on the main thread, so the caller lets the main looper run before reading.
 */
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoPubBannerExample {

    public static final String BANNER_CLASS = "com.cyratra.android.mediation.MoPubCustomEventBanner";

    /** Starts the banner and answers the list that fills with what MoPub is told. */
    public static List<String> run(Context context) throws Exception {
        final List<String> told = new ArrayList<>();
        CustomEventBanner banner = (CustomEventBanner) Class.forName(BANNER_CLASS).getConstructor().newInstance();

        Map<String, Object> localExtras = new HashMap<>();
        localExtras.put("publisher", "example-publisher");
        localExtras.put("com_mopub_ad_width", 320);
        localExtras.put("com_mopub_ad_height", 50);
        Map<String, String> serverExtras = new HashMap<>();
        serverExtras.put("mode", "thumbnails-a");
        serverExtras.put("placement", "Example Banner");
        serverExtras.put("pageType", "home");
        serverExtras.put("broadcastIdentifier", "1");

        banner.loadBanner(context, new CustomEventBanner.CustomEventBannerListener() {
            @Override
            public void onBannerLoaded(View bannerView) {
                tell(told, "onBannerLoaded " + bannerView.getClass().getSimpleName());
            }

            @Override
            public void onBannerFailed(MoPubErrorCode errorCode) {
                tell(told, "onBannerFailed " + errorCode);
            }

            @Override
            public void onBannerClicked() {
                tell(told, "onBannerClicked");
            }

            @Override
            public void onBannerExpanded() {
                tell(told, "onBannerExpanded");
            }

            @Override
            public void onBannerCollapsed() {
                tell(told, "onBannerCollapsed");
            }

            @Override
            public void onLeaveApplication() {
                tell(told, "onLeaveApplication");
            }
        }, localExtras, serverExtras);
        System.out.println("MoPub: loadBanner called on " + banner.getClass().getName());
        return told;
    }

    private static void tell(List<String> told, String what) {
        System.out.println("MoPub was told: " + what);
        told.add(what);
    }
}
